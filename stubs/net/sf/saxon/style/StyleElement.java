/* Stand-in for the host engine's StyleElement: an element of a stylesheet, compiled in the phases
 * prepareAttributes, validate and compile. It stands over the element's node in the stylesheet's tree,
 * with the style elements made for its children. Attribute value templates without braces are the only
 * attribute text it compiles: XPath text is refused, as the host's compiler is not part of this stand-in. */
package net.sf.saxon.style;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.om.AbstractItem;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.SchemaType;

public abstract class StyleElement extends AbstractItem implements NodeInfo {

    private NodeInfo node;
    private List<? extends NodeInfo> children = List.of();

    /** Sets the element's node and the style elements made for its children, as the stylesheet builder does. */
    public void initialise(NodeInfo node, List<? extends NodeInfo> children) {
        this.node = node;
        this.children = children;
    }

    /** The name in the name attribute, written as an EQName or a local name in no namespace; null if there is none. */
    public StructuredQName getObjectName() {
        String name = getAttributeValue("", "name");
        return name == null ? null : StructuredQName.fromEQName(name);
    }

    public boolean isInstruction() {
        return false;
    }

    public boolean mayContainSequenceConstructor() {
        return false;
    }

    public void prepareAttributes() throws XPathException {
    }

    public void validate(ComponentDeclaration decl) throws XPathException {
    }

    public Expression compile(Compilation compilation, ComponentDeclaration decl) throws XPathException {
        return null;
    }

    public AttributeCollection getAttributeList() {
        AttributeCollection atts = new AttributeCollection(node.getConfiguration());
        AxisIterator iter = node.iterateAxis(AxisInfo.ATTRIBUTE);
        for (NodeInfo att; (att = iter.next()) != null; ) {
            atts.add(new FingerprintedQName(att.getPrefix(), att.getURI(), att.getLocalPart()), BuiltInAtomicType.UNTYPED_ATOMIC,
                    att.getStringValue());
        }
        return atts;
    }

    public Expression makeExpression(String expression, int attIndex) throws XPathException {
        throw new XPathException("Cannot compile the XPath expression " + expression
                + ": the host engine's XPath compiler is not part of this stand-in");
    }

    public Expression makeAttributeValueTemplate(String value, int attIndex) throws XPathException {
        if (value.indexOf('{') >= 0 || value.indexOf('}') >= 0) {
            throw new XPathException("Cannot compile the attribute value template " + value
                    + ": the host engine's XPath compiler is not part of this stand-in");
        }
        return new StringLiteral(value);
    }

    /** Attributes in no namespace that the element does not know are errors; others are ignored. */
    protected void checkUnknownAttribute(NodeName name) throws XPathException {
        if (name.getURI().isEmpty()) {
            compileError("Attribute " + name.getLocalPart() + " is not allowed on element " + getDisplayName(), "XTSE0090");
        }
    }

    /** Reports a static error; the stand-in stops at the first. */
    protected void compileError(String message, String errorCode) throws XPathException {
        throw new XPathException(message, errorCode);
    }

    protected void reportAbsence(String attribute) throws XPathException {
        compileError("Element " + getDisplayName() + " must have a " + attribute + " attribute", "XTSE0010");
    }

    /** The host's type checker is not part of this stand-in: the expression is kept as it is. */
    public Expression typeCheck(String name, Expression exp) throws XPathException {
        return exp;
    }

    /** Null for an empty body; compiling a body is the host's work, not part of this stand-in. */
    public Expression compileSequenceConstructor(Compilation compilation, ComponentDeclaration decl,
                                                 boolean includeParams) throws XPathException {
        if (children.isEmpty()) {
            return null;
        }
        throw new XPathException("Cannot compile the content of " + getDisplayName()
                + ": the host engine's XSLT compiler is not part of this stand-in");
    }

    public RetainedStaticContext makeRetainedStaticContext() {
        Map<String, String> namespaces = new HashMap<>();
        AxisIterator iter = node.iterateAxis(AxisInfo.NAMESPACE);
        for (NodeInfo ns; (ns = iter.next()) != null; ) {
            namespaces.put(ns.getLocalPart(), ns.getStringValue());
        }
        return new RetainedStaticContext(node.getBaseURI(), namespaces);
    }

    public AxisIterator iterateAxis(byte axisNumber) {
        return iterateAxis(axisNumber, AnyNodeTest.getInstance());
    }

    public AxisIterator iterateAxis(byte axisNumber, NodeTest nodeTest) {
        return axisNumber == AxisInfo.CHILD ? new Navigator.AxisFilter(new ListIterator.OfNodes(children), nodeTest)
                : node.iterateAxis(axisNumber, nodeTest);
    }

    public boolean hasChildNodes() {
        return !children.isEmpty();
    }

    // The other node properties are those of the element's node.

    public TreeInfo getTreeInfo() {
        return node.getTreeInfo();
    }

    public Configuration getConfiguration() {
        return node.getConfiguration();
    }

    public int getNodeKind() {
        return node.getNodeKind();
    }

    public boolean isSameNodeInfo(NodeInfo other) {
        return node.isSameNodeInfo(other instanceof StyleElement ? ((StyleElement) other).node : other);
    }

    public String getSystemId() {
        return node.getSystemId();
    }

    public String getBaseURI() {
        return node.getBaseURI();
    }

    public int compareOrder(NodeInfo other) {
        return node.compareOrder(other instanceof StyleElement ? ((StyleElement) other).node : other);
    }

    public int getFingerprint() {
        return node.getFingerprint();
    }

    public boolean hasFingerprint() {
        return node.hasFingerprint();
    }

    public String getLocalPart() {
        return node.getLocalPart();
    }

    public String getURI() {
        return node.getURI();
    }

    public String getDisplayName() {
        return node.getDisplayName();
    }

    public String getPrefix() {
        return node.getPrefix();
    }

    public SchemaType getSchemaType() {
        return node.getSchemaType();
    }

    public NodeInfo getParent() {
        return node.getParent();
    }

    public NodeInfo getRoot() {
        return node.getRoot();
    }

    public String getAttributeValue(String uri, String local) {
        return node.getAttributeValue(uri, local);
    }

    public void generateId(FastStringBuffer buffer) {
        node.generateId(buffer);
    }

    public void copy(Receiver out, int copyOptions, Location locationId) throws XPathException {
        node.copy(out, copyOptions, locationId);
    }

    public NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] buffer) {
        return node.getDeclaredNamespaces(buffer);
    }

    public boolean isId() {
        return false;
    }

    public boolean isIdref() {
        return false;
    }

    public boolean isNilled() {
        return false;
    }

    public CharSequence getStringValueCS() {
        return node.getStringValueCS();
    }

    public String getStringValue() {
        return node.getStringValue();
    }

    public AtomicSequence atomize() throws XPathException {
        return node.atomize();
    }
}
