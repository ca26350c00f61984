/* Stand-in for the host engine's ParseOptions, with only the members this project calls. */
package net.sf.saxon.lib;

public class ParseOptions {

    private boolean expandAttributeDefaults = true;
    private boolean addCommentsAfterValidationErrors;
    private ValidationStatisticsRecipient statisticsRecipient;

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
