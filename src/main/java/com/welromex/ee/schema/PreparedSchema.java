package com.welromex.ee.schema;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * The compiled global components of a schema: element and attribute declarations and named types, by name.
 */
public class PreparedSchema {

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
     * Resolve a reference, reporting it to the compiler if it cannot be resolved
     *
     * @param reference the reference
     * @param compiler the schema compiler
     * @param quiet true if an unresolved reference is not to be reported
     * @return the component referred to, or null if there is none
     */
    public static SchemaComponent validateReference(ComponentReference reference, SchemaCompiler compiler, boolean quiet)
            throws SchemaException {
        reference.tryToResolve(compiler);
        if (reference.isResolved()) {
            return reference.getTarget();
        }
        if (!quiet) {
            compiler.error(new MissingComponentExceptionImpl(reference).getMessage(), (SchemaStructure) reference);
        }
        return null;
    }
}
