/* Stand-in for the host engine's InvalidityHandlerWrappingErrorListener: reports each invalidity as an error. */
package net.sf.saxon.lib;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public class InvalidityHandlerWrappingErrorListener implements InvalidityHandler {

    private final UnfailingErrorListener listener;

    public InvalidityHandlerWrappingErrorListener(UnfailingErrorListener listener) {
        this.listener = listener;
    }

    public void startReporting(String systemId) {
    }

    public void reportInvalidity(Invalidity failure) {
        // Only the message goes into the error. Location, path and constraint details from the
        // invalidity are dropped, while Saxon passes them on.
        listener.error(new XPathException(failure.getMessage()));
    }

    public Sequence endReporting() {
        return null;
    }
}
