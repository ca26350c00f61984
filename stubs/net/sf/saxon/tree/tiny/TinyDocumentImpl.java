/* Stand-in for the host engine's TinyDocumentImpl: the document node of a TinyTree. */
package net.sf.saxon.tree.tiny;

public class TinyDocumentImpl extends TinyNodeImpl {

    public TinyDocumentImpl(TinyTree tree) {
        super(tree, 0);
    }

    public TinyTree getTree() {
        return tree;
    }
}
