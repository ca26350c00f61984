package com.welromex.ee.validate;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationParams;
import net.sf.saxon.value.EmptySequence;

/**
 * This class represents context information available during validation that is common to all forms
 * of validation (validate function, xsl:validate, xsl:result-document@validation)
 */
public class ValidationContext extends ConversionRules {
    
    private ValidationParams validationParams;
    private Controller controller;
    private InvalidityHandler invalidityHandler;
    /**
     * A null value means no xsi:type override is in force.
     */
    private SchemaType xsiType;
    private StartTagBufferEE startTagBuffer;
    private ConstraintChecker constraintChecker;
    private String errorCode;
    /**
     * The count starts at zero and is only ever raised by incrementErrorCount.
     */
    private int errorCount = 0;
    /**
     * The default limit of Integer.MAX_VALUE means validation is in practice never stopped for too
     * many errors.
     */
    private int errorLimit = Integer.MAX_VALUE;
    private Location initiatingLocation;

    /**
     * Create a ValidationContext, copying the supplied conversion rules.
     *
     * @param rules conversion rules (usually from the configuration)
     */

    public ValidationContext(ConversionRules rules) {
        // The context starts with the supplied conversion rules copied into it.
        rules.copyTo(this);
    }

    public Controller getController() {
        return controller;
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    public InvalidityHandler getInvalidityHandler() {
        return invalidityHandler;
    }

    public void setInvalidityHandler(InvalidityHandler invalidityHandler) {
        this.invalidityHandler = invalidityHandler;
    }

    /**
     * Inform the InvalidityHandler that validation is beginning
     *
     * @param systemId the document being validated (may be null)
     */

    public void startValidation(String systemId) {
        if (invalidityHandler != null) {
            try {
                invalidityHandler.startReporting(systemId);
            } catch (XPathException err) {
                // If the handler fails to start, it is discarded. Later errors then go to the
                // pipeline's error listener, and getValidationErrorObject returns null.
                invalidityHandler = null;
            }
        }
    }

    /**
     * Inform the InvalidityHandler that validation is complete, and collect the result
     *
     * @return the result returned by the InvalidityHandler, which might be a list of invalid nodes, or null if
     *         invalid nodes were not being recorded
     */

    public Sequence getValidationErrorObject() {
        if (invalidityHandler != null) {
            try {
                return invalidityHandler.endReporting();
            } catch (XPathException e) {
                // A handler that fails on ending yields an empty sequence rather than null, so
                // callers can still tell that a handler was present.
                return EmptySequence.getInstance();
            }
        } else {
            return null;
        }
    }

    /**
     * Get the parameters used during the validation operation
     *
     * @return the parameters to the validation operation, or null if none were supplied
     */

    public ValidationParams getValidationParams() {
        return validationParams;
    }

    /**
     * Ask if validation parameters have been supplied
     *
     * @return true if validation parameters have been supplied in the form of a non-empty map.
     *         Note: an empty map is treated equivalently to no parameters having been supplied.
     */

    public boolean hasValidationParams() {
        // A map with zero entries counts the same as having no parameters.
        return (validationParams != null && validationParams.size() > 0);
    }

    /**
     * Set the parameters used during the validation operation
     *
     * @param validationParams the parameters to the validation operation, or null if none were supplied
     */

    public void setValidationParams(ValidationParams validationParams) {
        this.validationParams = validationParams;
    }

    /**
     * Set a ConstraintChecker to be used to check assertions and id/idref constraints
     *
     * @param checker the constraint checker to be used
     */
    public void setConstraintChecker(ConstraintChecker checker) {
        constraintChecker = checker;
    }

    /**
     * Get a ConstraintChecker to be used to check assertions and id/idref constraints
     * @return the constraint checker
     */
    protected ConstraintChecker getConstraintChecker() {
        return  constraintChecker;
    }

    /**
     * Set a start tag buffer to be used. This is typically only needed locally
     *
     * @param startTag the start tag buffer to be used
     */
    public void setStartTagBuffer(StartTagBufferEE startTag) {
        startTagBuffer = startTag;
    }

    /**
     * Get the start tag buffer. This is typically only needed locally
     * @return the start tag buffer
     */
    public StartTagBufferEE getStartTagBuffer() {
        return startTagBuffer;
    }

    /**
     * Set an xsi:type attribute that overrides all other type information
     * @param xsiType the required type
     */

    public void setXSIType(SchemaType xsiType) {
        this.xsiType = xsiType;
    }

    /**
     * Get an xsi:type attribute that overrides all other type information
     * @return the required type, or null if not set
     */

    public SchemaType getXSIType() {
        return xsiType;
    }

    /**
     * Set the error code to be used when reporting validation errors
     *
     * @param errorCode the error code to be used, or null if none was specified
     */

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Get the error code to be used when reporting validation errors
     *
     * @return the error code, or null if none was specified
     */

    protected String getErrorCode() {
        return errorCode;
    }

    /**
     * Set the maximum number of errors that can be reported before validation will be
     * abandoned
     *
     * @param limit the maximum number of errors to be output
     */

    public void setErrorLimit(int limit) {
        // The limit is not checked. Zero or a negative value makes the first reported error stop
        // validation.
        errorLimit = limit;
    }

    /**
     * Increment the number of errors reported during validation. Call getErrorCount() to get
     * the resulting error count.
     * @return true if the maximum number of errors is reached.
     */

    public boolean incrementErrorCount() {
        // The count is incremented before the comparison. With a limit of 3, the third call
        // returns true; with a limit of 1, the first call does.
        return ++errorCount >= errorLimit;
    }

    /**
     * Get the number of errors reported so far
     * @return the number of errors reported
     */

    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Get the location of the construct that initiated validation
     *
     * @return the initiating location
     */

    public Location getInitiatingLocation() {
        return initiatingLocation;
    }

    /**
     * Set the location of the construct that initiated validation
     *
     * @param initiatingLocation  the construct that initiated validation
     */

    public void setInitiatingLocation(Location initiatingLocation) {
        this.initiatingLocation = initiatingLocation;
    }
}
