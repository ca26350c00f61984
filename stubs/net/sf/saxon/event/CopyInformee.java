/* Stand-in for the host engine's CopyInformee: told of each element as a node is copied to a pipeline that holds it. */
package net.sf.saxon.event;

import net.sf.saxon.om.NodeInfo;

public interface CopyInformee<T> {

    T notifyElementNode(NodeInfo element);
}
