package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;

import java.util.Collection;
import java.util.HashMap;

import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.SchemaNodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.NodeVectorTree;
import net.sf.saxon.tree.tiny.TinyTree;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponentVisitor;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UType;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntPredicate;
import net.sf.saxon.z.IntPredicateFalse;
import net.sf.saxon.z.IntSet;

/**
 * SchemaElementTest implements the item type schema-element(), which tests
 * for an element which matches a specific element declaration.
 */

public class SchemaElementTest extends NodeTest implements SchemaNodeTest {

    /**
     * Head of the substitution group; equals, hashCode, toString and getContentType all depend on
     * it.
     */
    private ElementDecl head;

    /**
     * Non-abstract substitution group members, indexed both by fingerprint and by name, so
     * matching works whether or not a node name carries a fingerprint.
     */
    private IntHashMap<ElementDecl> groupByFingerprint;
    private HashMap<NodeName, ElementDecl> groupByName;

    private SchemaType requiredType;

    /**
     * Create the test
     *
     * @param element the element declaration (head of the substitution group)
     * @throws net.sf.saxon.type.MissingComponentException
     *          if a required component is missing from the schema
     */

    public SchemaElementTest(ElementDecl element) throws MissingComponentException {

        head = element;
        Collection<ElementDecl> subsGroup = element.getSubstitutionGroupMembers();
        groupByFingerprint = new IntHashMap<ElementDecl>(subsGroup.size());
        groupByName = new HashMap<NodeName, ElementDecl>(subsGroup.size());
        // Abstract declarations are left out, so an element named by an abstract declaration never
        // matches.
        for (ElementDecl decl : subsGroup) {
            if (!decl.isAbstract()) {
                groupByFingerprint.put(decl.getFingerprint(), decl);
                // Name keys are built with an empty prefix.
                groupByName.put(new FingerprintedQName("", decl.getTargetNamespace(), decl.getName()), decl);
            }
        }

        // The content type comes from the head, while matching checks each member against its own
        // declared type.
        requiredType = element.getType();
    }

    /**
     * Get the ElementDecl used to construct this schema element test
     *
     * @return the head element declaration
     */

    public ElementDecl getElementDeclaration() {
        return head;
    }

    public UType getUType() {
        return UType.ELEMENT;
    }

    /**
     * Test whether the node test is satisfied by a given node. This alternative
     * method is used in the case of nodes where calculating the fingerprint is expensive,
     * for example DOM or JDOM nodes.
     *
     * @param nodeType  The type of node to be matched
     * @param nodeName  identifies the name of the node to be matched. The value will
     *                  be null in the case of unnamed nodes (text nodes and comments, for example)
     * @param annotation The type annotation (for elements and attributes)
     * @return true if the node matches the NodeTest, false otherwise
     */

    public boolean matches(int nodeType, NodeName nodeName, SchemaType annotation) {
        // Only a name and an annotation are available here, so unlike matchesNode and getMatcher
        // there is no nilled check.
        if (nodeType != Type.ELEMENT) {
            return false;
        }
        try {
            TypeHierarchy th = head.getConfiguration().getTypeHierarchy();
            if (nodeName.hasFingerprint()) {
                // The fingerprint is masked to its low 20 bits before lookup, the same mask
                // getMatcher applies to tree name codes.
                ElementDecl decl = groupByFingerprint.get(nodeName.getFingerprint() & 0xfffff);
                return decl != null && matchesAnnotation(decl.getType(), annotation, th);
            } else {
                ElementDecl decl = groupByName.get(nodeName);
                return decl != null && matchesAnnotation(decl.getType(), annotation, th);
            }
        } catch (MissingComponentException e) {
            // A member type missing from the schema makes the node fail to match instead of
            // raising an error.
            return false;
        }
    }

    /**
     * Get an instruction to match the node kind and node name
     * @param tree the tree being searched
     * @return a matcher
     */
    public IntPredicate getMatcher(final NodeVectorTree tree) {
        // An untyped tree is rejected as a whole, so no node in it ever matches.
        if (!tree.isTyped()) {
            // matches no nodes
            return IntPredicateFalse.getInstance();
        } else {
            // The arrays are captured once, so the predicate is tied to this tree and its node
            // numbers.
            final byte[] nodeKindArray = tree.getNodeKindArray();
            final int[] nameCodeArray = tree.getNameCodeArray();
            return new IntPredicate() {
                public boolean matches(int nodeNr) {
                    if (nodeKindArray[nodeNr] != Type.ELEMENT) {
                        return false;
                    }
                    ElementDecl decl = groupByFingerprint.get(nameCodeArray[nodeNr] & 0xfffff);
                    try {
                        // A nilled element matches only if its own member declaration is nillable.
                        return decl != null && (!((TinyTree)tree).isNilled(nodeNr) || decl.isNillable())
                                && matchesAnnotation(decl.getType(), ((TinyTree) tree).getSchemaType(nodeNr), decl.getConfiguration().getTypeHierarchy());
                    } catch (MissingComponentException e) {
                        return false;
                    }
                }
            };
        }
    }

    /**
     * Is this node test satisfied by a given node? This alternative method is used in the case
     * where nodetest=full is specified. The node must be a conformant
     * implementation of the NodeInfo interface. Unlike the matches() method, this
     * method does check the node type, because the type of a node is not known in
     * advance by the caller.
     *
     * @param node the node to be matched
     * @return true if the node matches the NodeTest, false otherwise
     */

    public boolean matchesNode(NodeInfo node) {
        if (node.getNodeKind() != Type.ELEMENT) {
            return false;
        }
        // Lookup here is always by name, never by fingerprint.
        ElementDecl decl = groupByName.get(NameOfNode.makeName(node));
        try {
            return decl != null && (
                    (!node.isNilled() || decl.isNillable()) &&
                    matchesAnnotation(decl.getType(), node.getSchemaType(), decl.getConfiguration().getTypeHierarchy()));
        } catch (MissingComponentException e) {
            return false;
        }
    }


    /**
     * Determine if the type annotation on a node matches the required type annotation of this SchemaNodeTest
     *
     * @param required   the required type annotation
     * @param actual     the annotation actually present on the node
     * @param th the type hierarchy
     * @return true if (1) the required type annotation is xs:anyType, or
     * (2) the relationship between the required type and the actual type is the same type
     * or the required type subsumes the actual type
     */

    public static boolean matchesAnnotation(
            SchemaType required, SchemaType actual, TypeHierarchy th) {
        // xs:anyType accepts any annotation and is checked both by fingerprint and by instance.
        // Otherwise the actual type must be the required type or one it subsumes.
        if (required.getFingerprint() == StandardNames.XS_ANY_TYPE) {
            return true;
        }
        if (AnyType.getInstance().equals(required)) {
            return true;
        }
        int rel = th.schemaTypeRelationship(required, actual);
        return (rel == TypeHierarchy.SAME_TYPE || rel == TypeHierarchy.SUBSUMES);
    }

    public final double getDefaultPriority() {
        return 0.25;
    }

    /**
     * Get the primitive item type corresponding to this item type.
     *
     * @return Type.ELEMENT
     */

    public int getPrimitiveType() {
        return Type.ELEMENT;
    }

    /**
     * Determine the types of nodes to which this pattern applies. Used for optimisation.
     *
     * @return the mask bit for element nodes
     */

    public int getNodeKindMask() {
        return 1 << Type.ELEMENT;
    }


    /**
     * Get the node names that this test can match
     *
     * @return the fingerprints of the non-abstract members of the substitution group
     */

    public IntSet getRequiredNodeNames() {
        // Taken directly from the fingerprint map, so it lists exactly the non-abstract members.
        return groupByFingerprint.keySet();
    }

    public SchemaType getContentType() {
        return requiredType;
    }

    public boolean isNillable() {
        return head.isNillable();
    }

    /**
     * A fingerprint outside the non-abstract members, including an abstract one, falls back to the
     * head's nillability. The fingerprint is used as given, without the 0xfffff mask applied
     * during matching.
     */
    public boolean isNillable(int fingerprint) {
        ElementDecl decl = groupByFingerprint.get(fingerprint);
        return decl == null ? isNillable() : decl.isNillable();
    }

    /**
     * Get the fingerprint of the head element declaration
     *
     * @return the fingerprint of the head element declaration
     */

    public int getHeadFingerprint() {
        return head.getFingerprint();
    }

    public void visitNamedSchemaComponents(SchemaComponentVisitor visitor) throws XPathException {
        visitor.visitSchemaComponent(head);
    }



    /**
     * Get a diagnostic representation
     *
     * @return a diagnostic representation
     */

    public String toString() {
        return "schema-element(" + head.getComponentName().getEQName() + ')';
    }


    public int hashCode() {
        // Consistent with equals, which compares heads by identity.
        return head.getFingerprint();
    }

    public boolean equals(Object other) {
        return other instanceof SchemaElementTest &&
                ((SchemaElementTest) other).head == head;
    }

    public String generateJavaScriptItemTypeTest(ItemType knownToBe, int targetVersion) throws XPathException {
        throw new XPathException("Cannot generate JS code for a SchemaElementTest", "SXJS0001");
    }
}
