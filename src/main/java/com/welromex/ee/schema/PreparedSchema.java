/*
 * Keeps the global components in one map per symbol space, keyed by name. It also provides
 * validateReference, the shared step that resolves a reference and reports a failure.
 * getComponentAsFunction exposes the schema as a function item whose properties yield sequences of
 * component function items.
 */
package com.welromex.ee.schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * The compiled global components of a schema: element and attribute declarations and named types, by name.
 */
public class PreparedSchema {

    /**
     * Adding a component whose name is already present replaces the earlier one.
     */
    private final Map<StructuredQName, ElementDecl> elementDecls = new HashMap<>();
    private final Map<StructuredQName, AttributeDecl> attributeDecls = new HashMap<>();
    private final Map<StructuredQName, SchemaType> types = new HashMap<>();

    public void addElementDecl(ElementDecl decl) {
        elementDecls.put(decl.getComponentName(), decl);
    }

    public void addAttributeDecl(AttributeDecl decl) {
        attributeDecls.put(decl.getComponentName(), decl);
    }

    public void addType(UserDefinedType type) {
        types.put(type.getComponentName(), type);
    }

    public ElementDecl getElementDecl(StructuredQName name) {
        return elementDecls.get(name);
    }

    public AttributeDecl getAttributeDecl(StructuredQName name) {
        return attributeDecls.get(name);
    }

    public SchemaType getType(StructuredQName name) {
        return types.get(name);
    }

    /**
     * The schema as a function item. Given a property name it answers "class" with "Schema", and
     * "element declarations", "attribute declarations" and "type definitions" with the global
     * components, each as a function item.
     */
    public Function getComponentAsFunction() {
        return new CallableFunction(1, (context, args) -> {
            String property = args[0].head().getStringValue();
            // Any property outside the three lists leaves components null, and the next branch
            // handles it.
            Collection<? extends SchemaComponent> components = property.equals("element declarations") ? elementDecls.values()
                    : property.equals("attribute declarations") ? attributeDecls.values()
                    : property.equals("type definitions") ? types.values() : null;
            if (components == null) {
                return property.equals("class") ? new StringValue("Schema") : EmptySequence.getInstance();
            }
            List<Function> functions = new ArrayList<>();
            for (SchemaComponent c : components) {
                functions.add(c.getComponentAsFunction());
            }
            // The order of the function items follows the map's iteration order, which is not the
            // order in which components were added.
            return new SequenceExtent(functions);
        }, SchemaComponent.COMPONENT_FUNCTION_TYPE);
    }

    /**
     * Resolve a reference, reporting it to the compiler if it cannot be resolved
     *
     * @param reference the reference
     * @param compiler the schema compiler
     * @param quiet true if an unresolved reference is not to be reported
     * @return the component referred to, or null if there is none
     */
    public static SchemaComponent validateReference(ComponentReference reference, SchemaCompiler compiler, boolean quiet)
            throws SchemaException {
        // Resolution is attempted on every call, so a reference whose target was added since the
        // last attempt can now resolve.
        reference.tryToResolve(compiler);
        if (reference.isResolved()) {
            return reference.getTarget();
        }
        if (!quiet) {
            // When not quiet, the reference itself is passed as the component in error, so it must
            // be a SchemaStructure.
            compiler.error(new MissingComponentExceptionImpl(reference).getMessage(), (SchemaStructure) reference);
        }
        return null;
    }
}
