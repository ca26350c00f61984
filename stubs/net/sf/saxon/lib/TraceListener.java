/* Stand-in for the host engine's TraceListener, with only the members this project calls. */
package net.sf.saxon.lib;

import net.sf.saxon.om.Item;

public interface TraceListener {

    void startCurrentItem(Item item);

    void endCurrentItem(Item item);
}
