/* Stand-in for the host engine's ValidationException: an XPathException that carries a ValidationFailure. */
package net.sf.saxon.type;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public class ValidationException extends XPathException {

    private final ValidationFailure failure;
    private Sequence errorObject;

    public ValidationException(String message) {
        this(new ValidationFailure(message));
    }

    public ValidationException(ValidationFailure failure) {
        super(failure.getMessage());
        this.failure = failure;
    }

    public ValidationFailure getValidationFailure() {
        return failure;
    }

    public boolean hasBeenReported() {
        return failure.hasBeenReported();
    }

    public void setHasBeenReported(boolean reported) {
        failure.setHasBeenReported(reported);
    }

    public void setErrorObject(Sequence errorObject) {
        this.errorObject = errorObject;
    }
}
