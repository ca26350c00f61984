package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * This class is the base class for all components of the
 * compile-time schema structures used only during schema compilation
 * These include owners,  (facets and the model group part of a complex type,
 * together called sub-components of the element/attribute/type declarations
 * and the localised part of types defined in particles).
 * (These would not normally be considered "components"
 * of the schema since they are always recursively owned by components, rather
 * than being reusable in their own right.)
 */

public abstract class SchemaStructure implements Location {

    private String schemaDocumentURI;
    private int fixupStatus = 0;
    private int validationStatus = 0;
    private String systemId;
    /**
     * This stays -1 until setLocator or setLineNumber runs.
     */
    private int lineNumber = -1;

    /**
     * Get the URI identifying the entity (resource) from which
     * this structure was loaded, if known.
     *
     * @return the system ID of the resource
     */

    public String getSystemId() {
        return systemId;
    }

    /**
     * Get the public identifier of the entity (resource) from which
     * this structure was loaded, if known.
     *
     * @return the public ID of the resource
     */

    public String getPublicId() {
        // No public identifier is ever recorded.
        return null;
    }

    /**
     * Get the line number of the schema component within the XML/XSD file from which it
     * was constructed
     *
     * @return the line number, or -1 if unknown
     */

    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * Get the column number of the schema component within the XML/XSD file from which it
     * was constructed
     *
     * @return the column number, or -1 if unknown
     */

    public int getColumnNumber() {
        return -1;
    }

    /**
     * Create a Location object based on the information in this schema component
     *
     * @return a Location object containing the same information
     */

    public Location saveLocation() {
        // This returns the structure itself, not a snapshot, so later calls to setLocator,
        // setSystemId or setLineNumber also change any location saved earlier.
        return this;
    }

    public void setLocator(SourceLocator loc) {
        // A null locator changes nothing, so earlier system ID, line and generated ID values
        // survive.
        if (loc != null) {
            systemId = loc.getSystemId();
            lineNumber = loc.getLineNumber();
            if (loc instanceof NodeInfo) {
                // The node path is kept only when the locator is a tree node. It is the fallback
                // key that hasSameLocation uses when line numbers are unknown. Other locators
                // leave any earlier generated ID in place.
                generatedId = Navigator.getPath((NodeInfo) loc);
            } 
        }
    }

    private String generatedId;

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public void setGeneratedId(String id) {
        generatedId = id;
    }

    public String getGeneratedId() {
        return generatedId;
    }

    /**
     * Identify the schema document from which this component
     * was generated (if known), for use (optionally) at validate time.
     * @param uri The URI of the schema document, or null if this information
     * is not available.
     */

    public void setSchemaDocumentURI(String uri) {
        schemaDocumentURI = uri;
    }

    /**
     * Get the schema document from which this component
     * was generated (if known), for use (optionally) at validate time.
     * @return The URI of the schema document, or null if this information
     * is not available.
     */

    public String getSchemaDocumentURI() {
        return schemaDocumentURI;
    }

    /**
     * Get the validation status. The states are defined
     * as integer constants in class SchemaComponent
     */

    public int getValidationStatus() {
        return validationStatus;
    }

    /**
     * Set the validation status. The states are defined
     * as integer constants in class SchemaComponent
     *
     * @param validationStatus the new validation status
     */

    public void setValidationStatus(int validationStatus) {
        this.validationStatus = validationStatus;
    }

    /**
     * Get the fixup status. The states are defined
     * as integer constants in class SchemaComponent
     */

    public int getFixupStatus() {
        return fixupStatus;
    }

    /**
     * Set the fixup status. The states are defined
     * as integer constants in class SchemaComponent
     *
     * @param status the new fixup status
     */

    public void setFixupStatus(int status) {
        fixupStatus = status;
    }


    /**
     * Associate the EnterpriseConfiguration with this component
     */

    public void setConfiguration(EnterpriseConfiguration config) {
        this.config = config;
    }

    /**
     * Get the EnterpriseConfiguration with which this component is associated
     */

    public EnterpriseConfiguration getConfiguration() {
        return config;
    }

    /**
     * For subclasses that can reference a named type or named group, provide a
     * method to set the redefinition level.
     */

    public void setRedefinitionLevel(int level) {
        redefinitionLevel = level;
    }

    /**
     * For subclasses that can reference a named type or named group, provide a
     * method to get the redefinition level set previously from setRedefinitionLevel().
     *
     * @return redefinitionLevel The redefinition level, default = 0
     */

    public int getRedefinitionLevel() {
        return redefinitionLevel;
    }

    /**
     * Sanity-check routine which looks for cycles within the schema data structures
     * @param inProgress identifies components in the process of completing construction
     * @param compiler the schema compiler
     */

    public void lookForCycles(Stack inProgress, SchemaCompiler compiler) throws SchemaException, MissingComponentException {
    }

    /**
     * Fix up all references in this component to element names, type names, etc.
     * @return true if the references can be successfully resolved
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // By default there is nothing to resolve, so fixup succeeds. Subclasses that hold
        // references override this.
        return true;
    }

    public void elaborate(SchemaCompiler compiler) throws SchemaException {

    }

    /**
     * Make an XPath expression property record that represents a condition, given the
     * condition as string, the in-scope namespaces for the prefixes, and the base URI
     * @param conditionText the condition
     * @param nsResolver the context for resolving namespace prefixes
     * @param baseURI the base URI of the expression
     */

    static protected Function makeXPathExpressionPropertyRecord(final String conditionText, final NamespaceResolver nsResolver, final String baseURI) {
        // The record reads conditionText, nsResolver and baseURI each time it is called. It takes
        // one argument, a property name matched exactly; any other name yields the empty sequence.
        Callable c = new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                String key = arguments[0].head().getStringValue();
                if (key.equals("namespace bindings")) {
                    List<Function> bindings = new ArrayList<Function>();
                    // This builds one binding function per prefix, in the order the resolver
                    // yields them. Each binding answers "prefix" and "namespace" and nothing else.
                    Iterator<String> prefixes = nsResolver.iteratePrefixes();
                    while (prefixes.hasNext()) {
                        final String prefix = prefixes.next();
                        bindings.add(new CallableFunction(1, new Callable() {
                            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                                String key = arguments[0].head().getStringValue();
                                if(key.equals("prefix")) {
                                    return new StringValue(prefix);
                                }
                                else if (key.equals("namespace")) {
                                    // The namespace is looked up when the binding is queried, not
                                    // when the list is built.
                                    String ns = nsResolver.getURIForPrefix(prefix, false);
                                    return new AnyURIValue(ns);
                                }
                                else {
                                    return EmptySequence.getInstance();
                                }
                            }
                        }, SchemaComponent.COMPONENT_FUNCTION_TYPE));
                    }
                    return SequenceExtent.makeSequenceExtent(bindings);
                } else if (key.equals("default namespace")) {
                    // Passing true lets the empty prefix resolve to the default namespace, unlike
                    // the per-prefix lookup above, which passes false.
                    return new AnyURIValue(nsResolver.getURIForPrefix("", true));
                } else if (key.equals("base URI")) {
                    return new  AnyURIValue(baseURI);
                } else if (key.equals("expression")) {
                    return new StringValue(conditionText);
                } else {
                    return EmptySequence.getInstance();
                }
            }
        };
        return new CallableFunction(1, c, SchemaComponent.COMPONENT_FUNCTION_TYPE);

    }

    private EnterpriseConfiguration config;
    private int redefinitionLevel = 0;

    public boolean hasSameLocation(SchemaStructure other) {
        if (!UserDefinedType.isSameURI(getSystemId(), other.getSystemId())) {
            return false;
        }
        // Line numbers are compared only when both are non-negative; a structure whose line was
        // never set has -1, and does not take this branch. The column test
        // only matters in a subclass that overrides getColumnNumber, since this class always
        // reports -1.
        if (getLineNumber() >= 0 && other.getLineNumber() >= 0) {
            return getLineNumber() == other.getLineNumber() && getColumnNumber() == other.getColumnNumber();
        } else {
            // With no usable line numbers on either side, only matching non-null generated IDs
            // count as the same place, so two structures that both lack an ID never compare equal.
            return generatedId != null && other.generatedId != null && generatedId.equals(other.generatedId);
        }

    }
}
