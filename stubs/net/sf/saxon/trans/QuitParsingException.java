/* Stand-in for the host engine's QuitParsingException: stops the production of input before its end. */
package net.sf.saxon.trans;

public class QuitParsingException extends XPathException {

    private final boolean notifiedByConsumer;

    public QuitParsingException(boolean notifiedByConsumer) {
        super("The consumer of the input asked for it to stop");
        this.notifiedByConsumer = notifiedByConsumer;
    }

    public boolean isNotifiedByConsumer() {
        return notifiedByConsumer;
    }
}
