package com.welromex.ee.domino;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.GenericTreeInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.tiny.NodeVectorTree;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntToIntHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * DominoTree represents a document tree as a pair of vectors: nameCodes, which
 * holds the name codes and node types, and next, which holds the next sibling of each node. The idea
 * is that navigation from a node to its next sibling, or scanning all the nodes in
 * document order, are very fast indeed, while other axes are much slower.
 */

public final class DominoTree extends GenericTreeInfo implements NodeVectorTree {

    /**
     * Flag bits above the 20-bit fingerprint field of nameCode, so the 0xfffff mask in
     * getFingerprint never sees them. HAS_PARENT_POINTER marks a node whose parent is held in
     * extraParentPointers. HAS_CONTINUATION marks a text node that absorbed a later adjacent
     * characters event.
     */
    public static final int HAS_PARENT_POINTER = 1 << 24;
    public static final int HAS_ATTRIBUTES = 1 << 25;
    public static final int HAS_NAMESPACES = 1 << 26;
    public static final int HAS_CONTINUATION = 1 << 27;

    protected int numberOfNodes = 0;

    /**
     * nodeKind, depth, next, nameCode and domNodes are parallel arrays indexed by node number, and
     * node numbers follow document order. All five must be grown or trimmed together. A node with
     * no following sibling holds its parent's number in next instead, which is always lower. So a
     * forward link is a sibling, a backward link is the parent, and -1 means neither.
     */
    public byte[] nodeKind;

    /**
     * Depth 0 belongs to the document or root node and to the kind-11 end marker. Scans in either
     * direction stop on the first depth-0 entry they meet.
     */
    protected short[] depth;

    /**
     * for each node, the index in the arrays of the next sibling, if any
     */

    protected int[] next;

    /**
     * for each node, the index in the arrays of the preceding sibling, if any
     */

    protected int[] prior = null;

    /**
     * The nameCode array holds the nameCode for element and attribute nodes. It also holds flag bits
     * indicating, among others, whether an element has at least one attribute, and whether it has namespace
     * declarations.
     */

    protected int[] nameCode;

    /**
     * Information about namespace declarations on element nodes is held in a separate hash map, indexed
     * by the node number.
     */

    private IntHashMap<NamespaceBinding[]> namespaceDeclarations = new IntHashMap<NamespaceBinding[]>();

    /**
     * The DOM node each entry was built from. setCurrentNode can replace the most recent one.
     */
    protected Node[] domNodes;

    /**
     * This map holds the parent node number for the nodes flagged with HAS_PARENT_POINTER
     */

    private IntToIntHashMap extraParentPointers = new IntToIntHashMap();

    /**
     * Element lists per fingerprint, built lazily by getAllElements and kept for the life of the
     * tree.
     */
    private IntHashMap<List<DominoNode>> elementsByFingerprint;

    private HashMap<String, String[]> unparsedEntities;

    private DominoNode root;

    /**
     * When an ID occurs more than once, the first node registered keeps it.
     */
    private HashMap<String, Integer> idTable; // maps IDs onto Integers

    DominoTree(Configuration config) {
        super(config);
        int nodes = 100;
        nodeKind = new byte[nodes];
        depth = new short[nodes];
        next = new int[nodes];
        nameCode = new int[nodes];
        domNodes = new Node[nodes];
        setConfiguration(config);
    }

    /**
     * Throws unless licensed feature 4 or 2 is available. The DOM walk holds the Document's
     * monitor, so concurrent calls on the same Document run one at a time.
     */
    public static DominoTree makeTree(Document doc, Configuration config, String systemId) throws XPathException {
        if (!config.isLicensedFeature(4) &&
                !config.isLicensedFeature(2)) {
            throw new XPathException("Use of Domino Tree model requires a Saxon-EE license");
        }
        DominoTree tree;
        synchronized (doc) {
            Erector erector = new Erector(doc, systemId, config);
            tree = erector.erect();
        }
        return tree;
    }

    @Override
    public void setConfiguration(Configuration config) {
        super.setConfiguration(config);
        // Every call appends the xml namespace binding to node 0, so the document node always
        // carries it.
        addNamespace(0, NamespaceBinding.XML);
    }

    private void ensureNodeCapacity(short kind) {
        if (nodeKind.length < numberOfNodes + 1) {
            // Normal growth doubles the arrays. The kind-11 end marker added after the last node
            // grows them by one slot only, so 100 full slots become 101 rather than 200.
            int k = (kind == Type.STOPPER ? numberOfNodes + 1 : numberOfNodes * 2);
            nodeKind = Arrays.copyOf(nodeKind, k);
            next = Arrays.copyOf(next, k);
            depth = Arrays.copyOf(depth, k);
            nameCode = Arrays.copyOf(nameCode, k);
            domNodes = Arrays.copyOf(domNodes, k);
        }
    }

    /**
     * Add a new node to the tree
     *
     * @param kind     the kind of node to add
     * @param depth    the tree depth of the node
     * @param nameCode the nameCode of the node
     * @param domNode  the DOM node in the underlying DOM tree
     */

    int addNode(short kind, int depth, int nameCode, Node domNode) {
        ensureNodeCapacity(kind);
        this.nodeKind[numberOfNodes] = (byte) kind;

        this.depth[numberOfNodes] = (short) depth;
        this.domNodes[numberOfNodes] = domNode;
        this.nameCode[numberOfNodes] = nameCode;
        next[numberOfNodes] = -1;
        // Adding the first node allocates the document number.
        if (numberOfNodes == 0) {
            setDocumentNumber(getConfiguration().getDocumentNumberAllocator().allocateDocumentNumber());
        }


        // Returns the new node's number. Its next stays -1 until the builder links it.
        return numberOfNodes++;
    }

    /**
     * Replaces the DOM node of the most recently added node, so at least one node must exist.
     */
    public void setCurrentNode(Node node) {
        domNodes[numberOfNodes - 1] = node;
    }

    public Node getDomNode(int nodeNr) {
        return domNodes[nodeNr];
    }

    public void addParentPointer(int node, int parent) {
        extraParentPointers.put(node, parent);
    }

    /**
     * Reduce arrays to exact size when adding is complete.
     */

    void condense() {
        // Trims only when under a third of the slots are used or more than 20000 are spare. For
        // example, 500 nodes in 1600 slots are trimmed, while 700 nodes in 800 slots are not.
        // prior is not resized here; it is sized from numberOfNodes when it is built.
        if (numberOfNodes * 3 < nodeKind.length || nodeKind.length - numberOfNodes > 20000) {
            nodeKind = Arrays.copyOf(nodeKind, numberOfNodes);
            next = Arrays.copyOf(next, numberOfNodes);
            depth = Arrays.copyOf(depth, numberOfNodes);
            nameCode = Arrays.copyOf(nameCode, numberOfNodes);
            domNodes = Arrays.copyOf(domNodes, numberOfNodes);

        }
    }

    /**
     * Add the declaration of an unparsed entity to the tree building data
     *
     * @param name     the name of the unparsed entity
     * @param systemId the system identifier (URI) of the unparsed entity
     * @param publicId the public identifier of the unparsed entity
     */

    public void addUnparsedEntity(String name, String systemId, String publicId) {
        // The map is created for the first entity. A repeated name replaces the earlier entry.
        if (unparsedEntities == null) {
            unparsedEntities = new HashMap<String, String[]>(4);
        }
        unparsedEntities.put(name, new String[]{systemId, publicId});
    }

    /**
     * Get an iterator over all the unparsed entities defined in this document, if any.
     *
     * @return an iterator over a list of strings, whose names are the names of the unparsed
     *         entities defined in this document. If there are no unparsed entities, the iterator returns empty.
     */
    @Override
    public Iterator<String> getUnparsedEntityNames() {
        if (unparsedEntities == null) {
            List<String> e = Collections.emptyList();
            return e.iterator();
        } else {
            return unparsedEntities.keySet().iterator();
        }
    }

    /**
     * Get the unparsed entity with a given name
     *
     * @param name the name of the entity to be returned
     * @return if an unparsed entity with that name exists, return an array of two strings; the first
     *         holds the system ID, the second holds the public ID. If the unparsed entity does not exist, returns null.
     */

    @Override
    public String[] getUnparsedEntity(String name) {
        if (unparsedEntities == null) {
            return null;
        }
        return unparsedEntities.get(name);
    }

    public SchemaType getSchemaType(int nodeNr) {
        return Untyped.getInstance();
    }

    public int getNodeKind(int nodeNr) {
        return nodeKind[nodeNr];
    }

    public int getFingerprint(int nodeNr) {
        // The low 20 bits hold the fingerprint, and 0xfffff marks an unnamed node, which maps to
        // -1. For example, nameCode 0x2000123 (HAS_ATTRIBUTES set) gives 0x123.
        int fp = nameCode[nodeNr] & 0xfffff;
        if (fp == 0xfffff) {
            return -1;
        }
        return fp;
    }

    /**
     * Create the prior-sibling index
     */

    void ensurePriorIndex() {
        // Built once, on first use.
        if (prior == null) {
            makePriorIndex();
        }
    }

    /**
     * Create the prior-sibling index. Because of the way the tree is built, the following-sibling index
     * can only point from a lower node number to a higher one; so by inverting this index we get the
     * preceding-sibling index.
     */

    private synchronized void makePriorIndex() {
        int[] p = new int[numberOfNodes];
        Arrays.fill(p, 0, numberOfNodes, -1);
        for (int i = 0; i < numberOfNodes; i++) {
            int nextNode = next[i];
            // Only forward links are sibling links; backward links point to the parent and -1 to
            // nothing, so both are skipped. Nodes without a preceding sibling keep -1. p is
            // assigned to prior only after it has been filled.
            if (nextNode > i) {
                p[nextNode] = i;
            }
        }
        prior = p;
    }

    /**
     * Get the node number of the parent of a node. A nodeNr of -1 indicates
     * the parent of the root.
     *
     * @param nodeNr the number of the child node
     * @return the node number of the parent node
     */

    int getParentNodeNr(int nodeNr) {
        // A depth-0 node has no parent.
        if (depth[nodeNr] == 0) {
            return -1;
        }
        int p = next[nodeNr];
        // Walk forward along following siblings; the first backward link reached is the parent. A
        // sibling flagged HAS_PARENT_POINTER ends the walk early with its stored parent, which
        // shortens walks along long sibling runs.
        while (p >= nodeNr) {
            if ((nameCode[p] & HAS_PARENT_POINTER) != 0) {
                return extraParentPointers.get(p);
            } else {
                p = next[p];
            }
        }
        return p;
    }

    void addNamespace(int nodeNr, NamespaceBinding binding) {
        // Copy-on-append: an array is never changed after it is stored, so arrays already returned
        // by getNamespaceBindings do not change later.
        NamespaceBinding[] bindings = namespaceDeclarations.get(nodeNr);
        if (bindings == null) {
            bindings = new NamespaceBinding[]{binding};
            namespaceDeclarations.put(nodeNr, bindings);
        } else {
            NamespaceBinding[] b2 = Arrays.copyOf(bindings, bindings.length + 1);
            b2[bindings.length] = binding;
            namespaceDeclarations.put(nodeNr, b2);
        }
    }

    /**
     * Get the namespace bindings recorded for a node
     *
     * @param nodeNr the node number of an element node
     * @return an array of NamespaceBinding objects recorded for this node, or null if there are none
     */

    NamespaceBinding[] getNamespaceBindings(int nodeNr) {
        return namespaceDeclarations.get(nodeNr);
    }

    /**
     * Create a Node object corresponding to a given node in this document.
     * The Node is guaranteed to be one of the nodes in the document.
     * <p/>
     * It is not guaranteed to be a singleton: there might be another NodeInfo
     * that represents the same node. Therefore, node identity tests must use the
     * isSameNodeInfo() method, not the == operator.
     *
     * @param nr the node number, a unique identifier for the node
     * @return the node, constructed on demand.
     */

    public final DominoNode getNode(int nr) {
        return new DominoNode(this, nr);
    }

    @Override
    public DominoNode getRootNode() {
        // Only a document root is cached and returned as the same object each time. A root element
        // gets a fresh wrapper on every call.
        if (getNodeKind(0) == Type.DOCUMENT) {
            if (root != null) {
                return root;
            }
            root = new DominoNode(this, 0);
            return root;
        } else {
            return getNode(0);
        }
    }

    void registerID(int nodeNr, String id) {
        if (idTable == null) {
            idTable = new HashMap<String, Integer>(256);
        }
        Integer old = idTable.get(id);
        if (old == null) {
            idTable.put(id, nodeNr);
        }
    }

    @Override
    public DominoNode selectID(String id, boolean getParent) {
        if (idTable == null) {
            return null;
        }
        Integer nodeNr = idTable.get(id);
        if (nodeNr != null) {
            DominoNode node = getNode(nodeNr);
            // With getParent set, the parent of the registered node is returned instead.
            if (getParent) {
                node = node.getParent();
            }
            return node;
        } else {
            return null;
        }
    }

    public NamePool getNamePool() {
        return getConfiguration().getNamePool();
    }

    @Override
    public boolean isTyped() {
        return false;
    }

    public int getNumberOfNodes() {
        return numberOfNodes;
    }

    /**
     * Each list is built once per fingerprint and then reused. The method is synchronized on the
     * tree while the cache is filled.
     */
    public synchronized AxisIterator getAllElements(int fingerprint) {
        if (elementsByFingerprint == null) {
            elementsByFingerprint = new IntHashMap<List<DominoNode>>(20);
        }
        List<DominoNode> list = elementsByFingerprint.get(fingerprint);
        if (list == null) {
            list = makeElementList(fingerprint);
            elementsByFingerprint.put(fingerprint, list);
        }
        return new ListIterator.OfNodes(list);
    }

    private List<DominoNode> makeElementList(int fingerprint) {
        // Initial capacity is a twentieth of the node count, clamped to 20..100. So 1000 nodes
        // give 50, 100000 give 100, and 50 give 20.
        int size = getNumberOfNodes() / 20;
        if (size > 100) {
            size = 100;
        }
        if (size < 20) {
            size = 20;
        }
        ArrayList<DominoNode> list = new ArrayList<DominoNode>(size);
        // The scan starts after node 0 and stops at the first depth-0 entry, normally the end
        // marker. If the arrays run out first, the list is returned untrimmed.
        int i = 1;
        try {
            while (depth[i] != 0) {
                if (nodeKind[i] == Type.ELEMENT && getFingerprint(i) == fingerprint) {
                    list.add(getNode(i));
                }
                i++;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return list;
        }
        list.trimToSize();
        return list;
    }

    /**
     * Returns the live array, not a copy.
     */
    public byte[] getNodeKindArray() {
        return nodeKind;
    }

    public int[] getNameCodeArray() {
        return nameCode;
    }

}
