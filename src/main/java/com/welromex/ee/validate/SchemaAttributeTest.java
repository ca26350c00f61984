package com.welromex.ee.validate;

import com.welromex.ee.schema.AttributeDecl;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.SchemaNodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.NodeVectorTree;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponentVisitor;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.UType;
import net.sf.saxon.z.IntPredicate;
import net.sf.saxon.z.IntPredicateFalse;
import net.sf.saxon.z.IntSet;
import net.sf.saxon.z.IntSingletonSet;

/**
 * SchemaAttributeTest implements the item type schema-attribute(), which tests
 * for an attribute which matches a specific attribute declaration.
 */

public class SchemaAttributeTest extends NodeTest implements SchemaNodeTest {

    private Configuration config;
    /**
     * Two tests are equal only when they hold the same AttributeDecl instance.
     */
    private AttributeDecl declaration;
    private SimpleType requiredType;

    /**
     * Create the test
     *
     * @param attributeDecl the attribute declaration
     * @throws MissingComponentException if the type of the attribute declaration is missing from the schema
     */

    public SchemaAttributeTest(AttributeDecl attributeDecl) throws MissingComponentException {

        config = attributeDecl.getConfiguration();
        declaration = attributeDecl;
        // The declaration's type is resolved here, so a missing type fails at construction rather
        // than during matching.
        requiredType = attributeDecl.getType();
    }

    public UType getUType() {
        return UType.ATTRIBUTE;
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
        // Only attributes match. nodeName may be null for other node kinds, so the kind check must
        // come first.
        if (nodeType != Type.ATTRIBUTE) {
            return false;
        }
        // Fingerprints are compared when the name has one; otherwise the namespace URI and local
        // name are compared.
        if (nodeName.hasFingerprint()) {
            if (nodeName.getFingerprint() != declaration.getFingerprint()) {
                return false;
            }
        } else {
            if (!(nodeName.hasURI(declaration.getTargetNamespace()) && nodeName.getLocalPart().equals(declaration.getName()))) {
                return false;
            }
        }
        // A matching name is not enough: the annotation must be the declared type or one it
        // subsumes, unless the declared type is xs:anyType.
        return SchemaElementTest.matchesAnnotation(requiredType, annotation, config.getTypeHierarchy());
    }

    /**
     * Get an instruction to match the node kind and node name
     * @param tree the tree being searched
     * @return an instruction to match the node kind and node name
     */
    public IntPredicate getMatcher(NodeVectorTree tree) {
        return IntPredicateFalse.getInstance();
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
        // Same name and annotation test as matches(), but the node kind is checked here because
        // the caller does not know it.
        if (node.hasFingerprint()) {
            return node.getNodeKind() == Type.ATTRIBUTE &&
                    node.getFingerprint() == declaration.getFingerprint() &&
                    SchemaElementTest.matchesAnnotation(requiredType, node.getSchemaType(), config.getTypeHierarchy());
        } else {
            return node.getNodeKind() == Type.ATTRIBUTE &&
                    node.getURI().equals(declaration.getTargetNamespace()) &&
                    node.getLocalPart().equals(declaration.getName()) &&
                    SchemaElementTest.matchesAnnotation(requiredType, node.getSchemaType(), config.getTypeHierarchy());
        }
    }

    public final double getDefaultPriority() {
        return 0.25;
    }

    /**
     * Get the primitive item type corresponding to this item type.
     *
     * @return Type.ATTRIBUTE
     */

    public int getPrimitiveType() {
        return Type.ATTRIBUTE;
    }

    /**
     * Determine the types of nodes to which this pattern applies. Used for optimisation.
     *
     * @return the mask bit for attribute nodes
     */

    public int getNodeKindMask() {
        return 1 << Type.ATTRIBUTE;
    }

    /**
     * Get the node name if this test matches only a specific node name
     *
     * @return the required node name
     */

    public IntSet getRequiredNodeNames() {
        // A single fingerprint, since the test can match only the declared attribute name.
        return new IntSingletonSet(declaration.getFingerprint());
    }

    public SchemaType getContentType() {
        return requiredType;
    }

    public void visitNamedSchemaComponents(SchemaComponentVisitor visitor) throws XPathException {
        visitor.visitSchemaComponent(declaration);
    }



    /**
     * Get a diagnostic representation
     *
     * @return a diagnostic representation
     */

    public String toString() {
        return "schema-attribute(" + declaration.getComponentName().getEQName() + ')';
    }


    public int hashCode() {
        // Consistent with equals, which compares declarations by identity.
        return declaration.getFingerprint();
    }

    public boolean equals(Object other) {
        return other instanceof SchemaAttributeTest &&
                ((SchemaAttributeTest) other).declaration == declaration;
    }

    public String generateJavaScriptItemTypeTest(ItemType knownToBe, int targetVersion) throws XPathException {
        throw new XPathException("Cannot generate JS code for a SchemaAttributeTest", "SXJS0001");
    }
}
