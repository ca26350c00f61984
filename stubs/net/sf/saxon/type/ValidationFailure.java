/* Stand-in for the host engine's ValidationFailure, with only the members this project calls. */
package net.sf.saxon.type;

public class ValidationFailure implements ConversionResult {

    private final String message;

    public ValidationFailure(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
