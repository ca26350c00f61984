/*
 * Holds back each start tag, with its namespaces and attributes, until a later event shows the tag
 * is complete. It then replays the tag to the ValidationStack as startElement, the namespaces, the
 * attributes and one startContent. Before the replay it resolves any xsi:type and puts the type
 * and any errors where the stack reads them, clearing both afterwards. It also keeps, per open
 * element, the namespace declarations it resolves prefixes from and the inheritable attributes.
 */
package com.welromex.ee.validate;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceBindingSet;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.Whitespace;

/**
 * A StartTagBufferEE stands in front of a ValidationStack. It holds each start tag until all its
 * attributes are known, so that the xsi:type can be resolved before the element's validator is chosen,
 * and then passes the start tag on, always followed by startContent. It also keeps the namespaces in
 * scope, and the inheritable attributes, for the validators.
 */
public class StartTagBufferEE extends ProxyReceiver implements NamespaceResolver {

    /**
     * One attribute of the held start tag, kept until flush passes it on.
     */
    private static final class Attribute {
        final NodeName name;
        final SimpleType type;
        final CharSequence value;
        final Location location;
        final int properties;

        Attribute(NodeName name, SimpleType type, CharSequence value, Location location, int properties) {
            this.name = name;
            this.type = type;
            this.value = value;
            this.location = location;
            this.properties = properties;
        }
    }

    /** The namespaces declared on each open element, innermost first. */
    private final Deque<Map<String, String>> namespaces = new ArrayDeque<>();
    /** The inheritable attributes of each open element, innermost first. */
    private final Deque<Map<NodeName, String>> inheritable = new ArrayDeque<>();
    /**
     * Shared with the validation stack. flush sets the xsi:type on it only for the replayed
     * startElement.
     */
    private final ValidationContext context;
    /**
     * The constructor hands this same list object to the stack, so the entries added here are the
     * ones the stack sees.
     */
    private final List<ValidationFailure> xsiErrors = new ArrayList<>();
    private NodeName elementName;
    private SchemaType elementType;
    private Location elementLocation;
    private int elementProperties;
    private final List<Attribute> attributes = new ArrayList<>();
    private boolean pending;
    private boolean inStartTag;

    /**
     * Make a buffer feeding a validation stack, whose validation context must already be set
     */
    public StartTagBufferEE(ValidationStack next) {
        super(next);
        context = next.getValidationContext();
        context.setStartTagBuffer(this);
        next.setXsiValidationErrors(xsiErrors);
    }

    /**
     * Ask whether the attributes of a start tag are being passed on, so that no content may yet be written
     */
    public boolean isInStartTag() {
        return inStartTag;
    }

    @Override
    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties)
            throws XPathException {
        // A parent's held tag must go out before the child's begins. Flushing before the push
        // keeps the parent's namespace map on top while the parent is replayed.
        flush();
        namespaces.push(new HashMap<>());
        inheritable.push(new HashMap<>());
        elementName = elemName;
        elementType = typeCode;
        elementLocation = location;
        elementProperties = properties;
        pending = true;
    }

    @Override
    public void namespace(NamespaceBindingSet namespaceBindings, int properties) throws XPathException {
        for (NamespaceBinding ns : namespaceBindings) {
            // Bindings go into the current element's map, and a repeated prefix keeps the last
            // URI.
            namespaces.peek().put(ns.getPrefix(), ns.getURI());
        }
    }

    @Override
    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties) {
        // Attributes are buffered rather than forwarded, so an xsi:type is found wherever it
        // appears in the tag.
        attributes.add(new Attribute(attName, typeCode, value, location, properties));
    }

    /**
     * Pass on the start tag being held: the xsi:type is resolved first, and any error in it is left for
     * the validation stack to report.
     */
    private void flush() throws XPathException {
        if (!pending) {
            return;
        }
        pending = false;
        // Clears errors left from an earlier element, so the list holds only this tag's errors.
        xsiErrors.clear();
        for (Attribute att : attributes) {
            if (att.name.hasURI(StandardNames.XSI) && att.name.getLocalPart().equals("type")) {
                resolveXsiType(Whitespace.trim(att.value));
            }
        }
        // The stack reads the xsi:type and errors set above during this call. Both are cleared
        // right after so they cannot apply to a later element.
        super.startElement(elementName, elementType, elementLocation, elementProperties);
        context.setXSIType(null);
        xsiErrors.clear();
        inStartTag = true;
        for (Map.Entry<String, String> ns : namespaces.peek().entrySet()) {
            super.namespace(new NamespaceBinding(ns.getKey(), ns.getValue()), 0);
        }
        for (Attribute att : attributes) {
            super.attribute(att.name, att.type, att.value, att.location, att.properties);
        }
        attributes.clear();
        // startContent is always sent here, which is why the overriding startContent only flushes
        // and sends none of its own.
        super.startContent();
        inStartTag = false;
    }

    private void resolveXsiType(String lexicalName) {
        int colon = lexicalName.indexOf(':');
        // Example: "xs:decimal" gives prefix "xs" and local name "decimal". "T" has colon -1, so
        // the prefix is empty, substring(0) keeps "T", and the default namespace applies.
        String prefix = colon < 0 ? "" : lexicalName.substring(0, colon);
        String uri = getURIForPrefix(prefix, true);
        SchemaType type = uri == null ? null
                : getConfiguration().getSchemaType(new StructuredQName(prefix, uri, lexicalName.substring(colon + 1)));
        // An undeclared prefix and an unknown name both end here as a cvc-elt 4.2 error, and the
        // null type is still set on the context.
        if (type == null) {
            ValidationFailure failure = new ValidationFailure("Unknown type " + lexicalName + " named in xsi:type");
            failure.setConstraintReference(1, "cvc-elt", "4.2");
            xsiErrors.add(failure);
        }
        context.setXSIType(type);
    }

    /**
     * Note an attribute that the element's descendants inherit (XSD 1.1)
     */
    public void notifyInheritableAttribute(NodeName name, String value, Location location, int properties) {
        inheritable.peek().put(name, value);
    }

    @Override
    public void startContent() throws XPathException {
        flush();
    }

    @Override
    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        // Any content event first sends out a held start tag.
        flush();
        super.characters(chars, location, properties);
    }

    @Override
    public void comment(CharSequence content, Location location, int properties) throws XPathException {
        flush();
        super.comment(content, location, properties);
    }

    @Override
    public void processingInstruction(String name, CharSequence data, Location location, int properties)
            throws XPathException {
        flush();
        super.processingInstruction(name, data, location, properties);
    }

    @Override
    public void endElement() throws XPathException {
        // An element with no content gets its start tag flushed here. The maps are popped only
        // after the end is passed on, so the element's namespaces are still in scope while it
        // finishes.
        flush();
        super.endElement();
        namespaces.pop();
        inheritable.pop();
    }

    public String getURIForPrefix(String prefix, boolean useDefault) {
        if (prefix.equals("xml")) {
            return NamespaceConstant.XML;
        }
        // Maps are walked innermost first, so the nearest declaration of a prefix wins.
        for (Map<String, String> declared : namespaces) {
            if (declared.containsKey(prefix)) {
                // A declared default namespace is ignored when useDefault is false.
                return prefix.isEmpty() && !useDefault ? "" : declared.get(prefix);
            }
        }
        // An undeclared empty prefix means no namespace, and any other undeclared prefix gives
        // null.
        return prefix.isEmpty() ? "" : null;
    }

    public Iterator<String> iteratePrefixes() {
        // The set lists each prefix once, even when it is declared at several levels, starting
        // with xml.
        Set<String> prefixes = new LinkedHashSet<>();
        prefixes.add("xml");
        namespaces.forEach(declared -> prefixes.addAll(declared.keySet()));
        return prefixes.iterator();
    }
}
