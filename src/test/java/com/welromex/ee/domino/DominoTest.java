/*
 * Tests the Domino tree, which exposes a namespace-aware DOM document as Saxon nodes built by
 * Erector. One XML fixture, mixing text, a CDATA section, a nested element, a comment, a prefixed
 * element with xml:id and a prefixed attribute, trailing text and a processing instruction, covers
 * every axis, node kinds, names, IDs and document order. Trees are built straight through Erector;
 * the first test shows the model's own entry points refuse to work without a licence. The names
 * helper turns each node into a short label so axis results compare as string lists.
 */
package com.welromex.ee.domino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welromex.config.EnterpriseConfiguration;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.dom.DOMSender;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Sink;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class DominoTest {

    /**
     * In the tree "x" and the CDATA "y" form one text node "xy"; the comment and processing
     * instruction add nothing to string values, so r reads "xycdfz".
     */
    static final String XML = "<r xmlns:p='urn:p'><a id='1'>x<![CDATA[y]]><i>c</i>d<!--e-->f</a>"
            + "<p:b xml:id='k' p:q='2'/>z<?pi data?></r>";

    final Configuration config = new EnterpriseConfiguration();

    /**
     * Namespace awareness is needed so p:b and p:q carry the URI urn:p and xml:id the XML
     * namespace URI.
     */
    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * "file:/t.xml" becomes the base URI that nodes report; getRootNode gives the document node.
     */
    DominoNode root(String xml) throws Exception {
        return new Erector(parse(xml), "file:/t.xml", config).erect().getRootNode();
    }

    /**
     * Elements and attributes appear by display name, other nodes as kind number, colon and string
     * value: text "3:z", processing instruction "7:data", comment "8:e", document "9:xycdfz".
     */
    static List<String> names(AxisIterator iter) {
        List<String> names = new ArrayList<>();
        for (NodeInfo n; (n = iter.next()) != null; ) {
            names.add(n.getNodeKind() == Type.ELEMENT || n.getNodeKind() == Type.ATTRIBUTE ? n.getDisplayName()
                    : n.getNodeKind() + ":" + n.getStringValue());
        }
        return names;
    }

    /**
     * Uses the configuration's name pool, so the test's names match the ones the tree holds.
     */
    NameTest element(String uri, String local) {
        return new NameTest(Type.ELEMENT, uri, local, config.getNamePool());
    }

    @Test
    void theModelEntryPointsAreRefusedWithoutALicence() throws Exception {
        Document doc = parse(XML);
        // With a null third argument makeTree throws an XPathException that mentions the licence;
        // unravel of a DOM source surfaces the same error wrapped in an AssertionError, while a
        // non-DOM source just gives null.
        XPathException e = assertThrows(XPathException.class, () -> DominoTree.makeTree(doc, config, null));
        assertTrue(e.getMessage().contains("license"));
        AssertionError wrapped = assertThrows(AssertionError.class,
                () -> DominoTreeModel.getInstance().unravel(new DOMSource(doc), config));
        assertTrue(wrapped.getCause() instanceof XPathException);
        assertNull(DominoTreeModel.getInstance().unravel(new StreamSource("file:/t.xml"), config));

        // The builder still records the DOM events DOMSender sends, but refuses to hand out a
        // root, with an AssertionError.
        DominoTreeModel.DominoBuilder builder = (DominoTreeModel.DominoBuilder)
                DominoTreeModel.getInstance().makeBuilder(new PipelineConfiguration(config));
        new DOMSender(doc, builder).send();
        assertThrows(AssertionError.class, builder::getCurrentRoot);
        // The DOM the builder wrote is what the tree would have wrapped.
        assertEquals("xycdfz", new Erector(builder.getDOMDocumentNode(), null, config).erect().getRootNode().getStringValue());
    }

    @Test
    void everyAxisOfAnElement() throws Exception {
        DominoNode doc = root(XML);
        // r is the document's first child and a is r's first child; i needs the element test
        // because a's first child is the text "xy".
        NodeInfo r = doc.iterateAxis(AxisInfo.CHILD).next();
        NodeInfo a = r.iterateAxis(AxisInfo.CHILD).next();
        NodeInfo i = a.iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT).next();
        NodeInfo b = r.iterateAxis(AxisInfo.CHILD, element("urn:p", "b")).next();

        assertEquals(List.of("a", "p:b", "3:z", "7:data"), names(r.iterateAxis(AxisInfo.CHILD)));
        assertEquals(List.of("3:xy", "i", "3:d", "8:e", "3:f"), names(a.iterateAxis(AxisInfo.CHILD)));
        assertEquals(List.of("r", "a", "i", "p:b"), names(doc.iterateAxis(AxisInfo.DESCENDANT, NodeKindTest.ELEMENT)));
        assertEquals(List.of("i"), names(doc.iterateAxis(AxisInfo.DESCENDANT, element("", "i"))));
        assertEquals(List.of("a", "i"), names(a.iterateAxis(AxisInfo.DESCENDANT_OR_SELF, NodeKindTest.ELEMENT)));
        assertEquals(List.of("i", "3:c"), names(i.iterateAxis(AxisInfo.DESCENDANT_OR_SELF)));
        // Reverse axes list the nearest node first, so the ancestors go a, r and then the document
        // node.
        assertEquals(List.of("a", "r", "9:xycdfz"), names(i.iterateAxis(AxisInfo.ANCESTOR)));
        assertEquals(List.of("i", "a", "r"), names(i.iterateAxis(AxisInfo.ANCESTOR_OR_SELF, NodeKindTest.ELEMENT)));
        // following skips i's own descendant text "c" and its ancestors, then runs on in document
        // order to the end.
        assertEquals(List.of("3:d", "8:e", "3:f", "p:b", "3:z", "7:data"), names(i.iterateAxis(AxisInfo.FOLLOWING)));
        assertEquals(List.of("3:d", "8:e", "3:f"), names(i.iterateAxis(AxisInfo.FOLLOWING_SIBLING)));
        // preceding from b excludes its ancestor r but includes a and all of a's descendants,
        // nearest first.
        assertEquals(List.of("3:f", "8:e", "3:d", "3:c", "i", "3:xy", "a"), names(b.iterateAxis(AxisInfo.PRECEDING)));
        assertEquals(List.of("3:xy"), names(i.iterateAxis(AxisInfo.PRECEDING)));
        // This axis adds the ancestors a, r and the document after the one preceding node "xy".
        assertEquals(List.of("3:xy", "a", "r", "9:xycdfz"), names(i.iterateAxis(AxisInfo.PRECEDING_OR_ANCESTOR)));
        // lastChild(a) is the text "f", whose preceding siblings come back nearest first.
        assertEquals(List.of("8:e", "3:d", "i", "3:xy"), names(lastChild(a).iterateAxis(AxisInfo.PRECEDING_SIBLING)));
        assertEquals(List.of("a"), names(i.iterateAxis(AxisInfo.PARENT)));
        // The document node has no parent, and nothing follows or precedes it.
        assertEquals(List.of(), names(doc.iterateAxis(AxisInfo.PARENT)));
        assertEquals(List.of("i"), names(i.iterateAxis(AxisInfo.SELF, NodeKindTest.ELEMENT)));
        assertEquals(List.of(), names(doc.iterateAxis(AxisInfo.FOLLOWING)));
        assertEquals(List.of(), names(doc.iterateAxis(AxisInfo.PRECEDING_OR_ANCESTOR)));
    }

    /**
     * Walks every child and keeps the last one; a node without children gives null.
     */
    static NodeInfo lastChild(NodeInfo node) {
        NodeInfo last = null;
        AxisIterator children = node.iterateAxis(AxisInfo.CHILD);
        for (NodeInfo n; (n = children.next()) != null; ) {
            last = n;
        }
        return last;
    }

    @Test
    void attributesAndNamespaces() throws Exception {
        DominoNode doc = root(XML);
        NodeInfo r = doc.iterateAxis(AxisInfo.CHILD).next();
        NodeInfo b = r.iterateAxis(AxisInfo.CHILD, element("urn:p", "b")).next();

        // The attribute axis yields p:q before xml:id, the order this tree reports them in.
        assertEquals(List.of("p:q", "xml:id"), names(b.iterateAxis(AxisInfo.ATTRIBUTE)));
        NodeInfo q = b.iterateAxis(AxisInfo.ATTRIBUTE, new NameTest(Type.ATTRIBUTE, "urn:p", "q", config.getNamePool())).next();
        assertEquals("2", q.getStringValue());
        assertEquals("k", b.getAttributeValue("http://www.w3.org/XML/1998/namespace", "id"));
        assertNull(r.getAttributeValue("", "id"));
        // An attribute's parent is its owner element, and its ancestors begin there.
        assertTrue(b.isSameNodeInfo(q.getParent()));
        assertEquals(List.of("p:b", "r"), names(q.iterateAxis(AxisInfo.ANCESTOR, NodeKindTest.ELEMENT)));
        // following from an attribute starts after its owner's subtree, and preceding from it
        // starts with the text and comment just before b, since b is an ancestor.
        assertEquals(List.of("3:z", "7:data"), names(q.iterateAxis(AxisInfo.FOLLOWING)));
        assertEquals(List.of("3:f", "8:e"), names(q.iterateAxis(AxisInfo.PRECEDING)).subList(0, 2));
        assertEquals(List.of(), names(q.iterateAxis(AxisInfo.CHILD)));
        assertTrue(q.atomize() instanceof UntypedAtomicValue);
        // b comes before its own attribute, and the attribute comes after a.
        assertTrue(b.compareOrder(q) < 0 && q.compareOrder(r.iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT).next()) > 0);

        // The namespace axis lists the implicit xml binding and then p; an attribute has no
        // namespace nodes.
        List<String> namespaces = new ArrayList<>();
        AxisIterator ns = b.iterateAxis(AxisInfo.NAMESPACE);
        for (NodeInfo n; (n = ns.next()) != null; ) {
            namespaces.add(n.getLocalPart() + "=" + n.getStringValue());
        }
        assertEquals(List.of("xml=http://www.w3.org/XML/1998/namespace", "p=urn:p"), namespaces);
        assertEquals(List.of(), names(q.iterateAxis(AxisInfo.NAMESPACE)));
    }

    @Test
    void valuesNamesOrderAndIds() throws Exception {
        DominoNode doc = root(XML);
        NodeInfo r = doc.iterateAxis(AxisInfo.CHILD).next();
        NodeInfo a = r.iterateAxis(AxisInfo.CHILD).next();
        // The text node holding "x" and the CDATA "y".
        NodeInfo text = a.iterateAxis(AxisInfo.CHILD).next();

        // A text node that absorbed the CDATA section reads only its adjacent text siblings.
        assertEquals("xy", text.getStringValue());
        // a's value joins "xy", "c", "d" and "f", leaving out the comment.
        assertEquals("xycdf", a.getStringValue());
        assertTrue(a.atomize() instanceof UntypedAtomicValue);
        NodeInfo pi = lastChild(r);
        // A processing instruction atomizes to xs:string, while elements and attributes give
        // xs:untypedAtomic.
        assertTrue(pi.atomize() instanceof StringValue && !(pi.atomize() instanceof UntypedAtomicValue));
        assertEquals("pi", pi.getLocalPart());

        // With false, selectID returns the element whose xml:id is "k"; with true, its parent r;
        // an unknown ID gives null.
        NodeInfo b = doc.getTreeInfo().selectID("k", false);
        assertEquals("b", b.getLocalPart());
        assertEquals("urn:p", b.getURI());
        assertEquals("p", b.getPrefix());
        assertTrue(r.isSameNodeInfo(doc.getTreeInfo().selectID("k", true)));
        assertNull(doc.getTreeInfo().selectID("none", false));

        // compareOrder gives -1, +1 or 0, and 0 also for the same node reached along another path.
        assertEquals(-1, a.compareOrder(b));
        assertEquals(+1, b.compareOrder(a));
        assertEquals(0, a.compareOrder(r.iterateAxis(AxisInfo.CHILD).next()));
        // comparePosition names the axis on which the argument lies: a is below r, and a is before
        // b.
        assertEquals(AxisInfo.ANCESTOR, r.comparePosition(a));
        assertEquals(AxisInfo.PRECEDING, a.comparePosition(b));
        assertTrue(doc.isAncestorOrSelf(b) && !((DominoNode) a).isAncestorOrSelf(b));

        FastStringBuffer id = new FastStringBuffer(FastStringBuffer.C16);
        a.generateId(id);
        // The generated id must be "d", digits, then "e2", as the pattern requires.
        assertTrue(id.toString().matches("d\\d+e2"), id.toString());
        assertEquals("file:/t.xml", a.getBaseURI());
    }

    @Test
    void longSiblingRunsFindTheirParentThroughStoredPointers() throws Exception {
        // Thirty e elements in a row under s, each with its index as attribute n.
        StringBuilder xml = new StringBuilder("<r><s>");
        for (int n = 0; n < 30; n++) {
            xml.append("<e n='").append(n).append("'/>");
        }
        DominoTree tree = new Erector(parse(xml.append("</s></r>").toString()), null, config).erect();
        // Every e in the tree, looked up by the fingerprint the shared name pool gives for the
        // unnamespaced name e.
        AxisIterator all = tree.getAllElements(config.getNamePool().allocateFingerprint("", "e"));
        int count = 0;
        for (NodeInfo e; (e = all.next()) != null; count++) {
            assertEquals("s", e.getParent().getLocalPart());
        }
        assertEquals(30, count);
        // Node number 2 is s here, so its last e has the other 29 as preceding siblings.
        assertEquals(29, names(lastChild(tree.getNode(2)).iterateAxis(AxisInfo.PRECEDING_SIBLING)).size());
    }

    @Test
    void copyToAReceiver() throws Exception {
        // Copying r into a TinyBuilder with no options and no location leaves r as the builder's
        // current root, with the same string value and descendants.
        TinyBuilder builder = new TinyBuilder(new PipelineConfiguration(config));
        NodeInfo r = root(XML).iterateAxis(AxisInfo.CHILD).next();
        r.copy(builder, 0, null);
        NodeInfo copy = builder.getCurrentRoot();
        assertEquals("r", copy.getLocalPart());
        assertEquals(r.getStringValue(), copy.getStringValue());
        assertEquals(names(r.iterateAxis(AxisInfo.DESCENDANT)), names(copy.iterateAxis(AxisInfo.DESCENDANT)));
    }

    @Test
    void sendSourceSendsDomEventsAndDeclinesOtherSources() throws Exception {
        List<String> seen = new ArrayList<>();
        // Records only the local names of start-element events and drops all other events.
        Sink sink = new Sink(new PipelineConfiguration(config)) {
            public void startElement(net.sf.saxon.om.NodeName name, net.sf.saxon.type.SchemaType type,
                                     net.sf.saxon.expr.parser.Location location, int properties) {
                seen.add(name.getLocalPart());
            }
        };
        // A DOM source is sent as events in document order and reported as handled; a stream
        // source is declined with false.
        assertTrue(DominoTreeModel.getInstance().sendSource(new DOMSource(parse(XML)), sink));
        assertEquals(List.of("r", "a", "i", "b"), seen);
        assertFalse(DominoTreeModel.getInstance().sendSource(new StreamSource("file:/t.xml"), sink));
    }
}
