/* Stand-in for the host engine's MissingComponentException: a schema component that is referenced but absent. */
package net.sf.saxon.type;

public class MissingComponentException extends SchemaException {

    public MissingComponentException(String message) {
        super(message);
    }
}
