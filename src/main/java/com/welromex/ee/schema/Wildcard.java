/*
 * Represents an xs:any or xs:anyAttribute wildcard by a namespace set, a negation flag and the
 * processContents mode. matches checks only the namespace of a name against that set. validate
 * checks that the mode is one of the three allowed words and reports to the compiler otherwise.
 * getComponentAsFunction exposes a few properties through a one-argument function keyed by
 * property name.
 */
package com.welromex.ee.schema;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * A wildcard (xs:any or xs:anyAttribute): a constraint on namespaces, and how matching items are validated.
 */
public class Wildcard extends SchemaStructure implements Term, SchemaComponent {

    /**
     * Defaults to strict. setProcessContents accepts any string, and validate checks it later.
     */
    private String processContents = "strict";
    /**
     * The defaults, negated true with an empty set, let every namespace match, which is the ##any
     * constraint.
     */
    private boolean negated = true;
    private final Set<String> namespaces = new HashSet<>();

    /**
     * Set the namespace constraint. ##any is (true, none), ##other is (true, the target namespace and ""),
     * and a list is (false, the namespaces), with "" for no namespace.
     *
     * @param negated true if the namespaces listed are the ones not allowed
     */
    public void setNamespaceConstraint(boolean negated, Collection<String> namespaces) {
        this.negated = negated;
        // The old set is cleared first, so each call replaces the constraint rather than adding to
        // it.
        this.namespaces.clear();
        this.namespaces.addAll(namespaces);
    }

    /**
     * Get "strict", "lax" or "skip"
     */
    public String getProcessContents() {
        return processContents;
    }

    public void setProcessContents(String processContents) {
        this.processContents = processContents;
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // The check is case-sensitive, so "Strict" is reported as an error and validate returns
        // false.
        if (!Set.of("strict", "lax", "skip").contains(processContents)) {
            compiler.error("processContents must be strict, lax or skip, not " + processContents, this);
            return false;
        }
        return true;
    }

    /**
     * Ask whether a union or intersection with other wildcards has given a constraint that XSD 1.0
     * cannot express; none is formed here
     */
    public boolean isInexpressible() {
        return false;
    }

    /**
     * Ask whether a name is allowed by the namespace constraint
     *
     * @param name the name of the element or attribute
     * @param isElement true for an element, false for an attribute
     * @param config the configuration
     * @param siblings the names of the sibling particles; the XSD 1.1 constraints that use these last
     *                 three arguments are not held here
     */
    public boolean matches(NodeName name, boolean isElement, Configuration config, Set<StructuredQName> siblings) {
        // A name matches when its presence in the set differs from the negation flag. Take ##other
        // in target namespace urn:t, which is the set {urn:t, ""} with negated true. A name in
        // urn:x is absent, true != false, so it matches, while an unqualified name is present and
        // does not match.
        return negated != namespaces.contains(name.getURI());
    }

    public String reasonForNonMatch(NodeName name, boolean isElement, Configuration config, Set<StructuredQName> siblings) {
        return "The wildcard does not allow " + (name.getURI().isEmpty() ? "no namespace" : "namespace " + name.getURI());
    }

    public Function getComponentAsFunction() {
        return new CallableFunction(1, (context, args) -> {
            // The argument's string value selects the property, and any name not listed yields the
            // empty sequence.
            switch (args[0].head().getStringValue()) {
                case "class":
                    return new StringValue("Wildcard");
                case "implementation":
                    return new ObjectValue<>(this);
                case "process contents":
                    return new StringValue(processContents);
                default:
                    return EmptySequence.getInstance();
            }
        }, COMPONENT_FUNCTION_TYPE);
    }
}
