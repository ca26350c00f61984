/*
 * Holds the selection pattern and the anchor node that every pattern-based watch needs, and leaves
 * the event methods to subclasses.
 */
package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.om.FleetingNode;

import net.sf.saxon.pattern.Pattern;

/**
 * A watch whose selection is a pattern, matched relative to its anchor node.
 */
public abstract class PatternWatch extends AbstractWatch {

    private Pattern selection;
    /**
     * Null until set; WatchManager then matches the selection relative to the document node.
     */
    private FleetingNode anchorNode;

    public void setSelection(Pattern selection) {
        this.selection = selection;
    }

    public Pattern getSelection() {
        return selection;
    }

    public void setAnchorNode(FleetingNode anchorNode) {
        this.anchorNode = anchorNode;
    }

    public FleetingNode getAnchorNode() {
        return anchorNode;
    }
}
