/*
 * Validates a document, element or attribute node against the loaded schema and reports the
 * outcome as a map. Options from the second argument set the top-level type, strict or lax mode,
 * default expansion and whether a validated copy is built. Entries of the third argument become
 * validation parameters. Documents and elements are copied through a validator whose invalidity
 * handler appends every failure to one shared list, while attributes are checked directly against
 * a simple type or a global declaration. The collected failures are then turned into a map with
 * the keys valid, node and errors.
 */
package com.welromex.ee.extfn;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.CopyInformee;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.DummyNamespaceResolver;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.Invalidity;
import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.AbsolutePath;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.type.ValidationParams;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * This class implements the saxon:validate function
 */

public class ValidateFn extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // Filled by the invalidity handler and by the attribute branch. Validation continues after
        // errors, so it can hold many failures, and whether it is empty alone decides the valid
        // entry.
        final List<Invalidity> errorList = new ArrayList<>(5);
        // Becomes true only when the options map sets buildTree to true explicitly; with the
        // default, a tree is built but left out of the result when validation fails.
        boolean returnTreeOnFailure = false;
        NodeInfo resultNode = null;
        Configuration config = context.getConfiguration();

        NodeInfo input = (NodeInfo)arguments[0].head();
        // An empty first argument gives an empty result, not a map.
        if (input == null) {
            return EmptySequence.getInstance();
        }

        // Defaults used when no options map is given: strict mode, no required top-level type,
        // attribute defaults expanded and a validated copy built.
        SchemaType schemaType = null;
        int validation = Validation.STRICT;
        boolean expand = true;
        boolean buildTree = true;

        if (arguments.length >= 2) {
            MapItem options = (MapItem)arguments[1].head();

            // A missing buildTree entry, or one holding the empty sequence, leaves both defaults
            // unchanged; any other non-boolean value is an error.
            Sequence val = options.get(new StringValue("buildTree"));
            if (val != null && val.head() != null) {
                if (val instanceof BooleanValue) {
                    buildTree = ((BooleanValue)val).getBooleanValue();
                    returnTreeOnFailure = buildTree;
                } else {
                    throw new XPathException("buildTree must be true() or false() or ()");
                }
            }

            // The QName must name a type known to the configuration, otherwise the call fails with
            // XPTY0004 before any validation starts.
            val = options.get(new StringValue("type"));
            if (val != null) {
                if (val instanceof QNameValue) {
                    schemaType = config.getSchemaType(((QNameValue) val).getStructuredQName());
                    if (schemaType == null) {
                        throw new XPathException("Unknown type " + val.toString(), "XPTY0004");
                    }
                } else {
                    throw new XPathException(
                            "'type' option in second argument of saxon:validate() must be a QName", "XPTY0004");
                }
            }

            val = options.get(new StringValue("processContents"));
            if (val != null) {
                if (val instanceof StringValue) {
                    String s = ((StringValue) val).getStringValue();
                    // strict matches the default mode, so nothing needs changing in this branch.
                    if (s.equals("strict")) {
                    } else if (s.equals("lax")) {
                        validation = Validation.LAX;
                    } else {
                        throw new XPathException("processContents must be 'strict' or 'lax'");
                    }
                } else {
                    throw new XPathException(
                            "'processContents' option in second argument of saxon:validate() must be a string", "XPTY0004");
                }

            }

            val = options.get(new StringValue("expandDefaults"));
            if (val != null) {
                if (val instanceof BooleanValue) {
                    expand = ((BooleanValue) val).getBooleanValue();
                } else {
                    throw new XPathException("expandDefaults must be true() or false()");
                }
            }
        }

        ValidationParams params;
        // Each key becomes a QName: a QName key is kept as it is, a string key becomes a name in
        // no namespace, and any other key type is an error.
        if (arguments.length >= 3) {
            MapItem rawParams = (MapItem) arguments[2].head();
            params = new ValidationParams();
            for (KeyValuePair pair : rawParams) {
                final AtomicValue key = pair.key;
                QNameValue qKey;
                if (key instanceof QNameValue) {
                    qKey = (QNameValue) key;
                } else if (key instanceof StringValue) {
                    qKey = new QNameValue("", "", key.getStringValue());
                } else {
                    throw new XPathException("key value in third argument to saxon:validate must be a string or QName");
                }
                params.put(qKey.getStructuredQName(), pair.value);
            }
        } else {
            params = new ValidationParams();
        }


        ParseOptions options = new ParseOptions();
        options.setValidationParams(params);
        options.setSchemaValidationMode(validation);
        options.setTopLevelType(schemaType);
        options.setExpandAttributeDefaults(expand);
        // Continuing after errors lets one call gather every invalidity into errorList instead of
        // stopping at the first.
        options.setContinueAfterValidationErrors(true);

        // Holds at most one node, the element most recently reported by the copy informee; a list
        // is used because the anonymous classes below can only capture effectively final locals.
        final List<NodeInfo> currentErrorNode = new ArrayList<>(1);

        PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
        pipe.setParseOptions(options);
        // This allows us to associate validation errors with a specific node
        pipe.setComponent(CopyInformee.class.getName(), new CopyInformee<Object>() {
            public Object notifyElementNode(NodeInfo element) {
                currentErrorNode.clear();
                currentErrorNode.add(element);
                return null;
            }
        });

        options.setInvalidityHandler(new InvalidityHandler() {
            public void startReporting(String systemId) throws XPathException {}

            public void reportInvalidity(Invalidity failure) {
                // Until an element has been copied the list is empty, and the failure is stored
                // without a node, path or locator added here.
                if (!currentErrorNode.isEmpty()) {
                    ((ValidationFailure)failure).setSourceLocator((SourceLocator) currentErrorNode.get(0));
                    ((ValidationFailure)failure).setPath(
                            AbsolutePath.pathToNode(currentErrorNode.get(0)));
                    ((ValidationFailure)failure).setInvalidNode(currentErrorNode.get(0));
                }
                errorList.add(failure);
            }

            // The handler's own result is not used; the map is built from errorList afterwards.
            public Sequence endReporting() {
                return null;
            }
        });

        // Other node kinds, such as text or comment nodes, are rejected with XPTY0004 before any
        // pipeline is set up.
        final int kind = input.getNodeKind();
        switch (kind) {
            case Type.DOCUMENT:
                break;
            case Type.ELEMENT:
                break;
            case Type.ATTRIBUTE:
                break;
            default:
                throw new XPathException("Input to saxon:validate must be a document, element, or attribute node", "XPTY0004");
        }
        Receiver validator;
        switch (kind) {
            case Type.DOCUMENT: {
                SequenceReceiver out;
                // A SequenceOutputter keeps the validated document so it can be returned; a Sink
                // discards the events when only the verdict is needed.
                if (buildTree) {
                    out = new SequenceOutputter(pipe);
                } else {
                    out = new Sink(pipe);
                }
                validator = config.getDocumentValidator(out, input.getBaseURI(), options, null);
                validator.setPipelineConfiguration(out.getPipelineConfiguration());
                validator.setSystemId(input.getBaseURI());
                // Copying the input into the validator drives validation; the annotated events go
                // on to out, whose first item is the new document.
                input.copy(validator, CopyOptions.ALL_NAMESPACES, ExplicitLocation.UNKNOWN_LOCATION);
                resultNode = buildTree ? (NodeInfo)((SequenceOutputter) out).getFirstItem() : null;
                break;
            }
            case Type.ELEMENT: {
                SequenceReceiver out;
                if (buildTree) {
                    out = new SequenceOutputter(pipe);
                } else {
                    out = new Sink(pipe);
                }
                // The input's own name is set as the top-level element, so the validator knows
                // which element declaration to begin with.
                options.setTopLevelElement(NameOfNode.makeName(input).getStructuredQName());
                validator = config.getElementValidator(out, options, ExplicitLocation.UNKNOWN_LOCATION);
                validator.setPipelineConfiguration(out.getPipelineConfiguration());
                validator.setSystemId(input.getBaseURI());
                input.copy(validator, CopyOptions.ALL_NAMESPACES, ExplicitLocation.UNKNOWN_LOCATION);
                // With buildTree false the output is a Sink, so resultNode stays null.
                resultNode = buildTree ? (NodeInfo)((SequenceOutputter) out).getFirstItem() : null;
                break;
            }
            case Type.ATTRIBUTE:

                // Stays untypedAtomic unless a simple type is given or found, and becomes the
                // annotation of the built attribute.
                SimpleType simpleType = BuiltInAtomicType.UNTYPED_ATOMIC;
                // An explicit simple type is checked directly against the string value, while a
                // complex type given in the options falls through to the declaration lookup below.
                // simpleType is assigned before the check, so even an invalid copy carries the
                // requested type.
                if (schemaType != null && schemaType instanceof SimpleType) {
                    simpleType = (SimpleType)schemaType;

                    ValidationFailure err = simpleType.validateContent(input.getStringValue(),
                                                                       DummyNamespaceResolver.getInstance(),
                                                                       context.getConfiguration().getConversionRules());
                    if (err != null) {
                        // Built directly with code XTTE1540 and the attribute's path, because this
                        // check runs outside any validator pipeline.
                        ValidationFailure ve = new ValidationFailure(
                                          "Attribute value " + Err.wrap(input.getStringValue(), Err.VALUE) +
                                          " does not match the required type " + schemaType.getDescription() +
                                          ". " + err.getMessage());
                        ve.setErrorCode("XTTE1540");
                        ve.setSchemaType(schemaType);
                        ve.setPath(AbsolutePath.pathToNode(input));
                        errorList.add(ve);
                    }
                } else if (validation == Validation.STRICT || validation == Validation.LAX) {
                    try {
                        // Looks up the attribute's declaration by its name in the current mode. On
                        // success the returned type annotates the copy; on failure simpleType
                        // stays untypedAtomic.
                        simpleType = config.validateAttribute(
                                NameOfNode.makeName(input).getStructuredQName(),
                                input.getStringValue(),
                                validation);

                    } catch (ValidationException e) {
                        ValidationFailure vf = e.getValidationFailure();
                        vf.setInvalidNode(input);
                        errorList.add(vf);
                    }
                } else {
                    resultNode = input;
                    break;
                }

                // The copy is a parentless Orphan attribute carrying the input's name, its string
                // value and the chosen annotation.
                if (buildTree) {
                    Orphan result = new Orphan(config);
                    result.setNodeKind(Type.ATTRIBUTE);
                    result.setNodeName(NameOfNode.makeName(input));
                    result.setStringValue(input.getStringValue());
                    result.setTypeAnnotation(simpleType);
                    resultNode = result;
                } else {
                    resultNode = null;
                    break;
                }
                break;
            default:
                throw new AssertionError("Cannot happen");
        }

        // For example, an invalid element validated with the options map {'buildTree': true()}
        // gives valid false, node set to the validated copy, and errors; with an empty options
        // map, node is absent.
        HashTrieMap result = new HashTrieMap();
        if (errorList.isEmpty()) {
            if (buildTree) {
                result.initialPut(new StringValue("node"), resultNode);
            }
            result.initialPut(new StringValue("valid"), BooleanValue.TRUE);
            return result;
        } else {
            result.initialPut(new StringValue("valid"), BooleanValue.FALSE);
            if (returnTreeOnFailure) {
                result.initialPut(new StringValue("node"), resultNode);
            }
            List<HashTrieMap> errors = new ArrayList<>(errorList.size());
            // Each failure becomes a map in which message is always present. The keys code,
            // specPart, constraint, clause, line, column, systemId, publicId, node and path appear
            // only when set, and -1 counts as an unset number.
            for (Invalidity invalidity : errorList) {
                ValidationFailure v = (ValidationFailure)invalidity;
                HashTrieMap errorMap = new HashTrieMap();
                if (v.getErrorCodeQName() != null) {
                    errorMap.initialPut(new StringValue("code"), new QNameValue(v.getErrorCodeQName(), BuiltInAtomicType.QNAME));
                }
                errorMap.initialPut(new StringValue("message"), new StringValue(v.getMessage()));
                if (v.getSchemaPart() != -1) {
                    errorMap.initialPut(new StringValue("specPart"), new Int64Value(v.getSchemaPart()));
                }
                if (v.getConstraintName() != null) {
                    errorMap.initialPut(new StringValue("constraint"), new StringValue(v.getConstraintName()));
                }
                if (v.getConstraintClauseNumber() != null) {
                    errorMap.initialPut(new StringValue("clause"), new StringValue(v.getConstraintClauseNumber()));
                }
                if (v.getLineNumber() != -1) {
                    errorMap.initialPut(new StringValue("line"), new Int64Value(v.getLineNumber()));
                }
                if (v.getColumnNumber() != -1) {
                    errorMap.initialPut(new StringValue("column"), new Int64Value(v.getColumnNumber()));
                }
                if (v.getSystemId() != null) {
                    errorMap.initialPut(new StringValue("systemId"), new StringValue(v.getSystemId()));
                }
                if (v.getPublicId() != null) {
                    errorMap.initialPut(new StringValue("publicId"), new StringValue(v.getPublicId()));
                }
                if (v.getInvalidNode() != null) {
                    errorMap.initialPut(new StringValue("node"), v.getInvalidNode());
                }
                if (v.getPath() != null) {
                    errorMap.initialPut(new StringValue("path"), new StringValue(v.getPath().getPathUsingUris()));
                }
                errors.add(errorMap);
            }
            // errors holds one map per failure, in the order the failures were added to the list.
            result.initialPut(new StringValue("errors"), SequenceExtent.makeSequenceExtent(errors));
            return result;
        }


    }
}
