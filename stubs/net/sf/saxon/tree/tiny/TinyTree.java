/* Stand-in for the host engine's TinyTree: a document held as parallel arrays in document order.
 * Attributes are nodes too, numbered after their element and before its children. */
package net.sf.saxon.tree.tiny;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.GenericTreeInfo;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;

public class TinyTree extends GenericTreeInfo implements NodeVectorTree {

    /**
     * Counts attribute nodes too, unlike Saxon's TinyTree, which keeps attributes in separate
     * arrays outside the node numbering.
     */
    int numberOfNodes = 0;
    byte[] nodeKind = new byte[100];
    int[] depth = new int[100];
    int[] parent = new int[100];
    NodeName[] name = new NodeName[100];
    String[] content = new String[100];
    /** Where each element started in its source, or null. */
    Location[] location = new Location[100];
    private final Map<Integer, NamespaceBinding[]> namespaces = new HashMap<>();

    public TinyTree(Configuration config) {
        super(config);
        setDocumentNumber(config.getDocumentNumberAllocator().allocateDocumentNumber());
    }

    int addNode(short kind, int depth, int parent, NodeName name, String content) {
        if (numberOfNodes == nodeKind.length) {
            int size = numberOfNodes * 2;
            nodeKind = Arrays.copyOf(nodeKind, size);
            this.depth = Arrays.copyOf(this.depth, size);
            this.parent = Arrays.copyOf(this.parent, size);
            this.name = Arrays.copyOf(this.name, size);
            this.content = Arrays.copyOf(this.content, size);
            location = Arrays.copyOf(location, size);
        }
        nodeKind[numberOfNodes] = (byte) kind;
        this.depth[numberOfNodes] = depth;
        this.parent[numberOfNodes] = parent;
        this.name[numberOfNodes] = name;
        this.content[numberOfNodes] = content;
        return numberOfNodes++;
    }

    void addNamespace(int element, NamespaceBinding binding) {
        NamespaceBinding[] old = namespaces.getOrDefault(element, NamespaceBinding.EMPTY_ARRAY);
        NamespaceBinding[] bindings = Arrays.copyOf(old, old.length + 1);
        bindings[old.length] = binding;
        namespaces.put(element, bindings);
    }

    public int getNumberOfNodes() {
        return numberOfNodes;
    }

    public int getNodeKind(int nodeNr) {
        return nodeKind[nodeNr];
    }

    public int getNodeDepth(int nodeNr) {
        return depth[nodeNr];
    }

    /** The name of an element, attribute or processing instruction; null for other nodes. */
    public NodeName getNodeName(int nodeNr) {
        return name[nodeNr];
    }

    /** The text of a text, comment, processing instruction or attribute node; null for other nodes. */
    public String getContent(int nodeNr) {
        return content[nodeNr];
    }

    /** The namespaces declared on an element, in the order they were declared. */
    public NamespaceBinding[] getNamespaceBindings(int nodeNr) {
        return namespaces.getOrDefault(nodeNr, NamespaceBinding.EMPTY_ARRAY);
    }

    public int getFingerprint(int nodeNr) {
        return name[nodeNr] == null ? -1 : name[nodeNr].obtainFingerprint(getConfiguration().getNamePool());
    }

    /** The stand-in's trees keep no type annotations. */
    public boolean isTyped() {
        return false;
    }

    public SchemaType getSchemaType(int nodeNr) {
        return Untyped.getInstance();
    }

    public boolean isNilled(int nodeNr) {
        return false;
    }

    public byte[] getNodeKindArray() {
        return nodeKind;
    }

    /**
     * Builds a fresh array on each call, so writes to it never reach the tree; Saxon returns the
     * tree's own array.
     */
    public int[] getNameCodeArray() {
        int[] codes = new int[numberOfNodes];
        for (int i = 0; i < numberOfNodes; i++) {
            codes[i] = getFingerprint(i);
        }
        return codes;
    }

    /**
     * Always a plain TinyNodeImpl, or a TinyDocumentImpl for node 0, where Saxon makes a
     * kind-specific subclass such as TinyElementImpl.
     */
    public TinyNodeImpl getNode(int nodeNr) {
        return nodeNr == 0 && nodeKind[0] == Type.DOCUMENT ? new TinyDocumentImpl(this) : new TinyNodeImpl(this, nodeNr);
    }

    @Override
    public TinyNodeImpl getRootNode() {
        return numberOfNodes == 0 ? null : getNode(0);
    }
}
