package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.Map;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

public class TypeAlternative extends SchemaStructure implements SchemaComponent {

    private XPathExpression condition;
    private String conditionText;
    private NamespaceResolver namespaceContext;
    private String baseURI;
    private String defaultNamespace;
    private Map<StructuredQName,XPathVariable> declaredParams;
    private TypeReference typeReference;


    /**
     * Both the compiled test and its source text are kept. Only the text is exposed through
     * serialize and the "test" property.
     */
    public TypeAlternative(EnterpriseConfiguration config, XPathExpression test, String conditionText) {
        setConfiguration(config);
        this.condition = test;
        this.conditionText = conditionText;

    }

    public XPathExpression getCondition() {
        return condition;
    }

    public String getConditionText() {
        return conditionText;
    }

    /**
     * Set the default namespace to be used for unprefixed element names in the condition expression
     * @param defaultNamespace the namespace uri for unprefixed element names
     */
    public void setDefaultElementNamespace(String defaultNamespace) {
        this.defaultNamespace = defaultNamespace;
    }

    public String getDefaultElementNamespace() {
        return defaultNamespace;
    }

    /**
     * Save the namespace context for the condition expression
     * @param ns the namespace context
     */

    public void setNamespaceContext(NamespaceResolver ns) {
        namespaceContext = ns;
    }

    /**
     * Get the namespace context for the condition expression
     *
     * @return the namespace context
     */

    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    public String getBaseURI() {
        return baseURI;
    }

    public void setTypeReference(TypeReference type) {
        typeReference = type;
    }

    public TypeReference getTypeReference() {
        return typeReference;
    }

    /**
     * Set the parameters that are in scope
     *
     * @param params The parameters that are in scope.
     */

    public void setParameters(Map<StructuredQName, XPathVariable> params) {
        declaredParams = params;
    }

   /** Get the parameters that are in scope
     *
     * @return The parameters that are in scope.
     */
    public Map<StructuredQName, XPathVariable> getParameters() {
        return declaredParams;
    }

    /**
     * When fix up was complete after reading the schema document, get the type that
     * was defined
     * @return the type that was defined
   */

    public SchemaType getSchemaType() throws MissingComponentException {
        // This throws MissingComponentException until the type reference has been resolved.
        return (SchemaType) typeReference.getTarget();
    }



    /**
     * Fix up all references to type names to resolve them
     * @return true if this type alternative can be fixed up successfully
     */
    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // A reference that cannot be resolved records fixup status 4 and makes the whole
        // alternative fail.
        SchemaType st = (SchemaType)PreparedSchema.validateReference(typeReference, compiler, false);
        if (st == null) {
            setFixupStatus(4);
            return false;

        } else if (st instanceof UserSchemaComponent) {
            // A user-defined target is fixed up now, so the alternative succeeds only if its type
            // does. Other types need no fixup.
            return ((UserSchemaComponent)st).fixup(compiler);
        } else {
            return true;
        }
    }

    /**
     * Serialize the component
     * @param out the serializer
     */

    public void serialize(SchemaModelSerializer out) throws XPathException {
        out.startElement("alternativeType");
        out.emitNamespaceContext(getNamespaceContext());
        // A missing test is written as true(), the condition of an alternative that always
        // applies.
        out.emitAttribute("test", conditionText == null ? "true()" : conditionText);
        // This throws if the type reference is unresolved, so serialize is only usable after
        // fixup.
        out.emitAttribute("type", out.getTypeLink((SchemaType)typeReference.getTarget()));
        out.emitAttribute("defaultNamespace", getDefaultElementNamespace());
        out.emitAttribute("xml:base", getBaseURI());
        out.endElement();
    }

     /**
      * Return a Function that gives access to the properties of this object from XPath
     */

    public Function getComponentAsFunction() {
        Callable c = new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                String key = arguments[0].head().getStringValue();
                if (key.equals("class")) {
                    return new StringValue("Type Alternative");
                } else if (key.equals("implementation")) {
                    return new ObjectValue<TypeAlternative>(TypeAlternative.this);
                } else if (key.equals("test")) {
                    // The record is built from the text, namespace context and base URI held at
                    // the time the key is asked for, not when the function was created.
                    return SchemaStructure.makeXPathExpressionPropertyRecord(conditionText,
                            namespaceContext, baseURI);

                } else if (key.equals("type definition")) {
                    // Asking for the type definition before the reference resolves raises
                    // MissingComponentException.
                    return getTypeReference().getTarget().getComponentAsFunction();

                } else {
                    return EmptySequence.getInstance();
                }
            }
        };
        return new CallableFunction(1, c, COMPONENT_FUNCTION_TYPE);
    }
}
