/*
 * Acts as the root of a fleeting tree and as its TreeInfo, holding per-document state that
 * descendant nodes reach through their shared root reference. That state covers configuration and
 * name pool, system ID, document number, the node-number counter, unparsed entities, accumulator
 * watches and user data. Comments and processing instructions captured here can later be replayed
 * once to a Receiver. Several tree operations are not provided: ID lookup returns null, copy()
 * throws, and atomizing yields the string value as an untyped atomic value.
 */
package com.welromex.ee.stream.om;

import com.welromex.ee.stream.watch.AccumulatorWatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * A document node in a fleeting node tree. It has a document number supplied
 * when it is created.
 *
 * <p>Generally only one of these should be present in a tree; it is assumed that the application program
 * does not peek over the top of it.</p>
 */


public class FleetingDocumentNode extends FleetingParentNode implements TreeInfo {

    private Configuration config;

    private String systemId;

    /**
     * Descendant nodes use the absolute value of this number when generating their IDs.
     */
    private long documentNumber;

    /**
     * allocateNodeNumber post-increments this counter, so the first child gets 1, the next gets 2,
     * and so on. The document's own number stays at the default 0 because it never calls
     * setParent.
     */
    private int lastNodeNumber = 1;

    private HashMap<String, Object> userData;

    private Map<Accumulator, AccumulatorWatch> accumulatorWatchMap;

    private Map<String, String[]> unparsedEntities;

    private List<NodeInfo> initialCommentsAndProcessingInstructions;

    public FleetingDocumentNode(long docNr) {
        setNodeKind(Type.DOCUMENT);
        // Pointing root at itself lets each child's setParent copy this reference. As a result
        // every node in the tree reaches this document for numbering, configuration and system ID.
        root = this;
        setSystemId("");
        documentNumber = docNr;
        setHasChildren(true);
    }

    public NodeInfo getRootNode() {
        return this;
    }

    public TreeInfo getTreeInfo() {
        return this;
    }

    protected int allocateNodeNumber() {
        return lastNodeNumber++;
    }

    public long getDocumentNumber() {
        return documentNumber;
    }

    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
        if (unparsedEntities == null) {
            unparsedEntities = new HashMap<String, String[]>();
        }
        // A later call with the same name replaces the earlier entry. The array holds the system
        // ID at index 0 and the public ID at index 1.
        unparsedEntities.put(name, new String[]{systemID, publicID});
    }

    public void captureInitialCommentOrProcessingInstruction(NodeInfo node) {
        if (initialCommentsAndProcessingInstructions == null) {
            initialCommentsAndProcessingInstructions = new ArrayList<NodeInfo>(4);
        }
        initialCommentsAndProcessingInstructions.add(node);
    }

    public void copyInitialCommentsAndProcessingInstructions(Receiver out) throws XPathException {
        if (initialCommentsAndProcessingInstructions != null) {
            for (NodeInfo node: initialCommentsAndProcessingInstructions) {
                // Only processing instructions and comments are expected here; any other node kind
                // throws IllegalStateException.
                switch (node.getNodeKind()) {
                    case Type.PROCESSING_INSTRUCTION:
                        out.processingInstruction(node.getLocalPart(), node.getStringValue(), ExplicitLocation.UNKNOWN_LOCATION, 0);
                        break;
                    case Type.COMMENT:
                        out.comment(node.getStringValue(), ExplicitLocation.UNKNOWN_LOCATION, 0);
                        break;
                    default:
                        throw new IllegalStateException();
                }
            }
        }
        // The list is dropped after copying, so a second call emits nothing.
        initialCommentsAndProcessingInstructions = null; // potential space saving
    }

    public NodeInfo selectID(String id, boolean getParent) {
        return null;
    }

    public boolean isTyped() {
        return false;
    }

    /**
     * Overrides the atomization of FleetingNode, which goes through the type annotation. For the
     * document, the result is always an untyped atomic value built from its string value.
     */
    public AtomicSequence atomize() throws XPathException {
        return new UntypedAtomicValue(getStringValueCS());
    }

    public Iterator<String> getUnparsedEntityNames() {
        if (unparsedEntities == null) {
            return Collections.<String>emptyList().iterator();
        } else {
            return unparsedEntities.keySet().iterator();
        }
    }

    public String[] getUnparsedEntity(String name) {
        if (unparsedEntities == null) {
            return null;
        }
        return unparsedEntities.get(name);
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public Configuration getConfiguration() {
        return config;
    }

    /**
     * Requires setConfiguration to have been called first, since config is dereferenced directly.
     */
    public NamePool getNamePool() {
        return config.getNamePool();
    }

    public void copy(Receiver out, int copyOptions, Location locationId) throws XPathException {
        throw new UnsupportedOperationException("copy() is not supported in streaming mode for document nodes");
    }

    public String getSystemId() {
        return systemId;
    }

    /**
     * The base URI is taken straight from the system ID.
     */
    public String getBaseURI() {
        return systemId;
    }

    public Map<Accumulator, AccumulatorWatch> getAccumulatorWatchMap() {
        return accumulatorWatchMap;
    }

    public void setAccumulatorWatchMap(Map<Accumulator, AccumulatorWatch> accumulatorWatchMap) {
        this.accumulatorWatchMap = accumulatorWatchMap;
    }

    public void setUserData(String key, Object value) {
        if (userData == null) {
            userData = new HashMap<String, Object>(4);
        }
        // A null value removes the key instead of storing null, so getUserData returns null in
        // both cases.
        if (value == null) {
            userData.remove(key);
        } else {
            userData.put(key, value);
        }
    }

    public Object getUserData(String key) {
        if (userData == null) {
            return null;
        }
        return userData.get(key);
    }

}
