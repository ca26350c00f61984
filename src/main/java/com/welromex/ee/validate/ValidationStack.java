package com.welromex.ee.validate;

import com.welromex.ee.schema.Assertion;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.UserComplexType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.Statistics;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.wrapper.VirtualCopy;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.Whitespace;

/**
 * ValidationStack is a ValidatingFilter that routes events through a stack holding
 * one ContentValidator for each level of open element.
 *
 */

public class ValidationStack extends ValidatingFilter {

    /**
     * One validator per open element, the innermost at the top; attribute, startContent and
     * characters events go to the top entry. Entries are pushed and popped in step with
     * locationStack.
     */
    private Stack<ContentValidator> stack = new Stack<ContentValidator>();
    // the locations of the start tags of the open elements, so that errors detected at
    // endElement can be reported against the matching start tag
    private Stack<Location> locationStack = new Stack<Location>();
    private boolean contentStarted = false;

    private Receiver outputReceiver;
    private ContentValidator initialValidator;
    private List<ValidationFailure> xsiValidationErrors;
    private int initialValidationMode;
    private SchemaType initialType;
    /**
     * Applies to the start tag that follows; nothing in this class resets it.
     */
    private boolean isNilled = false;
    private NodeName topLevelElement = null;

    // fields used in test assertions
    private AssertionTreeBuilder assertionBuilder;
    private TinyBuilder builder;
    private int builderDepth;
    private Map<SchemaComponent, Integer> statistics;

    /**
     * Create a validation stack writing to the given receiver
     */

    public ValidationStack(Receiver next, int initialValidationMode, SchemaType initialType) {
        super(next);
        // Kept separately because the underlying receiver is switched to each child validator in
        // turn and must be restored to this receiver when the outermost element ends.
        outputReceiver = next;
        this.initialValidationMode = initialValidationMode;
        this.initialType = initialType;
        PipelineConfiguration pipe = next.getPipelineConfiguration();
        setPipelineConfiguration(pipe);
        // Obtained once; it is activated only while a tree is being built for testing assertions.
        assertionBuilder = (AssertionTreeBuilder)pipe.getComponent(AssertionTreeBuilder.class.getName());

    }

    /**
     * Set the pipeline configuration: also creates a schema-aware controller if none is present,
     * and enables statistics if a recipient for them has been registered
     */

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        // A schema-aware controller is created only when the pipeline has none; an existing
        // controller is left unchanged.
        if (pipe.getController() == null) {
            Controller controller = new Controller(pipe.getConfiguration());
            controller.getExecutable().setSchemaAware(true);
            pipe.setController(controller);
        }
        // This only turns statistics on, never off; endDocument passes them to the recipient.
        if (pipe.getParseOptions().getValidationStatisticsRecipient() != null) {
            setKeepStatistics(true);
        }
    }

    /**
     * Say whether there is a specific requirement for the element name of the top-level element to be
     * checked during the validation process
     * @param name the required name, or null if there is no requirement
     */

    public void setTopLevelElement(NodeName name) {
        topLevelElement = name;
    }

    /**
     * Get the top-level element name to be checked during the validation process
     * @return the required element name, or null if there is no requirement
     */

    public NodeName getTopLevelElement() {
        return topLevelElement;
    }


    /**
     * Set the unparsed entity URI for a given entity, also notifying the constraint checker if there is one
     * @param name       the entity name
     * @param uri        the system identifier of the unparsed entity
     * @param publicId   the public identifier of the unparsed entity
     * @throws net.sf.saxon.trans.XPathException if a downstream failure occurs
     */

    @Override
    public void setUnparsedEntity(String name, String uri, String publicId) throws XPathException {
        super.setUnparsedEntity(name, uri, publicId);
        ConstraintChecker cc = getConstraintChecker();
        if (cc != null) {
            cc.setUnparsedEntity(name, uri, publicId);
        }
    }

    /**
     * Supply information as to whether the element is nilled or not
     * @param nilled true if the element is nilled
     */

    public void setIsNilled(boolean nilled) {
        this.isNilled = nilled;
    }

    /**
     * Supply information about errors found while validating the xsi:type attribute to an item
     * in this event stream
     * @param errors a list containing details of any errors found; these are reported when an element
     * starts, unless it is handled by a skip validator. If the list is empty, no action is taken.
     */

    public void setXsiValidationErrors(List errors) {
        xsiValidationErrors = errors;
    }

    /**
     * Start of an element.
     */

    @Override
    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException {
        // Saved so that errors found at the matching endElement, including assertion failures, can
        // be reported against this start tag.
        locationStack.push(location.saveLocation());
        SchemaType xsiType = getValidationContext().getXSIType();
        if (isNilled) {
            // mark the element as nilled
            properties |= 0x10;
        }

        try {
            // The fingerprint is used only to look up a global element declaration for the
            // outermost element.
            int fp = elemName.obtainFingerprint(getNamePool());
            ContentValidator newCurrent;

            // An empty stack means this is the outermost element, so its validator is chosen here
            // rather than obtained from a parent validator.
            if (stack.isEmpty()) {

                // The supplied initial validator is used only when there is no xsi:type; an
                // xsi:type takes precedence over it.
                if (initialValidator != null && xsiType == null) {
                    // use the validator supplied for the top-level element
                    newCurrent = initialValidator;
                } else {
                    if (topLevelElement != null && !topLevelElement.equals(elemName)) {
                        String required = Err.wrap(topLevelElement.getDisplayName(), Err.ELEMENT);
                        String actual = Err.wrap(elemName.getDisplayName(), Err.ELEMENT);
                        // Names can differ while their display names match, for example the same
                        // prefix bound to different namespace URIs; the message then uses Clark
                        // names, {uri}local, so the difference is visible.
                        if (required.equals(actual)) {
                            required = topLevelElement.getStructuredQName().getClarkName();
                            actual = elemName.getStructuredQName().getClarkName();
                        }
                        ValidationFailure ve = new ValidationFailure(
                                "Top-level element name is " +
                                        actual + ", required name is " + required);

                        reportValidationError(ve, false, location);
                    }
                    // The class of the current underlying receiver decides how an xsi:type is
                    // applied.
                    Receiver initialReceiver = getUnderlyingReceiver();
                    List<ValidationFailure> failures = new ArrayList<ValidationFailure>(1);
                    if (xsiType != null) {

                        // If xsi:type is present, either build a validator for that type, or switch an existing
                        // simple or complex content validator to it after checking that it is validly derived
                        // from the type currently required.

                        if (initialReceiver instanceof EmptyContentValidator || initialReceiver instanceof AnyTypeValidator
                                 || initialReceiver instanceof LaxValidator) {
                            newCurrent = ContentValidator.makeValidatorForType(
                                    null,
                                    xsiType,
                                    getPipelineConfiguration(),
                                    outputReceiver,
                                    failures);
                        } else if (initialReceiver instanceof SimpleContentValidator) {
                            SchemaType type = ((SimpleContentValidator)initialReceiver).getSchemaType();
                            try {
                                // The xsi:type must be validly derived from the type already
                                // required. The resulting XPathException is not a
                                // ValidationException, so the handler below does not catch it and
                                // it propagates even in recovery mode.
                                getConfiguration().checkTypeDerivationIsOK(xsiType, type, 0);
                            } catch (SchemaException e) {
                                throw new XPathException(e);
                            }
                            ((SimpleContentValidator)initialReceiver).setSchemaType(xsiType);
                            newCurrent = (ContentValidator) getUnderlyingReceiver();
                        } else if (initialReceiver instanceof ComplexContentValidator) {
                            SchemaType type = ((ComplexContentValidator)initialReceiver).getSchemaType();
                            try {
                                getConfiguration().checkTypeDerivationIsOK(xsiType, type, 0);
                            } catch (SchemaException e) {
                                throw new XPathException(e);
                            }
                            ((ComplexContentValidator)initialReceiver).setSchemaType((UserComplexType)xsiType);
                            newCurrent = (ContentValidator) getUnderlyingReceiver();
                        } else {
                            // build a validator from the element declaration, if any
                            ElementDecl decl = (ElementDecl)getConfiguration().getElementDeclaration(fp);
                            newCurrent = ContentValidator.makeValidator(
                                    decl,
                                    elemName.getStructuredQName(),
                                    location,
                                    getValidationContext(),
                                    xsiType,
                                    initialValidationMode,
                                    getPipelineConfiguration(),
                                    outputReceiver,
                                    failures);
                        }
                    } else if (initialReceiver instanceof ContentValidator) {
                        // the underlying receiver is already a validator
                        newCurrent = (ContentValidator) getUnderlyingReceiver();
                    } else if (initialType != null) {
                        // validate against the requested initial type
                        newCurrent = ContentValidator.makeValidatorForType(
                                null,
                                initialType,
                                getPipelineConfiguration(),
                                outputReceiver,
                                failures);
                    } else {
                        final ElementDecl decl = (ElementDecl)getConfiguration().getElementDeclaration(fp);
                        newCurrent = ContentValidator.makeValidator(
                                decl,
                                elemName.getStructuredQName(),
                                location,
                                getValidationContext(),
                                xsiType,
                                initialValidationMode,
                                getPipelineConfiguration(),
                                outputReceiver,
                                failures);
                    }
                    // Only the first failure is reported; the element is then validated laxly so
                    // processing can continue.
                    if (!failures.isEmpty()) {
                        // Recover by reporting the first error and using a lax validator
                        reportValidationError(failures.get(0), false, location);
                        newCurrent = new LaxValidator(getUnderlyingReceiver());
                    }
                    newCurrent.setValidationContext(getValidationContext());

                }

                SchemaType annotation = newCurrent.getAnnotation();
                newCurrent.setConstraintChecker(getConstraintChecker());

                if (isNilled) {
                    properties |= 0x10;
                }

                if (!(newCurrent instanceof SkipValidator)) {
                    // xsi:type errors are reported only when the element is not being skipped.
                    if (!xsiValidationErrors.isEmpty()) {
                        for (ValidationFailure err : xsiValidationErrors) {
                            reportValidationError(err, false, location);
                        }
                    }
                }

                // An ID type on the outermost element has no effect: warn about it

                SchemaType type = newCurrent.getSchemaType();
                if (newCurrent instanceof SimpleContentValidator && type.isIdType()) {
                    getPipelineConfiguration().getErrorListener().warning(new XPathException("During validation, " +
                                    "using an ID element at the outermost level has no effect"));
                }

                // Tell the constraint checker which element declaration applies to the top-level element

                ConstraintChecker cc = getConstraintChecker();
                if (cc != null) {
                    ElementDecl element = newCurrent.getElementDeclaration();
                    if (element != null) {
                        cc.setElementDeclaration(element);
                    }
                }

                // The outermost start tag is written straight to the output, annotated with the
                // type chosen by its validator rather than the incoming typeCode.
                outputReceiver.startElement(elemName, annotation, location, properties);

                // Assertions are tested as XPath against the completed element, so a copy of its
                // subtree is built. Only one builder exists at a time, rooted at the outermost
                // element whose type has assertions.
                if (type instanceof UserComplexType && ((UserComplexType)type).hasAssertions()) {
                    builder = new TinyBuilder(getPipelineConfiguration());
                    builder.setStatistics(Statistics.ASSERTION_TREE_STATISTICS);
                    builder.setLineNumbering(true);
                    builder.open();
                    builder.startElement(elemName, typeCode, location, properties);
                    // The namespaces in scope on the start tag are copied onto the root of the
                    // tree, so prefixes in the content and in the assertions resolve as they do in
                    // the source.
                    NamespaceResolver nr = getValidationContext().getStartTagBuffer();
                    Iterator<String> iter = nr.iteratePrefixes();
                    while (iter.hasNext()) {
                        String prefix = iter.next();
                        String uri = nr.getURIForPrefix(prefix, true);
                        builder.namespace(new NamespaceBinding(prefix, uri), 0);
                    }
                    builderDepth = 0;
                    assertionBuilder.activate(builder);
                }

                if (statistics != null) {
                    incrementStatistics(newCurrent.getElementDeclaration());
                    incrementStatistics(newCurrent.getSchemaType());
                }
                stack.push(newCurrent);
            } else {
                // A child start tag means the parent's attributes are complete.
                if (!contentStarted) {
                    startContent();
                }
                ContentValidator parentValidator = stack.peek();
                parentValidator.startElement(elemName, typeCode, location, properties);
                // The parent supplies the child's validator only after it has seen the child's
                // start tag.
                newCurrent = parentValidator.getChildValidator();

                newCurrent.setValidationContext(getValidationContext());
                newCurrent.setUnderlyingReceiver(outputReceiver);
                if (statistics != null) {
                    incrementStatistics(newCurrent.getElementDeclaration());
                    incrementStatistics(newCurrent.getSchemaType());
                }

                // Later events for this element go through the child validator until its
                // endElement restores the parent.
                setUnderlyingReceiver(newCurrent);
                stack.push(newCurrent);
                // Reset for the element just opened, whose attributes are still to come.
                contentStarted = false;
                if (!(newCurrent instanceof SkipValidator)) {
                    if (!xsiValidationErrors.isEmpty()) {
                        for (ValidationFailure err : xsiValidationErrors) {
                            reportValidationError(err, false, location);
                        }
                    }
                }

                // A nested element whose type has assertions shares the builder already open for
                // an enclosing element; a new builder starts only when none is open.
                if (builder == null) {
                    SchemaType type = newCurrent.getSchemaType();
                    if (type instanceof UserComplexType && ((UserComplexType)type).hasAssertions()) {
                        builder = new TinyBuilder(getPipelineConfiguration());
                        builder.setStatistics(Statistics.ASSERTION_TREE_STATISTICS);
                        builder.open();
                        builder.startElement(elemName, typeCode, location, properties);
                        NamespaceResolver nr = getValidationContext().getStartTagBuffer();
                        Iterator<String> iter = nr.iteratePrefixes();
                        while (iter.hasNext()) {
                            String prefix = iter.next();
                            String uri = nr.getURIForPrefix(prefix, true);
                            builder.namespace(new NamespaceBinding(prefix, uri), 0);
                        }
                        builderDepth = 0;
                        assertionBuilder.activate(builder);
                    }
                }
            }
            // Counts the elements open in the builder's tree, including the one that started it,
            // so it is 1 after the opening start tag.
            if (builder != null) {
                builderDepth++;
            }

        } catch (ValidationException ve) {
            // A failure already reported is not reported again; in recovery mode the exception is
            // dropped and the stream continues, otherwise it is rethrown.
            if (!ve.hasBeenReported()) {
                reportValidationError(ve.getValidationFailure(), true, location);
                ve.setHasBeenReported(true);
            }
            if (!getPipelineConfiguration().isRecoverFromValidationErrors()) {
                throw ve;
            }
        }
    }

    /**
     * Set the validator associated with a top-level element
     * @param validator a ContentValidator to be used for the top-level element of the document being
     * validated.
     */

    public void setInitialValidator(ContentValidator validator) {
        initialValidator = validator;
    }

    /**
     * Notify an attribute. Attributes are notified after the startElement event, and before any
     * children. Namespaces and attributes may be intermingled.
     */

    @Override
    public void attribute(NodeName nameCode, SimpleType typeCode, CharSequence value, Location locationId, int properties)
            throws XPathException {
        ContentValidator currentValidator = stack.peek();
        // The start tag buffer is supplied again for each attribute.
        currentValidator.setStartTagBuffer(getStartTagBuffer());
        currentValidator.attribute(nameCode, typeCode, value, locationId, properties);
        // An attribute type is counted only when the validator is an AttributeValidator and has
        // recorded a type.
        if (statistics != null && currentValidator instanceof AttributeValidator) {
            SimpleType type = ((AttributeValidator)currentValidator).getMostRecentAttributeType();
            if (type != null) {
                incrementStatistics(type);
            }
        }
    }

    /**
     * Notify the start of the content, that is, the end of all attributes
     */

    @Override
    public final void startContent() throws XPathException {
        contentStarted = true;
        ContentValidator currentValidator = stack.peek();
        currentValidator.startContent();
    }

    /**
     * Character data
     */

    @Override
    public void characters(CharSequence chars, Location locationId, int properties)
            throws XPathException {
        if (!contentStarted) {
            startContent();
        }
        ContentValidator currentValidator = stack.peek();
        currentValidator.characters(chars, locationId, properties);
    }


    /**
     * Notify the end of an element.
     */

    @Override
    public void endElement() throws XPathException {
        // Popped first so that the start tag location pairs with this end tag in every path below.
        Location location = locationStack.pop();
        // An empty element still receives startContent before its end.
        if (!contentStarted) {
            startContent();
        }
        ContentValidator currentValidator = stack.pop();
        currentValidator.endElement();
        SchemaType type;
        if (builder != null) {
            builderDepth--;
            type = currentValidator.getSchemaType();
            if (type instanceof UserComplexType && ((UserComplexType)type).hasAssertions()) {
                NodeInfo root = builder.getLastCompletedElement();
                // A nonzero depth means this element sits inside a tree still being built, so a
                // virtual copy is tested instead. At depth 0 this element is the root of the tree,
                // which is completed before testing.
                if (builderDepth != 0) {
                    root = VirtualCopy.makeVirtualCopy(root);
                } else {
                    builder.endElement();
                    root = builder.getLastCompletedElement();
                }
                testAssertions(root, (UserComplexType)type, location);
            }
            // Once the element that started the tree has ended, the tree is discarded so that a
            // later element with assertions starts a fresh one.
            if (builderDepth == 0) {
                builder.close();
                assertionBuilder.deactivate();
                builder = null;
            }
        }
        if (!stack.isEmpty()) {
            setUnderlyingReceiver(stack.peek());
        } else {
            setUnderlyingReceiver(outputReceiver);
            // Reached when the outermost element ends; endDocument calls reportIfInvalid again.
            reportIfInvalid();
        }
    }

    @Override
    public void endDocument() throws XPathException {
        // Goes straight to the next receiver, not through any validator.
        nextReceiver.endDocument();
        reportIfInvalid();
        if (statistics != null) {
            getPipelineConfiguration().getParseOptions().getValidationStatisticsRecipient().notifyValidationStatistics(statistics);
        }
    }

    /**
     * Test assertions against an element after endElement has been notified
     * @param root the element being tested. It is a virtual copy if this element is a descendant of another
     * element with assertions
     * @param type the type of this element
     * @param location the location of the endElement event
     * @throws net.sf.saxon.trans.XPathException if assertions are not satisfied
     */

    private void testAssertions(NodeInfo root, UserComplexType type, Location location) throws XPathException {
        Set<Assertion> assertions = type.getAssertions();
        AtomicSequence value = null;
        if (type.isSimpleContent()) {
            CharSequence s = root.getStringValueCS();
            SimpleType st = type.getSimpleContentType();
            // A resolver based on the element's in-scope namespaces is supplied only when the
            // content type is namespace-sensitive.
            NamespaceResolver ns = st.isNamespaceSensitive() ? new InscopeNamespaceResolver(root) : null;
            value = st.getTypedValue(s, ns, getConfiguration().getConversionRules());
        }
        for (Assertion assertion : assertions) {
            // The value is null for complex content; for simple content it is the typed value of
            // the element's string value.
            List<NodeInfo> offendingItems = assertion.testComplex(root, value, getValidationContext());
            if (!offendingItems.isEmpty()) {
                String message = "Element " + root.getDisplayName() + " does not satisfy assertion";
                if (assertion.getMessage() != null) {
                    message += ". " + assertion.getMessage();
                } else {
                    message += " " + Whitespace.collapseWhitespace(assertion.getConditionText());
                }
                final ValidationFailure error = new ValidationFailure(message);
                error.setLocator(location);
                error.setConstraintReference(1, "sec-cvc-assertion", "0");
                for (NodeInfo item : offendingItems) {
                    // An identity test: the element itself is already named in the message.
                    if (item != root) {
                        // not necessary to report the same root node again
                        error.addOffendingNode(item);
                    }
                }
                reportValidationError(error, true, location);
            }
        }
    }

    /**
     * Record one more use of a schema component in the coverage statistics
     * @param component the component whose invocation has been recorded
     */

    private void incrementStatistics(SchemaComponent component) {
        if (component == null) {
            return; // a validator with no declaration or no type
        }
        // First use stores 1; each later use adds one, so a third use gives 3.
        Integer count = statistics.get(component);
        if (count == null) {
            statistics.put(component, 1);
        } else {
            statistics.put(component, count + 1);
        }
    }

    /**
     * Say whether coverage statistics should be retained
     * @param keep true if statistics are required
     */

    public void setKeepStatistics(boolean keep) {
        // Turning statistics on replaces any existing map, discarding counts collected so far.
        if (keep) {
            statistics = new HashMap<SchemaComponent, Integer>();
        } else {
            statistics = null;
        }
    }

    /**
     * Get the coverage statistics that have been collected during the validation of this input file
     * @return the coverage statistics if available, as a map from components to the number of times each
     * component was used in the validation of instances in this input item
     */

    public Map<SchemaComponent,Integer> getCoverageStatistics() {
        return statistics;
    }
}
