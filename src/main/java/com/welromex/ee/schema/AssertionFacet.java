/*
 * Adapts a schema Assertion to the facet interface so that a simple type's xs:assert restriction
 * can be tested, serialized and exposed as a function item. Value tests pass to
 * Assertion.testSimple and need conversion rules, so the one-argument overloads throw instead.
 * Serialization nests the assertion's own element inside an assert element. The function item
 * answers property lookups by key and hands back the nested assertion's lookup function for the
 * value key.
 */
package com.welromex.ee.schema;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * Class AssertionFacet. This represents the XSD 1.1 xs:assert facet.
 *
 */
public class AssertionFacet extends Facet {

    /**
     * The wrapped assertion, used by every method except getName, checkFacetRestriction and the
     * one-argument test overloads.
     */
    Assertion assertion;

    public AssertionFacet(Assertion assertion) {
        this.assertion = assertion;
    }

    @Override
    public String getName() {
        return "assertion";
    }

    @Override
    public String getValue() {
        // Reports the source expression text as the facet value, not an evaluated result.
        return assertion.getConditionText();
    }

    public void checkFacetRestriction(UserSimpleType baseType,
                                      SimpleType base, SchemaCompiler compiler) throws SchemaException {
        // no action
    }

    /**
     * Not supported: testing an assertion requires a validation context.
     * @param value the atomic value to be tested
     * @return never returns normally
     * @throws UnsupportedOperationException always
     */
    @Override
    public boolean testAtomicValue(AtomicValue value) {
        throw new UnsupportedOperationException("Validation context required");
    }

    /**
     * When the rules are a ValidationContext, its controller and user parameters drive evaluation;
     * any other rules object makes the assertion build its own dynamic context. A failed
     * evaluation yields false rather than an exception.
     */
    public boolean testAtomicValue(AtomicValue value,
                                   ConversionRules validationContext) {
        return assertion.testSimple(value, validationContext);
    }

    @Override
    public boolean testListValue(AtomicSequence value) {
        throw new UnsupportedOperationException("Validation context required");
    }

    /**
     * The list is bound whole as one atomic sequence, so the assertion sees every item in a single
     * evaluation rather than one call per item.
     */
    public boolean testListValue(AtomicSequence value,
                                 ConversionRules rules) {
        return assertion.testSimple(value, rules);
    }

    /**
     * Add attributes needed to describe the subclass facet
     * @param serializer     the SchemaModelSerializer fed with SAX-like events
     *                       to construct the XML document
     * @throws net.sf.saxon.trans.XPathException for example if the XML serialization fails
     */

    public void serializeFacet(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("assert");
        // A facet that is not fixed writes no fixed attribute at all.
        if (isFixed()) {
            serializer.emitAttribute("fixed", "true");
        }
        // Writes a child assertion element carrying the test text, namespace context, default
        // namespace and base URI.
        assertion.serialize(serializer);
        serializer.endElement();
    }

    public Function getFacetAsFunctionItem() {
        Callable callable = new Callable() {
            @Override
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                // Only the first item of the single argument is read as the key; any unrecognised
                // key gives the empty sequence.
                String key = arguments[0].head().getStringValue();
                if (key.equals("class")) {
                    return new StringValue(getName());
                } else if (key.equals("implementation")) {
                    return new ObjectValue<AssertionFacet>(AssertionFacet.this);
                } else if (key.equals("value")) {
                    // Hands back the assertion's own lookup function, so its test expression is
                    // reached through a second lookup.
                    return assertion.getComponentAsFunction();
                } else {
                    return EmptySequence.getInstance();
                }
            }
        };
        return new CallableFunction(1, callable, SchemaComponent.COMPONENT_FUNCTION_TYPE);
    }
}
