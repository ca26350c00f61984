package com.welromex.ee.domino;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.dom.DOMObjectModel;
import net.sf.saxon.dom.DOMWriter;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.JPConverter;
import net.sf.saxon.expr.PJConverter;
import net.sf.saxon.lib.ExternalObjectModel;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.trans.XPathException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This class represents the implementation of the Domino tree, which optimizes navigation
 * to "next sibling node" while allowing fast scanning of the document in document order. It also
 * shares name codes between nodes having the same name, which means that string tests can normally
 * be performed using integer comparisons.
 * <p/>
 * <p>Domino documents do not support either schema-awareness or typed values.</p>
 *
 * @see DominoNode
 */
public class DominoTreeModel extends TreeModel implements ExternalObjectModel {

    /**
     * One shared instance serves all callers.
     */
    private static DominoTreeModel THE_INSTANCE = new DominoTreeModel();

    public static DominoTreeModel getInstance() {
        return THE_INSTANCE;
    }

    public String getDocumentClassName() {
        return "com.welromex.ee.domino.DominoNode";
    }

    public String getIdentifyingURI() {
        return "http://saxon.sf.net/object-model/domino";
    }

    /**
     * Events are written to a DOM document, which is then wrapped as a Domino tree.
     */
    @Override
    public Builder makeBuilder(PipelineConfiguration pipe) {
        return new DominoBuilder(pipe);
    }

    @Override
    public int getSymbolicValue() {
        return 6;
    }

    @Override
    public String getName() {
        return "DOMINO";
    }

    /**
     * Send a Source object to a Receiver
     *
     * @param source   the Source: may be a source document in the tree model
     * @param receiver the destination to which the content is to
     *                 be sent. The implementation is entitled, but not required, to send the document
     *                 etiher as a sequence of events (startDocument, startElement, characters, etc)
     *                 or as a sequence of events such as ("start the document with base URI X and
     *                 system ID Y", "copy this node and its descendants"). It is entitled to do this
     *                 only if the underlying tree structure is known to be identical, that is, if the
     *                 source document was built by this model.
     * @return true if the source was of a kind supported by this model, meaning that it has taken
     *         responsibility for sending it. False indicates that the handling of the Source was not
     *         recognised, meaning that the caller must send the document content in the form of a
     *         stream of events.
     * @throws net.sf.saxon.trans.XPathException
     *
     */
    public boolean sendSource(Source source, Receiver receiver) throws XPathException {
        // Any DOMSource is accepted, whether or not this model built it, and its DOM content is
        // sent to the receiver as events. Any other Source returns false, leaving the caller to
        // stream it.
        if (source instanceof DOMSource) {
            DOMObjectModel.sendDOMSource((DOMSource) source, receiver);
            return true;
        }
        return false;
    }

    /**
     * Builder that writes the events to a DOM document and then wraps that
     * document as a Domino tree
     */

    public static class DominoBuilder extends DOMWriter {

        public DominoBuilder(PipelineConfiguration pipe) {
            setPipelineConfiguration(pipe);
        }

        /**
         * Each call walks the DOM built so far and creates a new DominoTree, so repeated calls
         * return different trees. An XPathException from makeTree, such as a failed licence check,
         * surfaces as an AssertionError.
         */
        @Override
        public NodeInfo getCurrentRoot() {
            try {
                Document root = getDOMDocumentNode();
                DominoTree tree = DominoTree.makeTree(root, getConfiguration(), getSystemId());
                return tree.getRootNode();
            } catch (XPathException e) {
                throw new AssertionError();
            }

        }
    }

    /**
     * This model supplies no result builder and no Java conversions; these methods return null.
     */
    public Receiver getDocumentBuilder(Result result) throws XPathException {
        return null;
    }

    public PJConverter getPJConverter(Class targetClass) {
        return null;
    }

    public JPConverter getJPConverter(Class sourceClass, Configuration config) {
        return null;
    }

    public PJConverter getNodeListCreator(Object node) {
        return null;
    }

    /**
     * Only a DOMSource holding a whole Document is wrapped. A DOMSource on any other node, or any
     * other kind of Source, gives null.
     */
    public NodeInfo unravel(Source source, Configuration config) {
        if (source instanceof DOMSource) {
            Node startNode = ((DOMSource) source).getNode();
            if (startNode instanceof Document) {
                try {
                    DominoTree tree = DominoTree.makeTree((Document)startNode, config, source.getSystemId());
                    return tree.getRootNode();
                } catch (XPathException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return null;
    }
}
