/* Stand-in for the host engine's ParseOptions, with only the members this project calls. */
package net.sf.saxon.lib;

import net.sf.saxon.om.NoElementsSpaceStrippingRule;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationParams;

public class ParseOptions {

    /** The schema validation modes that need no schema. */
    public static final int PRESERVE = 3;
    public static final int STRIP = 4;

    private int schemaValidation = STRIP;
    private StructuredQName topLevelElement;
    private SchemaType topLevelType;
    private NoElementsSpaceStrippingRule spaceStrippingRule;
    private boolean expandAttributeDefaults = true;
    private boolean addCommentsAfterValidationErrors;
    private ValidationStatisticsRecipient statisticsRecipient;
    private ValidationParams validationParams;
    private boolean continueAfterValidationErrors;
    private InvalidityHandler invalidityHandler;

    public ParseOptions() {
    }

    public ParseOptions(ParseOptions other) {
        schemaValidation = other.schemaValidation;
        topLevelElement = other.topLevelElement;
        topLevelType = other.topLevelType;
        spaceStrippingRule = other.spaceStrippingRule;
        expandAttributeDefaults = other.expandAttributeDefaults;
        addCommentsAfterValidationErrors = other.addCommentsAfterValidationErrors;
        statisticsRecipient = other.statisticsRecipient;
        validationParams = other.validationParams;
        continueAfterValidationErrors = other.continueAfterValidationErrors;
        invalidityHandler = other.invalidityHandler;
    }

    public void setSchemaValidationMode(int mode) {
        schemaValidation = mode;
    }

    public int getSchemaValidationMode() {
        return schemaValidation;
    }

    public void setTopLevelElement(StructuredQName name) {
        topLevelElement = name;
    }

    public StructuredQName getTopLevelElement() {
        return topLevelElement;
    }

    public void setTopLevelType(SchemaType type) {
        topLevelType = type;
    }

    public SchemaType getTopLevelType() {
        return topLevelType;
    }

    public void setValidationParams(ValidationParams params) {
        validationParams = params;
    }

    public ValidationParams getValidationParams() {
        return validationParams;
    }

    /** Whether validation goes on after an invalidity, reporting each one, instead of stopping at the first. */
    public void setContinueAfterValidationErrors(boolean continueAfterErrors) {
        continueAfterValidationErrors = continueAfterErrors;
    }

    public boolean isContinueAfterValidationErrors() {
        return continueAfterValidationErrors;
    }

    public void setInvalidityHandler(InvalidityHandler handler) {
        invalidityHandler = handler;
    }

    public InvalidityHandler getInvalidityHandler() {
        return invalidityHandler;
    }

    /**
     * Only a NoElementsSpaceStrippingRule is accepted, and there is no getter, whereas Saxon takes
     * any SpaceStrippingRule and can return it.
     */
    public void setSpaceStrippingRule(NoElementsSpaceStrippingRule rule) {
        spaceStrippingRule = rule;
    }

    public boolean isExpandAttributeDefaults() {
        return expandAttributeDefaults;
    }

    public void setExpandAttributeDefaults(boolean expand) {
        expandAttributeDefaults = expand;
    }

    public boolean isAddCommentsAfterValidationErrors() {
        return addCommentsAfterValidationErrors;
    }

    public void setAddCommentsAfterValidationErrors(boolean add) {
        addCommentsAfterValidationErrors = add;
    }

    public ValidationStatisticsRecipient getValidationStatisticsRecipient() {
        return statisticsRecipient;
    }

    public void setValidationStatisticsRecipient(ValidationStatisticsRecipient recipient) {
        statisticsRecipient = recipient;
    }
}
