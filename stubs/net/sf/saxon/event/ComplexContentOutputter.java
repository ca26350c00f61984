/* Stand-in for the host engine's ComplexContentOutputter, with only the members this project calls. */
package net.sf.saxon.event;

import net.sf.saxon.lib.ParseOptions;

public final class ComplexContentOutputter {

    private ComplexContentOutputter() {
    }

    /** The receivers of the stand-in take whole items already, and it validates nothing, so the receiver is returned as it is. */
    public static SequenceReceiver makeComplexContentReceiver(SequenceReceiver receiver, ParseOptions options) {
        return receiver;
    }
}
