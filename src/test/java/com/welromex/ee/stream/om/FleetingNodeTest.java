/*
 * Tests a small fleeting tree built by hand. The tree is a document numbered 7, a book element
 * with id and lang attributes and a p namespace binding, and a title element under book. The field
 * initialisers create the nodes and give each one its parent. The constructor then sets the
 * configuration and system id, and fills the attribute collection that book was built with; the
 * test expects book to report those attributes. The tests check generated ids, document order, the
 * upward, attribute and namespace axes, and that child navigation, cross-branch ordering and
 * element string values are refused.
 */
package com.welromex.ee.stream.om;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welromex.ee.stream.StreamTests;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;

import org.junit.jupiter.api.Test;

class FleetingNodeTest {

    /**
     * The document number 7 becomes the "s7" prefix of every id generated in the first test.
     */
    final FleetingDocumentNode doc = new FleetingDocumentNode(7);
    final AttributeCollection atts = new AttributeCollection(StreamTests.CONFIG);
    /**
     * Field initialisers run in textual order before the constructor body, so book and title
     * already exist with their parents when the attributes and namespace are added.
     */
    final FleetingElementNode book = element(doc, "book", atts);
    final FleetingElementNode title = element(book, "title", new AttributeCollection(StreamTests.CONFIG));

    /**
     * This must run before any test. Name tests use this configuration's name pool, and title's
     * base URI is expected to come from this system id.
     */
    FleetingNodeTest() {
        doc.setConfiguration(StreamTests.CONFIG);
        doc.setSystemId("file:/books.xml");
        atts.add(new FingerprintedQName("", "", "id"), BuiltInAtomicType.UNTYPED_ATOMIC, "b1");
        atts.add(new FingerprintedQName("", "", "lang"), BuiltInAtomicType.UNTYPED_ATOMIC, "en");
        book.addNamespace(new NamespaceBinding("p", "urn:p"));
    }

    /**
     * Shared with the refusal test, which uses it to build a second element, author, under book.
     */
    static FleetingElementNode element(FleetingNode parent, String name, AttributeCollection atts) {
        FleetingElementNode e = new FleetingElementNode(atts);
        e.setParent(parent);
        e.setNodeName(new FingerprintedQName("", "", name));
        e.setTypeAnnotation(Untyped.getInstance());
        return e;
    }

    /**
     * Drains the iterator into strings. A document gives "/", an element gives "name=", and an
     * attribute or namespace gives "name=value" from its string value; for example, lang gives
     * "lang=en" and a namespace node gives its URI.
     */
    static List<String> names(AxisIterator iter) {
        List<String> names = new ArrayList<>();
        for (NodeInfo n; (n = iter.next()) != null; ) {
            names.add(n.getNodeKind() == Type.DOCUMENT ? "/" : n.getLocalPart() + "=" + (n.getNodeKind() == Type.ELEMENT ? "" : n.getStringValue()));
        }
        return names;
    }

    /**
     * Returns the id the node writes into the buffer; 16 is only the buffer's starting capacity.
     */
    static String id(NodeInfo node) {
        FastStringBuffer buffer = new FastStringBuffer(16);
        node.generateId(buffer);
        return buffer.toString();
    }

    @Test
    void nodesAnswerNamesIdsOrderAndTheAxesAlongTheirAncestry() throws XPathException {
        // Fetched by name so that its id and order can be compared with copies of it reached by
        // other routes.
        NodeInfo lang = book.iterateAxis(AxisInfo.ATTRIBUTE, new NameTest(Type.ATTRIBUTE, "", "lang", StreamTests.CONFIG.getNamePool())).next();
        // Each element id extends the document's "s7", and the attribute's id extends its
        // element's "s7f1" with "a1".
        assertEquals(List.of("s7", "s7f1", "s7f2", "s7f1a1"), List.of(id(doc), id(book), id(title), id(lang)));
        // Reaching lang again through the first attribute's parent and a fresh name test must give
        // the same node, so identity does not depend on which iterator produced the node.
        assertTrue(lang.isSameNodeInfo(book.iterateAxis(AxisInfo.ATTRIBUTE).next().getParent().iterateAxis(AxisInfo.ATTRIBUTE,
                new NameTest(Type.ATTRIBUTE, "", "lang", StreamTests.CONFIG.getNamePool())).next()));
        assertEquals("en", book.getAttributeValue("", "lang"));
        // compareOrder gives -1 when the receiver comes first. The document precedes title, title
        // follows book, book precedes its attribute lang, and the first attribute, id, precedes
        // lang.
        assertEquals(List.of(-1, 1, -1, 1, -1), List.of(doc.compareOrder(title), title.compareOrder(book),
                book.compareOrder(lang), lang.compareOrder(book), book.iterateAxis(AxisInfo.ATTRIBUTE).next().compareOrder(lang)));
        // The ancestor axis runs nearest first and ends at the document.
        assertEquals(List.of("book=", "/"), names(title.iterateAxis(AxisInfo.ANCESTOR)));
        assertEquals(List.of("title=", "book="), names(title.iterateAxis(AxisInfo.ANCESTOR_OR_SELF, NodeKindTest.ELEMENT)));
        assertEquals(List.of("id=b1", "lang=en"), names(book.iterateAxis(AxisInfo.ATTRIBUTE)));
        // Title inherits book's p binding, and the implicit xml binding follows it.
        assertEquals(List.of("p=urn:p", "xml=http://www.w3.org/XML/1998/namespace"), names(title.iterateAxis(AxisInfo.NAMESPACE)));
        // A document has no parent, so this axis is empty rather than failing.
        assertEquals(List.of(), names(doc.iterateAxis(AxisInfo.PARENT)));
        assertEquals("file:/books.xml", title.getBaseURI());
        assertTrue(doc.hasChildNodes() && title.isStreamed());
        // The first attribute is id, not lang, so the two are different nodes.
        assertFalse(book.iterateAxis(AxisInfo.ATTRIBUTE).next().isSameNodeInfo(lang));
    }

    @Test
    void navigationDownwardsOrSidewaysIsRefused() {
        // The child axis is refused with an UnsupportedOperationException whose cause is an
        // XPathException with code SXST0061.
        UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class, () -> book.iterateAxis(AxisInfo.CHILD));
        assertEquals("SXST0061", ((XPathException) e.getCause()).getErrorCodeQName().getLocalPart());
        // Title cannot be ordered against another element built under book; the call throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> title.compareOrder(element(book, "author", atts)));
        // An element's string value is made from its descendants, so asking for it is refused.
        assertThrows(UnsupportedOperationException.class, book::getStringValue);
    }

    @Test
    void theDocumentKeepsItsValueAndEntities() throws XPathException {
        // The document keeps an explicitly set string value, and atomize returns it.
        doc.setStringValue("text");
        assertEquals("text", doc.atomize().getStringValue());
        doc.setUnparsedEntity("pic", "pic.png", null);
        // The lookup returns an array whose first entry is the system id that was registered.
        assertEquals("pic.png", doc.getUnparsedEntity("pic")[0]);
        // An unknown entity name gives null rather than an exception.
        assertNull(doc.getUnparsedEntity("none"));
    }
}
