/*
 * Builds a DominoTree from a DOM document by acting as the Receiver that a DOMSender calls back
 * while it walks the DOM. Each element, text, comment and processing-instruction event appends one
 * node in document order. Two arrays, prevAtDepth and siblingsAtDepth, track the last node and a
 * sibling count at each depth, so every new node can be linked into the next array. A node's next
 * entry first holds its parent's number and is overwritten with its following sibling's number
 * when one arrives, so a higher value means sibling and a lower one means parent. erect runs the
 * walk and returns the tree.
 */
package com.welromex.ee.domino;

import java.util.Arrays;

import net.sf.saxon.Configuration;
import net.sf.saxon.dom.DOMSender;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceBindingSet;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;

import org.w3c.dom.Document;

/**
 * Class to walk over a DOM tree and construct an equivalent Domino tree structure.
 */

public class Erector implements Receiver {

    private Configuration config;
    private Document domDocument;
    private DOMSender sender;
    private DominoNode currentRoot;
    private NamePool namePool;
    private String systemId;
    /**
     * When more than this many siblings have been counted at a depth, the next element there gets
     * an explicit parent pointer, which bounds how far getParentNodeNr must chase next links.
     */
    public static final int PARENT_POINTER_INTERVAL = 10;

    private DominoTree tree;
    private int currentDepth = 0;
    /**
     * Number of the node most recently added; namespace and attribute events set their flags on
     * the node this holds, so startElement must set it before those events arrive.
     */
    private int nodeNr = 0;
    private boolean ended = false;
    /**
     * Name code for unnamed nodes; DominoTree.getFingerprint maps this masked value to -1.
     */
    private static final int NULL_FP = 0xfffff;

    /**
     * An array, indexed by depth, indicating the node number of the previous node
     * seen at this depth
     */
    private int[] prevAtDepth = new int[100];

    /**
     * An array, indexed by depth, counting the number of nodes seen at this depth
     * within the current parent
     */
    private int[] siblingsAtDepth = new int[100];

    public Erector(Document doc, String systemId, Configuration config) {
        // The sender calls back into this object, so tree stays null until the walk reaches open
        // or startDocument.
        sender = new DOMSender(doc, this);
        sender.setSystemId(systemId);
        setSystemId(systemId);
        domDocument = doc;
        this.config = config;
        namePool = config.getNamePool();
    }

    /**
     * Walk the DOM document and build the Domino tree
     * @return the Domino tree
     * @throws XPathException
     */

    public DominoTree erect() throws XPathException {
        // send drives every callback below; the tree exists only after it returns.
        sender.send();
        tree.setSystemId(systemId);
        return tree;
    }

    /**
     * Return the Domino tree
     * @return the Domino tree, or null if it is not available
     */

    public DominoTree getTree() {
        return tree;
    }

    /**
     * Get the current tree depth
     * @return the current tree depth
     */

    public int getCurrentDepth() {
        return currentDepth;
    }

    public void open() {
        if (tree == null) {
            tree = new DominoTree(config);
            tree.setSystemId(systemId);
            currentDepth = 0;
        }
    }

    public void startDocument(int properties) throws XPathException {
        if (tree == null) {
            open();
        }
        DominoTree tt = tree;
        assert tt != null;
        currentRoot = new DominoNode(tt, 0);
        currentRoot.setSystemId(getSystemId());
        currentDepth = 0;
        // On a fresh tree the document becomes node 0, and depth 1 starts with no previous
        // sibling, so top-level children first get next pointing at 0.
        int nodeNr = tt.addNode(Type.DOCUMENT, 0, -1, domDocument);
        prevAtDepth[0] = nodeNr;
        prevAtDepth[1] = -1;
        siblingsAtDepth[0] = 0;
        siblingsAtDepth[1] = 0;
        tt.next[nodeNr] = -1;
        currentDepth++;
    }


    public void endDocument() throws XPathException {
        // The stopper has depth 0 and ends forward scans. Decrementing numberOfNodes leaves its
        // slot in the arrays but uncounted, so the next node added overwrites it.
        tree.addNode(Type.STOPPER, 0, -1, null);
        tree.numberOfNodes--;
        // Depth is adjusted only for an end at top level, and the ended flag ensures this happens
        // once.
        if (currentDepth > 1) {
            return;
        }
        if (ended) {
            return;
        }
        ended = true;
        prevAtDepth[currentDepth] = -1;
        currentDepth--;
    }

    public void reset() {
        tree = null;
        currentDepth = 0;
        nodeNr = 0;
        ended = false;
    }

    public void close() throws XPathException {
        DominoTree tt = tree;
        if (tt != null) {
            // This stopper stays counted, giving scans a depth-0 sentinel after the last real
            // node; condense then trims the arrays if they are much larger than needed.
            tt.addNode(Type.STOPPER, 0, -1, null);
            tt.condense();
        }
    }

    public void startElement(NodeName elemName, SchemaType type, Location location, int properties) throws XPathException {
        DominoTree tt = tree;
        assert tt != null;

        boolean addParentPointer = false;
        // For example, after 11 siblings the counter reads 11, which is more than 10, so this
        // element is flagged and the counter restarts at 0, then rises to 1 below. Text, comment
        // and PI nodes also raise the counter, but only elements test it.
        if (siblingsAtDepth[currentDepth] > PARENT_POINTER_INTERVAL) {
            addParentPointer = true;
            siblingsAtDepth[currentDepth] = 0;
        }

        // allocate a nameCode

        int fp = elemName.obtainFingerprint(namePool);
        if (addParentPointer) {
            fp |= DominoTree.HAS_PARENT_POINTER;
        }
        nodeNr = tt.addNode(Type.ELEMENT, currentDepth, fp, sender.getCurrentNode());
        if (addParentPointer) {
            // The slot one level up holds the enclosing element, recorded when that element
            // started.
            tt.addParentPointer(nodeNr, prevAtDepth[currentDepth - 1]);
        }

        // Reached only when no document node was started, so the element is the root and has no
        // siblings to link.
        if (currentDepth == 0) {
            prevAtDepth[0] = nodeNr;
            prevAtDepth[1] = -1;
            currentRoot = tt.getNode(nodeNr);

        } else {
            int prev = prevAtDepth[currentDepth];
            // -1 means no earlier sibling under this parent; node 0 is never a sibling at depth 1
            // or more.
            if (prev > 0) {
                tt.next[prev] = nodeNr;
            }
            tt.next[nodeNr] = prevAtDepth[currentDepth - 1];
            prevAtDepth[currentDepth] = nodeNr;
            siblingsAtDepth[currentDepth]++;
        }

        currentDepth++;
        // Doubling whenever the new depth reaches the array length keeps index currentDepth valid
        // for the writes below.
        if (currentDepth == prevAtDepth.length) {
            prevAtDepth = Arrays.copyOf(prevAtDepth, currentDepth * 2);
            siblingsAtDepth = Arrays.copyOf(siblingsAtDepth, currentDepth * 2);
        }
        // The new element's children start with no previous sibling and a zero count.
        prevAtDepth[currentDepth] = -1;
        siblingsAtDepth[currentDepth] = 0;
    }

    public void namespace(NamespaceBindingSet namespaceBindings, int properties) throws XPathException {
        assert(tree != null);
        for (NamespaceBinding ns : namespaceBindings) {
            tree.addNamespace(nodeNr, ns);
            tree.nameCode[nodeNr] |= DominoTree.HAS_NAMESPACES;
        }
    }

    public void attribute(NodeName attName, SimpleType type, CharSequence value,
                          Location locationId, int properties) throws XPathException {
        // Attributes are not stored as nodes; only the owning element's flag is set.
        tree.nameCode[nodeNr] |= DominoTree.HAS_ATTRIBUTES;
        // The value becomes an ID when the 0x800 bit of properties is set or the attribute is
        // xml:id; registerID keeps the first node for a duplicate ID.
        if ((properties & 0x800) != 0 ||
                (attName.getLocalPart().equals("id") && attName.hasURI(NamespaceConstant.XML))) {
            tree.registerID(nodeNr, value.toString());
        }
    }

    /**
     * Notify the start of the content, that is, the completion of all attributes and namespaces.
     * Note that the initial receiver of output from XSLT instructions will not receive this event,
     * it has to detect it itself. Note that this event is reported for every element even if it has
     * no attributes, no namespaces, and no content.
     */
    public void startContent() {
        nodeNr++;
    }

    public void endElement() throws XPathException {
        assert(tree != null);
        // Clearing the child level stops the next element at that depth under a different parent
        // from being linked to this element's last child.
        prevAtDepth[currentDepth] = -1;
        siblingsAtDepth[currentDepth] = 0;

        currentDepth--;
    }

    /**
     * Get the last completely-processed element node
     *
     * @return the last completely-processed element node (as a DominoNode)
     */

    public DominoNode getLastCompletedElement() {
        if (tree == null) {
            return null;
        }
        return tree.getNode(currentDepth >= 0 ? prevAtDepth[currentDepth] : 0);
    }

    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
        int len = chars.length();
        // Empty text produces no node.
        if (len > 0) {
            nodeNr = makeTextNode(chars, len);
        }
    }

    protected int makeTextNode(CharSequence chars, int len) {
        // look for a preceding text node at the same depth
        DominoTree tt = tree;
        int n = tt.numberOfNodes - 1;

        // Consecutive text events at the same depth, with no node between them, share one text
        // node, which is marked with HAS_CONTINUATION instead of adding another.
        if (n >= 0 &&
                tt.nodeKind[n] == Type.TEXT &&
                tt.depth[n] == currentDepth) {
            tt.nameCode[n] |= DominoTree.HAS_CONTINUATION;
            return n;
        }

        // Text nodes carry the no-name code and are linked like elements, but never receive a
        // parent pointer.
        nodeNr = tt.addNode(Type.TEXT, currentDepth, NULL_FP, sender.getCurrentNode());

        int prev = prevAtDepth[currentDepth];
        if (prev > 0) {
            tt.next[prev] = nodeNr;
        }
        tt.next[nodeNr] = prevAtDepth[currentDepth - 1];
        prevAtDepth[currentDepth] = nodeNr;
        siblingsAtDepth[currentDepth]++;

        return nodeNr;
    }


    public void processingInstruction(String piname, CharSequence remainder, Location locationId, int properties)
            throws XPathException {
        DominoTree tt = tree;

        int fp = namePool.allocateFingerprint("", piname);
        nodeNr = tt.addNode(Type.PROCESSING_INSTRUCTION, currentDepth, fp, sender.getCurrentNode());

        int prev = prevAtDepth[currentDepth];
        if (prev > 0) {
            tt.next[prev] = nodeNr;
        }
        tt.next[nodeNr] = prevAtDepth[currentDepth - 1];
        prevAtDepth[currentDepth] = nodeNr;
        siblingsAtDepth[currentDepth]++;
    }

    public void comment(CharSequence chars, Location locationId, int properties) throws XPathException {
        DominoTree tt = tree;
        nodeNr = tt.addNode(Type.COMMENT, currentDepth, NULL_FP, sender.getCurrentNode());

        int prev = prevAtDepth[currentDepth];
        if (prev > 0) {
            tt.next[prev] = nodeNr;
        }
        tt.next[nodeNr] = prevAtDepth[currentDepth - 1];
        prevAtDepth[currentDepth] = nodeNr;
        siblingsAtDepth[currentDepth]++;
    }

    public void setUnparsedEntity(String name, String uri, String publicId) {
        tree.addUnparsedEntity(name, uri, publicId);
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return null;
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {

    }

    public void setSystemId(String systemId) {
        // Kept in a field because the tree may not exist yet; erect applies it to the tree again
        // after the walk.
        this.systemId = systemId;
        if (tree != null) {
            tree.setSystemId(systemId);
        }
    }

    public String getSystemId() {
       return null;
    }

    public boolean usesTypeAnnotations() {
        return false;
    }
}
