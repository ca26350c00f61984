package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.validate.ValidationContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.functions.CollectionFn;
import net.sf.saxon.lib.CollectionFinder;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.ResourceCollection;
import net.sf.saxon.lib.StandardURIResolver;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathStaticContext;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.ValidationParams;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * The Assertion class represents an assertion in a schema.
 */

public class Assertion extends SchemaStructure implements SchemaComponent, SerializableSchemaComponent {

    private XPathExpression condition;
    private XPathVariable valueVariable;
    private Map<StructuredQName, XPathVariable> declaredParams;
    private String conditionText;
    private String message;
    private XPathStaticContext staticContext;


    /**
     * Creates an empty Assertion object
     */
    public Assertion() {

    }

    /**
     * Creates an Assertion object
     *
     * @param config   the Saxon configuration
     * @param condition the condition to be tested
     * @param valueVariable the variable used to indicate the value being validated, or null if none
     * @param params the declared parameters of the assertion
     * @param text the source expression text of the assertion
     */
    public Assertion(EnterpriseConfiguration config,
                     XPathExpression condition,
                     XPathVariable valueVariable,
                     Map<StructuredQName, XPathVariable> params,
                     String text) {
        setConfiguration(config);
        this.condition = condition;
        this.valueVariable = valueVariable;
        this.declaredParams = params;
        conditionText = text;
    }

    /**
     * Get the expression used in the assertion
     * @return the boolean expression inside the assertion
     */
    public XPathExpression getCondition() {
        return condition;
    }

    /**
     * Get the variable used to refer to the value in the assertion, if any
     * @return the variable, or null if none
     */

    public XPathVariable getValueVariable() {
        return valueVariable;
    }

    /**
     * Get the source expression text of the Assertion
     * @return the expression text
     */

    public String getConditionText() {
        return conditionText;
    }

    /**
     * Set the error message associated with the assertion
     *
     * @param message the error message
     */

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Get the message, which will normally be used as the description of the fact that the
     * assertion failed
     *
     * @return the message
     */

    public String getMessage() {
        return message;
    }

    /**
     * Set the static context for the assertion
     * @param staticContext the static context for the XPath expression that implements
     * the assertion.
     */

    public void setStaticContext(XPathStaticContext staticContext) {
        this.staticContext = staticContext;
    }

    public XPathStaticContext getStaticContext() {
        return staticContext;
    }

    /**
     * Test a simple value against this assertion
     *
     *
     * @param value   the supplied value, which must be a simple value
     * @param rules the validation context, supplying machinery
     * needed to evaluate the expression
     * @return true if the value satisfies the assertion; false if it does not, or if evaluation fails
     */

    public boolean testSimple(AtomicSequence value, ConversionRules rules) {
        Configuration config;
        XPathDynamicContext context;
        if (rules instanceof ValidationContext) {
            try {
                Controller controller = ((ValidationContext) rules).getController();
                config = controller.getConfiguration();
                ValidationParams actualParams = ((ValidationContext) rules).getValidationParams();
                // A simple value has no node to act as the context item, so the expression is
                // evaluated with no focus. Only the value variable and the parameters carry data.
                context = condition.createDynamicContext(controller, null);
                setValidationParams(actualParams, context);
            } catch (XPathException err) {
                // Only the message survives this conversion. The XPathException itself is not kept
                // as the cause.
                throw new IllegalStateException(err.getMessage());
            }
        } else {
            context = condition.createDynamicContext();
            context.getXPathContextObject().getController();
            config = staticContext.getConfiguration();
        }
        // This must run after the dynamic context exists and before evaluation. Otherwise doc()
        // and collection() would use the normal resolvers.
        setDocumentsAndCollections(config, context);
        try {
            if (getValueVariable() != null) {
                // A null value is bound as the empty sequence, so the variable is never left
                // unbound when it is declared.
                context.setVariable(getValueVariable(),
                        value == null ? EmptySequence.getInstance() : value);
            }
            // Any evaluation error is reported as a warning and counts as the assertion being
            // false, so validation never sees the exception.
            return ExpressionTool.effectiveBooleanValue(condition.iterate(context));
        } catch (XPathException err) {
            context.getErrorListener().warning(err);
            return false;
        }
    }

    /**
     * Test whether a complex value satisfies this assertion.
     *
     * @param contextItem the node to be tested
     * @param value   the supplied value, which must be a simple value if the content type of the type is simple
     * @param rules the validation context
     * @return the nodes reached by applying the condition XPath expression to the input node,
     * or the input node itself if evaluation fails
     */

    public List<NodeInfo> testComplex(NodeInfo contextItem, AtomicSequence value, ValidationContext rules) {
        Configuration config;
        XPathDynamicContext context;
        try {
            Controller controller = rules.getController();
            config = controller.getConfiguration();
            ValidationParams actualParams = rules.getValidationParams();
            // Here the node under validation becomes the context item, unlike testSimple.
            context = condition.createDynamicContext(controller, contextItem);
            setValidationParams(actualParams, context);
            if (getValueVariable() != null) {
                context.setVariable(getValueVariable(),
                        value == null ? EmptySequence.getInstance() : value);
            }
        } catch (XPathException err) {
            throw new IllegalStateException(err.getMessage());
        }
        setDocumentsAndCollections(config, context);
        List<NodeInfo> result = new ArrayList<NodeInfo>();
        try {
            SequenceIterator iter = condition.iterate(context);
            NodeInfo node;
            // Every item the condition returns is cast to NodeInfo, so the expression must yield
            // only nodes.
            while ((node = (NodeInfo)iter.next()) != null) {
                result.add(node);
            }
            return result;
        } catch (XPathException err) {
            context.getErrorListener().warning(err);
            // On failure the list holds any nodes read before the error, followed by contextItem.
            // An empty list therefore never means failure.
            result.add(contextItem);
            return result;
        }
    }

    /**
     * Set the parameters of the assertion
     *
     * @param actualParams the validation parameters supplied by the user
     * @param context the dynamic evaluation context
     * @throws net.sf.saxon.trans.XPathException in the event of a failure to evaluate.
     */

    protected void setValidationParams(ValidationParams actualParams, XPathDynamicContext context) throws XPathException {
        // Every declared parameter gets a binding. A parameter absent from actualParams takes its
        // declared default, so the expression never sees an unbound parameter variable.
        for (StructuredQName p : declaredParams.keySet()) {
            XPathVariable paramVariable = declaredParams.get(p);
            Sequence paramValue = actualParams.get(p);
            if (paramValue != null) {
                context.setVariable(paramVariable, paramValue);
            } else {
                context.setVariable(paramVariable,
                        paramVariable.getDefaultValue());
            }
        }
    }

    /**
     * Set the URI resolver and default and user collections for the XPath expression
     * @param config the configuration
     * @param context the dynamic context to be initialized
     */
    public static void setDocumentsAndCollections(Configuration config, XPathDynamicContext context) {
        // Every doc() or document() call inside an assertion fails with FODC0002, whatever the
        // href.
        context.setURIResolver(new StandardURIResolver(config){
            @Override
            public Source resolve(String href, String base) throws XPathException {
                throw new XPathException("Use of doc() function within an assertion is not allowed", "FODC0002");
            }
        });
        Controller controller = context.getXPathContextObject().getController();
        // This sets the default collection on the controller itself, not on this context alone.
        // collection() with no argument then gives the empty collection.
        controller.setDefaultCollection(CollectionFn.EMPTY_COLLECTION_URI);
        context.setCollectionFinder(new CollectionFinder(){
            @Override
            public ResourceCollection findCollection(XPathContext context, String collectionURI) throws XPathException {
                // Only the empty-collection URI resolves. Any other collection URI raises an
                // error, and testSimple and testComplex turn that error into a warning and
                // failure.
                if (collectionURI.equals(CollectionFn.EMPTY_COLLECTION_URI)) {
                    return CollectionFn.EMPTY_COLLECTION;
                } else {
                    throw new XPathException("No collections are available when processing assertions");
                }
            }

        });
    }

    /**
     * Get a hash code to support equals()
     * @return the hash code
     */

    public int hashCode() {
        // The hash uses only the compiled expression, matching equals. Message, parameters and
        // static context play no part.
        return condition.getInternalExpression().hashCode();
    }

    /**
     * Test for equality to support equals()
     *
     * @param other the object to be compared
     * @return true if (and only if) the other object is an Assertion with the same
     *      XPath condition
     */

    public boolean equals(Object other) {
        // Two assertions with the same compiled condition are equal even if their messages or
        // static contexts differ.
        return other instanceof Assertion &&
                this.condition.getInternalExpression().equals(
                        ( (Assertion)other).condition.getInternalExpression());
    }

    /**
     * Emit XML representing this schema component
     * @param serializer     the SchemaModelSerializer fed with SAX-like events
     *                       to construct the XML document
     * @throws net.sf.saxon.trans.XPathException
     *          in the event of a failure
     */
    @Override
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("assertion");
        // This needs setStaticContext to have been called, since the namespace, default namespace
        // and base URI all come from the static context.
        serializer.emitNamespaceContext(staticContext.getNamespaceResolver());
        serializer.emitAttribute("test", getConditionText());
        serializer.emitAttribute("defaultNamespace", staticContext.getDefaultElementNamespace());
        serializer.emitAttribute("xml:base", staticContext.getStaticBaseURI());
        serializer.endElement();
    }

    @Override
    public Function getComponentAsFunction() {
        Callable callable = new Callable() {
            @Override
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                // Only the first item of the argument is used as the property name. Names other
                // than those listed give the empty sequence.
                String key = arguments[0].head().getStringValue();
                if (key.equals("class")) {
                    return new StringValue("Assertion");
                } else if (key.equals("implementation")) {
                    return new ObjectValue<Assertion>(Assertion.this);
                } else if (key.equals("test")) {
                    return makeXPathExpressionPropertyRecord(
                            conditionText,
                            staticContext.getNamespaceResolver(),
                            staticContext.getStaticBaseURI());
                } else {
                    return EmptySequence.getInstance();
                }
            }
        };
        // Arity 1: the function takes a single property name.
        return new CallableFunction(1, callable, SchemaComponent.COMPONENT_FUNCTION_TYPE);
    }


}
