/*
 * A streamed element or document that can say whether it has children; hasChildNodes answers false
 * until setHasChildren is called.
 */
package com.welromex.ee.stream.om;

/**
 * A streamed element or document node: one whose start has been read and whose content is still
 * passing in the stream.
 */
public class FleetingParentNode extends FleetingNode {

    private boolean hasChildren;

    public void setHasChildren(boolean hasChildren) {
        this.hasChildren = hasChildren;
    }

    @Override
    public boolean hasChildNodes() {
        return hasChildren;
    }
}
