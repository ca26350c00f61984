/* Stand-in for the host engine's Trace: the function trace(). */
package net.sf.saxon.functions;

import net.sf.saxon.lib.Logger;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.util.Navigator;

public class Trace extends SystemFunction {

    /** Writes a message, with the item if there is one, to the logger. */
    public static void traceItem(Item value, String message, Logger out) {
        out.info(value == null ? message : message + ": "
                + (value instanceof NodeInfo ? Navigator.getPath((NodeInfo) value) : value.getStringValue()));
    }
}
