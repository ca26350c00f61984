/*
 * Runs one job named by the first argument and prints what it produces to standard output. Each
 * job builds by hand the engine objects that a compiler or host would otherwise supply:
 * configurations, contexts, expressions, schema components and receivers. It then runs them over
 * input read with the JDK's DOM or SAX parsers, or over a file's lines. Shared helpers turn files
 * into DOM documents, tiny trees or lists of items, and print DOM documents as indented XML. Jobs
 * share no state: each makes its own Configuration. An XPathException from any job ends the run
 * with status 1, and an unknown or missing job name prints the usage and ends it with status 2.
 */
package com.welromex.example;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.ProfessionalConfiguration;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.domino.DominoTreeModel;
import com.welromex.ee.extfn.VendorFunctionSetEE;
import com.welromex.ee.extfn.js.IXSLFunctionSet;
import com.welromex.ee.optim.IndexedFilterExpression;
import com.welromex.ee.optim.IndexedLookupExpression;
import com.welromex.ee.optim.MultithreadedForEach;
import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.AttributeGroupDecl;
import com.welromex.ee.schema.AttributeUse;
import com.welromex.ee.schema.AttributeWildcard;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.ElementParticle;
import com.welromex.ee.schema.FractionDigitsFacet;
import com.welromex.ee.schema.ModelGroup;
import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.TotalDigitsFacet;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserAtomicType;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.UserDefinedType;
import com.welromex.ee.schema.Wildcard;
import com.welromex.ee.stream.adjunct.StreamingAdjunct;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.watch.AccumulatorWatch;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ExpressionPresenterToJson;
import com.welromex.ee.trans.ModeEE;
import com.welromex.ee.trans.PackageLoaderEE;
import com.welromex.ee.trans.TemplateRuleEE;
import com.welromex.ee.validate.InvalidityReportGeneratorEE;
import com.welromex.ee.validate.StartTagBufferEE;
import com.welromex.ee.validate.StatisticsReporter;
import com.welromex.ee.validate.ValidationContext;
import com.welromex.ee.validate.ValidationStack;
import com.welromex.ptree.PTreeEmitter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.dom.DOMSender;
import net.sf.saxon.dom.DOMWriter;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.accum.AccumulatorRule;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceBindingSet;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.BasePatternWithPredicate;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.serialize.JSONWriter;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Does the host engine's part for each job: reads the input files, builds what the engine's
 * compiler would have built, calls the project's code and prints the outcome.
 */
public class Main {

    /**
     * Printed on standard error only when the job name is missing or unknown. It is followed by
     * exit status 2.
     */
    private static final String USAGE = String.join("\n",
            "usage: JOB ARGS",
            "  domino FILE.xml       wrap FILE as a Domino tree (a licensed feature)",
            "  send FILE.xml         send FILE's DOM to a receiver, printing each event",
            "  ptree FILE.xml OUT    write FILE as a PTree to OUT, printing the byte count",
            "  json FILE.xml         print FILE's elements and attributes as JSON",
            "  index FILE KEY...     print FILE's lines selected by $lines[. = (KEY...)] through an index",
            "  foreach FILE THREADS  run a multithreaded for-each over FILE's lines, printing its output",
            "  validate FILE strict|lax  validate FILE against the built-in order schema, printing the report,",
            "                        the coverage statistics and the verdict",
            "  compile FILE KEY...   as index, compiled to byte code, printed beside the interpreted results",
            "  call NAME ARG...      call the vendor function NAME on the ARGs (@FILE: FILE's document; (): empty)",
            "  ixsl-eval SCRIPT      run a JavaScript SCRIPT through ixsl:eval",
            "  stream FILE.xml       stream FILE, printing each element's name and the count of elements so far",
            "  feed FUNCTION FILE ARGS...  push FILE's lines through the streamed FUNCTION(lines, ARGS...)",
            "  match FILE TOKEN...   print the rule *[contains(., ' TOKEN ')] of an optimized mode that each element matches",
            "  load FILE             load the EE expression at the root of the export file FILE and print it exported");

    /**
     * Only XPathException is caught and reported, with its error code QName when it has one, then
     * status 1. Any other exception leaves main and stops the JVM with its stack trace.
     */
    public static void main(String[] args) throws Exception {
        try {
            run(args);
        } catch (XPathException e) {
            System.err.println("error" + (e.getErrorCodeQName() == null ? "" : " " + e.getErrorCodeQName()) + ": " + e.getMessage());
            System.exit(1);
        }
    }

    private static void run(String[] args) throws Exception {
        // rest holds the arguments after the job name. With no arguments it stays the empty array
        // and the switch selects "" and falls to the usage. A job given too few arguments fails
        // indexing rest, not with the usage: for example "ptree a.xml" fails on rest[1].
        String[] rest = args.length == 0 ? args : Arrays.copyOfRange(args, 1, args.length);
        switch (args.length == 0 ? "" : args[0]) {
            case "domino":
                domino(rest[0]);
                break;
            case "send":
                // The DOM keeps the path as typed as its system id. EventPrinter prints every
                // event the tree model sends and passes none of them further.
                DominoTreeModel.getInstance().sendSource(new DOMSource(parse(rest[0]), rest[0]),
                        new EventPrinter(new PipelineConfiguration(new Configuration())));
                break;
            case "ptree":
                ptree(rest[0], rest[1]);
                break;
            case "json":
                // The presenter turns each element and attribute event from the DOM into JSON
                // written through out. The println afterwards only ends the line.
                PrintWriter out = new PrintWriter(System.out);
                PipelineConfiguration pipe = new PipelineConfiguration(new Configuration());
                new DOMSender(parse(rest[0]), new ExpressionPresenterToJson(new JSONWriter(out), pipe)).send();
                System.out.println();
                break;
            case "index":
            case "compile":
                // Both jobs take the same file and keys. The flag only adds the compiled run and
                // labels the two sets of results.
                index(rest[0], Arrays.copyOfRange(rest, 1, rest.length), args[0].equals("compile"));
                break;
            case "foreach":
                foreach(rest[0], rest[1]);
                break;
            case "validate":
                validate(rest[0], rest[1]);
                break;
            case "call":
                call(rest[0], Arrays.copyOfRange(rest, 1, rest.length));
                break;
            case "ixsl-eval":
                // Builds the one-argument eval function, calls it with the script as a string
                // literal, and evaluates the call in a fresh context. Each resulting item is
                // printed as its string value.
                SequenceIterator evaluated = IXSLFunctionSet.getInstance().makeFunction("eval", 1)
                        .makeFunctionCall(new StringLiteral(rest[0])).iterate(new XPathContextMajor(new Controller(new Configuration())));
                for (Item item; (item = evaluated.next()) != null; ) {
                    System.out.println(item.getStringValue());
                }
                break;
            case "stream":
                stream(rest[0]);
                break;
            case "feed":
                feed(rest[0], rest[1], Arrays.copyOfRange(rest, 2, rest.length));
                break;
            case "match":
                match(rest[0], Arrays.copyOfRange(rest, 1, rest.length));
                break;
            case "load":
                Configuration config = new Configuration();
                // The loader is given the first element child of the export file's document node,
                // so any comments or processing instructions before it are skipped.
                Expression loaded = new PackageLoaderEE(config).load(document(rest[0], config).iterateAxis(AxisInfo.CHILD,
                        NodeKindTest.ELEMENT).next());
                Receiver xml = config.getSerializerFactory().getReceiver(new StreamResult(System.out),
                        new PipelineConfiguration(config), new Properties());
                loaded.export(new ExpressionPresenter(xml));
                xml.close();
                System.out.println();
                break;
            default:
                System.err.println(USAGE);
                System.exit(2);
        }
    }

    /**
     * Namespace awareness makes the parsed nodes carry namespace URIs and local names. Without it
     * a prefixed name would be a single name with no URI.
     */
    static Document parse(String file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new File(file));
    }

    /**
     * Wraps the parsed DOM in a Domino tree and prints what unravel returns. The engine's refusal
     * arrives as an AssertionError, and only its cause's message is printed.
     */
    private static void domino(String file) throws Exception {
        try {
            System.out.println(DominoTreeModel.getInstance().unravel(
                    new DOMSource(parse(file), file), new EnterpriseConfiguration()));
        } catch (AssertionError e) {
            System.out.println("refused: " + e.getCause().getMessage());
        }
    }

    private static void ptree(String file, String outFile) throws Exception {
        // The byte count is read from the file after send returns, so it covers what the emitter
        // has written to the stream by then.
        PTreeEmitter emitter = new PTreeEmitter(new PipelineConfiguration(new ProfessionalConfiguration()));
        emitter.setStreamResult(new StreamResult(new FileOutputStream(outFile)));
        new DOMSender(parse(file), emitter).send();
        System.out.println(new File(outFile).length() + " bytes written to " + outFile);
    }

    /** The lines of a file as untyped atomic values, as if read from text nodes. */
    static List<Item> lines(String file) throws Exception {
        // Files.readAllLines decodes UTF-8, drops the line terminators and fails on malformed
        // input. An empty file gives an empty list.
        List<Item> lines = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(file))) {
            lines.add(new UntypedAtomicValue(line));
        }
        return lines;
    }

    /** Builds $lines[. = (KEY...)] as the optimizer would, with $lines bound in slot 0. */
    private static void index(String file, String[] keys, boolean compile) throws Exception {
        // Every value in this job lives in this one context: $lines sits in its slot 0, and both
        // expressions are later evaluated against it.
        XPathContextMajor context = new XPathContextMajor(new Controller(new Configuration()));
        // The let expression is never evaluated. It exists only as the binding the two
        // LocalVariableReference objects point to, while the value itself is stored straight into
        // the slot.
        LetExpression lines = new LetExpression();
        lines.setVariableQName(new StructuredQName("", "", "lines"));
        context.setLocalVariable(0, new SequenceExtent(lines(file)));
        List<Item> values = new ArrayList<>();
        for (String key : keys) {
            // Keys go through value(), so "42" is searched as the integer 42 and "abc" or "4.2" as
            // strings.
            values.add(value(key));
        }
        Literal search = Literal.makeLiteral(new SequenceExtent(values));
        // Strings are compared by Unicode code point, so "Apple" and "apple" are different keys.
        GenericAtomicComparer comparer = new GenericAtomicComparer(CodepointCollator.getInstance(), context);
        Expression filter = new IndexedFilterExpression(new LocalVariableReference(lines),
                new ContextItemExpression(), search, comparer, true);
        // The lookup answers only whether any line equals any key. printIndexed reports it as the
        // "exists" line.
        Expression lookup = new IndexedLookupExpression(new LocalVariableReference(lines), search, comparer);
        // The compiled forms run first and the interpreted ones second, over the same context.
        // Their output lines, prefixed "compiled: " and "interpreted: ", can then be compared pair
        // by pair.
        if (compile) {
            CompilerService compiler = new CompilerService();
            printIndexed("compiled: ", compiler.compile(filter), compiler.compile(lookup), context);
        }
        printIndexed(compile ? "interpreted: " : "", filter, lookup, context);
    }

    private static void printIndexed(String label, Expression filter, Expression lookup, XPathContextMajor context)
            throws XPathException {
        // Prints each selected line's string value after the label, then the lookup's effective
        // boolean value. The label is empty for the plain index job.
        SequenceIterator selected = filter.iterate(context);
        for (Item item; (item = selected.next()) != null; ) {
            System.out.println(label + item.getStringValue());
        }
        System.out.println(label + "exists: " + lookup.effectiveBooleanValue(context));
    }

    private static void foreach(String file, String threads) throws Exception {
        Controller controller = new Controller(new Configuration());
        XPathContextMajor context = new XPathContextMajor(controller);
        // The for-each writes its results to the context's receiver, so this outputter must be set
        // on the context before processLeavingTail runs. Its collected sequence is read back
        // afterwards.
        SequenceOutputter out = new SequenceOutputter(controller.makePipelineConfiguration());
        context.setReceiver(out);
        // Select is the file's lines, the action is the context item, so each line is output as it
        // is. The thread count is passed as the command-line string, unconverted.
        new MultithreadedForEach(Literal.makeLiteral(new SequenceExtent(lines(file))), new ContextItemExpression(),
                false, Literal.makeLiteral(new StringValue(threads))).processLeavingTail(context);
        SequenceIterator results = out.getSequence().iterate();
        for (Item item; (item = results.next()) != null; ) {
            System.out.println(item.getStringValue());
        }
    }

    /**
     * Validates FILE, parsed by the JDK, against the order schema; prints the validation report, the
     * coverage statistics and the verdict.
     */
    private static void validate(String file, String mode) throws Exception {
        // The order schema is declared on this configuration before the pipe is made from it, so
        // validation can find the order element's declaration.
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        declareOrderSchema(config);
        PipelineConfiguration pipe = new PipelineConfiguration(config);
        // Two separate DOM writers on one pipe: one collects the invalidity report, the other the
        // coverage statistics. Each is printed as its own document at the end.
        DOMWriter report = new TreeWriter(pipe);
        DOMWriter coverage = new TreeWriter(pipe);
        InvalidityReportGeneratorEE reporter = new InvalidityReportGeneratorEE(config, report);
        reporter.setSchemaName("order schema (built in)");
        StatisticsReporter statistics = new StatisticsReporter(coverage);
        pipe.getParseOptions().setValidationStatisticsRecipient(statistics);
        // Events are validated and then discarded by the Sink; only the report, the statistics and
        // the verdict are kept. "lax" selects 2, and every other word, misspelt ones included,
        // selects 1, the value used for strict.
        ValidationStack stack = new ValidationStack(new Sink(pipe), mode.equals("lax") ? 2 : 1, null);
        ValidationContext context = new ValidationContext(config.getConversionRules());
        context.setInvalidityHandler(reporter);
        context.setController(pipe.getController());
        stack.setValidationContext(context);
        // One file URI serves both as the name validation starts with and as the system id of
        // every location SAXSender reports.
        String systemId = new File(file).toURI().toString();
        context.startValidation(systemId);
        String verdict = "valid";
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            // Events flow from the SAX parser into SAXSender, then the start-tag buffer, then the
            // validation stack, then the Sink. A receiver's XPathException comes back wrapped in a
            // SAXException.
            factory.newSAXParser().parse(new File(file), new SAXSender(new StartTagBufferEE(stack), systemId));
        } catch (SAXException e) {
            // Only a wrapped ValidationException makes the verdict "invalid". Any other wrapped
            // exception is rethrown unwrapped, and a plain parser SAXException is rethrown as it
            // is.
            if (!(e.getException() instanceof ValidationException)) {
                throw e.getException() == null ? e : e.getException();
            }
            // the verdict ends the run before the statistics are passed on, so they are passed on here
            verdict = "invalid: " + e.getException().getMessage();
            statistics.notifyValidationStatistics(stack.getCoverageStatistics());
        }
        // Reporting is ended before the report document is printed, so that document is complete.
        // Output order is report, coverage, verdict.
        reporter.endReporting();
        print(report.getDOMDocumentNode());
        print(coverage.getDOMDocumentNode());
        System.out.println(verdict);
    }

    /**
     * Declares, as a schema compiler would have, the elements of an order and their types:
     * order (id: xs:ID, required; currency: xs:string, default EUR; attributes in other namespaces, lax)
     * holds item+ and then any elements in other namespaces (lax); item (sku: xs:string, required; qty,
     * a global attribute of type xs:positiveInteger) holds price and note?; price is a decimal of at most
     * 6 digits, 2 after the point; note is a nillable string. Type special-item, for xsi:type on item,
     * adds the attribute discount (xs:decimal).
     */
    public static void declareOrderSchema(EnterpriseConfiguration config) throws XPathException {
        // Every component is added to the configuration's super schema, so each declaration is
        // visible to anything later run with this configuration.
        PreparedSchema schema = config.getSuperSchema();
        // The facet values are set as strings: 6 total digits and 2 after the point. So 1234.56
        // fits while 12345.67 and 1.234 do not.
        UserAtomicType priceType = new UserAtomicType(config, name("price-type"), BuiltInAtomicType.DECIMAL);
        TotalDigitsFacet totalDigits = new TotalDigitsFacet();
        totalDigits.setValue("6");
        priceType.addFacet(totalDigits);
        FractionDigitsFacet fractionDigits = new FractionDigitsFacet();
        fractionDigits.setValue("2");
        priceType.addFacet(fractionDigits);
        // The true flag marks qty as a global declaration. It is therefore added to the schema
        // itself, whereas use() makes local declarations with false.
        AttributeDecl qty = new AttributeDecl(config, name("qty"), true);
        qty.setTypeReference(reference(config, BuiltInAtomicType.POSITIVE_INTEGER));
        schema.addAttributeDecl(qty);
        ElementDecl note = element(config, "note", BuiltInAtomicType.STRING);
        note.setNillable(true);
        // This one content model object is shared by item-type and special-item, so a change to it
        // affects both types.
        ModelGroup itemContent = new ModelGroup(List.of(particle(config, element(config, "price", priceType), 1, 1),
                particle(config, note, 0, 1)));
        // The qty use comes from the one-argument use(), which sets no use kind, unlike sku's
        // REQUIRED.
        UserComplexType itemType = complexType(config, "item-type", AnyType.getInstance(), itemContent,
                use(config, "sku", BuiltInAtomicType.STRING, AttributeUse.REQUIRED, null), use(config, qty));
        // special-item derives from item-type but lists its attribute uses again: sku and qty as
        // new AttributeUse objects, plus discount. Its group starts empty in complexType, so
        // nothing is inherited automatically.
        UserComplexType specialItem = complexType(config, "special-item", itemType, itemContent,
                use(config, "sku", BuiltInAtomicType.STRING, AttributeUse.REQUIRED, null), use(config, qty),
                use(config, "discount", BuiltInAtomicType.DECIMAL, AttributeUse.OPTIONAL, null));
        ElementDecl item = element(config, "item", itemType);
        schema.addElementDecl(item);
        // Both here and for item, -1 is passed as the maximum, which the schema description above
        // gives as unbounded.
        Particle others = new Particle(otherNamespaces(new Wildcard()));
        others.setMinOccurs(0);
        others.setMaxOccurs(-1);
        UserComplexType orderType = complexType(config, "order-type", AnyType.getInstance(),
                new ModelGroup(List.of(particle(config, item, 1, -1), others)),
                use(config, "id", BuiltInAtomicType.ID, AttributeUse.REQUIRED, null),
                use(config, "currency", BuiltInAtomicType.STRING, AttributeUse.OPTIONAL, "EUR"));
        // The wildcard can only be set after complexType has given order-type its attribute group.
        // otherNamespaces is called for its effect on the wildcard, not for its return value.
        AttributeWildcard anyAttribute = new AttributeWildcard(config);
        otherNamespaces(anyAttribute.getWildcard());
        orderType.getAttributeGroup().setAttributeWildcard(anyAttribute);
        schema.addElementDecl(element(config, "order", orderType));
        // Only these four types are registered. price and note are declared only locally through
        // particles, and only qty, item and order are global declarations.
        for (UserDefinedType type : List.of(priceType, itemType, specialItem, orderType)) {
            schema.addType(type);
        }
    }

    /**
     * Every schema component uses a no-namespace, unprefixed name. That is why the ##other
     * wildcards exclude exactly the empty namespace.
     */
    private static StructuredQName name(String local) {
        return new StructuredQName("", "", local);
    }

    private static TypeReference reference(EnterpriseConfiguration config, SchemaType type) {
        // The target is set at once, so the reference is already resolved and needs no later
        // lookup by fingerprint.
        TypeReference reference = new TypeReference(type.getFingerprint(), config, null);
        reference.setTarget(type);
        return reference;
    }

    private static ElementDecl element(EnterpriseConfiguration config, String local, SchemaType type) {
        ElementDecl decl = new ElementDecl(config, name(local));
        decl.setTypeReference(reference(config, type));
        return decl;
    }

    private static ElementParticle particle(EnterpriseConfiguration config, ElementDecl decl, int min, int max) {
        // The particle points straight at the declaration, so the same ElementDecl, for example
        // item, can be both global and used in a content model. Callers pass -1 as max for
        // unbounded.
        ElementParticle particle = new ElementParticle(config, null);
        particle.setReference(decl);
        particle.setMinOccurs(min);
        particle.setMaxOccurs(max);
        return particle;
    }

    /** A use of a local attribute declaration. */
    private static AttributeUse use(EnterpriseConfiguration config, String local, SchemaType type, short use,
                                    String defaultValue) {
        // false makes a local declaration. Callers pass a null default except for currency, which
        // gets "EUR".
        AttributeDecl decl = new AttributeDecl(config, name(local), false);
        decl.setTypeReference(reference(config, type));
        AttributeUse attributeUse = use(config, decl);
        attributeUse.setUse(use);
        attributeUse.setDefaultValue(defaultValue);
        return attributeUse;
    }

    /** An optional use of an attribute declaration, resolved. */
    private static AttributeUse use(EnterpriseConfiguration config, AttributeDecl decl) {
        AttributeUse use = new AttributeUse(config);
        // Both the name and the resolved declaration are set, so the use needs no later name
        // resolution.
        use.setTargetComponentName(decl.getComponentName());
        use.setTarget(decl);
        return use;
    }

    private static UserComplexType complexType(EnterpriseConfiguration config, String local, SchemaType base,
                                               ModelGroup content, AttributeUse... uses) {
        UserComplexType type = new UserComplexType(config, name(local), base);
        type.setContentModel(content);
        // Each type gets its own new attribute group. Uses added here, and the wildcard added
        // later for order, belong to that type alone.
        type.setAttributeGroup(new AttributeGroupDecl(config));
        for (AttributeUse use : uses) {
            type.getAttributeGroup().addAttributeUse(use);
        }
        return type;
    }

    /** Makes a wildcard ##other, processContents lax, in a schema with no target namespace. */
    private static Wildcard otherNamespaces(Wildcard wildcard) {
        // The namespace set holds only "", the no-namespace of every name() here. Together with
        // true this gives the ##other constraint the comment above describes.
        wildcard.setNamespaceConstraint(true, Set.of(""));
        wildcard.setProcessContents("lax");
        return wildcard;
    }

    static void print(Document document) throws Exception {
        // An identity transform, used only to serialize the DOM.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // This extension key sets the indent width. The standard INDENT property alone leaves the
        // width to the processor.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        transformer.transform(new DOMSource(document), new StreamResult(System.out));
        System.out.println();
    }

    /** Writes the events it receives to a DOM document. */
    public static class TreeWriter extends DOMWriter {

        public TreeWriter(PipelineConfiguration pipe) {
            // The pipe is set in the constructor, so the writer is ready for events as soon as it
            // is built.
            setPipelineConfiguration(pipe);
        }

        public NodeInfo getCurrentRoot() {
            // Always null. Callers read the built result through getDOMDocumentNode instead.
            return null;
        }
    }

    /** Sends the events of a SAX parse to a receiver, with the location of each. */
    public static class SAXSender extends DefaultHandler {

        /**
         * Lets each SAX callback run receiver calls that throw XPathException, which send then
         * wraps.
         */
        private interface Event {
            void send() throws XPathException;
        }

        private final Receiver out;
        private final String systemId;
        /**
         * Prefix mappings reported before an element are held here until that element's
         * startElement, then sent and cleared.
         */
        private final List<NamespaceBinding> namespaces = new ArrayList<>();
        /**
         * Set by the parser before the first event. here() reads its current line and column at
         * every element, attribute and text event.
         */
        private Locator locator;

        public SAXSender(Receiver out, String systemId) {
            this.out = out;
            this.systemId = systemId;
        }

        private static void send(Event event) throws SAXException {
            try {
                event.send();
            } catch (XPathException e) {
                // The XPathException is kept as the wrapped exception, which is what validate
                // unwraps through getException.
                throw new SAXException(e);
            }
        }

        private Location here() {
            return new ExplicitLocation(systemId, locator.getLineNumber(), locator.getColumnNumber());
        }

        private static NodeName name(String uri, String local, String qName) {
            // The prefix is the part of qName before the colon, or "" when there is none. For
            // example uri "urn:x", local "a", qName "p:a" gives prefix "p" with URI "urn:x".
            int colon = qName.indexOf(':');
            return new FingerprintedQName(colon < 0 ? "" : qName.substring(0, colon), uri, local);
        }

        public void setDocumentLocator(Locator locator) {
            this.locator = locator;
        }

        public void startDocument() throws SAXException {
            send(() -> {
                // The receiver is opened before the document starts. endDocument mirrors this by
                // ending the document and then closing it.
                out.open();
                out.startDocument(0);
            });
        }

        public void endDocument() throws SAXException {
            send(() -> {
                out.endDocument();
                out.close();
            });
        }

        public void startPrefixMapping(String prefix, String uri) {
            namespaces.add(new NamespaceBinding(prefix, uri));
        }

        public void startElement(String uri, String local, String qName, Attributes atts) throws SAXException {
            send(() -> {
                // Elements are sent untyped and attributes as untypedAtomic, leaving it to
                // validation downstream to assign types. Namespaces and attributes must all
                // precede startContent.
                out.startElement(name(uri, local, qName), Untyped.getInstance(), here(), 0);
                for (NamespaceBinding ns : namespaces) {
                    out.namespace(ns, 0);
                }
                // Clearing makes each binding go only onto the element where its mapping started,
                // not onto later siblings.
                namespaces.clear();
                for (int i = 0; i < atts.getLength(); i++) {
                    out.attribute(name(atts.getURI(i), atts.getLocalName(i), atts.getQName(i)),
                            BuiltInAtomicType.UNTYPED_ATOMIC, atts.getValue(i), here(), 0);
                }
                out.startContent();
            });
        }

        public void endElement(String uri, String local, String qName) throws SAXException {
            // The names are ignored. The receiver closes whichever element is open.
            send(out::endElement);
        }

        public void characters(char[] ch, int start, int length) throws SAXException {
            // The text is copied into a String because the parser may reuse the array after the
            // callback returns. A single text node can arrive as several calls.
            send(() -> out.characters(new String(ch, start, length), here(), 0));
        }
    }

    /**
     * Calls a function of the vendor set as the host would after compiling a call with the given
     * arguments, and prints each item of the result on a line (a node as XML). An argument @FILE is
     * FILE's document (its document element where the function takes no document), () is the empty
     * sequence, and any other is converted from a string to the argument's declared atomic type.
     */
    private static void call(String name, String[] args) throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        // The order schema is declared first, so functions that work with schema types can find
        // its components in this configuration.
        declareOrderSchema(config);
        // The function is looked up by name and by the number of arguments given, so arity follows
        // from the command line.
        SystemFunction function = VendorFunctionSetEE.getInstance().makeFunction(name, args.length);
        Expression[] arguments = new Expression[args.length];
        for (int i = 0; i < args.length; i++) {
            ItemType type = function.getDetails().argumentTypes[i];
            GroundedValue value;
            if (args[i].startsWith("@")) {
                TinyBuilder builder = new TinyBuilder(new PipelineConfiguration(config));
                DOMSender sender = new DOMSender(parse(args[i].substring(1)), builder);
                // The system id is the file's URI, so the tree's nodes have a document and base
                // URI.
                sender.setSystemId(new File(args[i].substring(1)).toURI().toString());
                sender.send();
                NodeInfo doc = builder.getCurrentRoot();
                // The declared type is compared by identity. Only a parameter typed exactly as a
                // document node gets the document node; every other parameter gets its first
                // element child.
                value = type == NodeKindTest.DOCUMENT ? doc : doc.iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT).next();
            } else if (args[i].equals("()")) {
                value = EmptySequence.getInstance();
            } else if (type == BuiltInAtomicType.QNAME) {
                // A QName argument is a bare local name in no namespace and with no prefix. For
                // example "price-type" names the declared price type.
                value = new QNameValue("", "", args[i]);
            } else {
                // The text is converted to the parameter's declared built-in atomic type, or to
                // untypedAtomic, which keeps it unchanged, when that type is not built-in. For
                // example "abc" for an xs:integer parameter yields a ValidationFailure, reported
                // as XPTY0004.
                ConversionResult atomic = Converter.convert(new UntypedAtomicValue(args[i]),
                        type instanceof BuiltInAtomicType ? (BuiltInAtomicType) type : BuiltInAtomicType.UNTYPED_ATOMIC,
                        config.getConversionRules());
                if (atomic instanceof ValidationFailure) {
                    throw new XPathException(((ValidationFailure) atomic).getMessage(), "XPTY0004");
                }
                value = (AtomicValue) atomic;
            }
            arguments[i] = Literal.makeLiteral(value);
        }
        Expression call = function.makeFunctionCall(arguments);
        // The static base URI is the working directory, since new File("") resolves to it, and
        // there are no namespace bindings.
        call.setRetainedStaticContext(new RetainedStaticContext(new File("").toURI().toString(), new HashMap<>()));
        SequenceIterator result = call.iterate(new XPathContextMajor(new Controller(config)));
        for (Item item; (item = result.next()) != null; ) {
            System.out.println(describe(item, config));
        }
    }

    /** A node as XML, a map as map{key: value, ...}, a function item by its arity, any other item as its string. */
    private static String describe(Item item, Configuration config) throws XPathException {
        // A node is serialized with all its in-scope namespaces and no XML declaration.
        if (item instanceof NodeInfo) {
            Properties props = new Properties();
            props.setProperty("omit-xml-declaration", "yes");
            StringWriter out = new StringWriter();
            Receiver serializer = config.getSerializerFactory().getReceiver(new StreamResult(out),
                    new PipelineConfiguration(config), props);
            ((NodeInfo) item).copy(serializer, CopyOptions.ALL_NAMESPACES, null);
            serializer.close();
            return out.toString();
        } else if (item instanceof MapItem) {
            StringBuilder sb = new StringBuilder("map{");
            for (KeyValuePair pair : (MapItem) item) {
                // "map{" is 4 characters, so the separator is added only after the first entry.
                // Each value item is described recursively and followed by a space, for example
                // map{a: 1 , b: 2 }.
                sb.append(sb.length() > 4 ? ", " : "").append(pair.key.getStringValue()).append(": ");
                SequenceIterator values = pair.value.iterate();
                for (Item v; (v = values.next()) != null; ) {
                    sb.append(describe(v, config)).append(' ');
                }
            }
            return sb.append('}').toString();
        }
        return item instanceof Function ? "function#" + ((Function) item).getArity() : item.getStringValue();
    }

    /** An integer if the text looks like one, else a string. */
    static Item value(String text) {
        // The pattern takes an optional minus and digits only, so "+3", "1.5" and "" stay strings.
        // A digit string beyond the long range, such as twenty nines, makes parseLong throw
        // NumberFormatException.
        return text.matches("-?[0-9]+") ? new Int64Value(Long.parseLong(text)) : new StringValue(text);
    }

    /** The rule body of an accumulator that counts: $value + 1, with $value in slot 0. */
    static class Increment extends Expression {

        public ItemType getItemType() {
            return BuiltInAtomicType.INTEGER;
        }

        public Item evaluateItem(XPathContext context) throws XPathException {
            // Slot 0 holds the accumulator's previous value. It is an Int64Value because the
            // initial value is the literal 0 and each step returns a new Int64Value.
            return new Int64Value(((Int64Value) context.evaluateLocalVariable(0).head()).longValue() + 1);
        }

        public Expression copy(RebindingMap rebindings) {
            // The expression holds no state and no subexpressions, so a fresh instance is a full
            // copy.
            return new Increment();
        }
    }

    /** Streams a document past an accumulator that counts elements, and prints the count at each element. */
    private static void stream(String file) throws Exception {
        Controller controller = new Controller(new EnterpriseConfiguration());
        XPathContextMajor context = new XPathContextMajor(controller);
        SimpleMode preDescent = new SimpleMode(null);
        // The rule matches every element. Its SlotManager has one slot, the slot 0 that Increment
        // reads as $value.
        preDescent.addRule(new NodeTestPattern(NodeKindTest.ELEMENT), new AccumulatorRule(new Increment(), new SlotManager(1)));
        // Starts at 0 and has an empty post-descent mode, so the count changes only as elements
        // start.
        Accumulator counter = new Accumulator(Literal.makeLiteral(new Int64Value(0)), new SlotManager(0), preDescent,
                new SimpleMode(null), null);
        WatchManager watchManager = new WatchManager(controller.makePipelineConfiguration(), context);
        AccumulatorWatch watch = new AccumulatorWatch(counter);
        watch.setWatchManager(watchManager);
        // The accumulator watch is registered before the trigger, both on the same manager that
        // the DOM events are sent to.
        watchManager.addWatch(watch, false);
        watchManager.addWatch(new Trigger(new NodeTestPattern(NodeKindTest.ELEMENT), new ItemFeed(null, context) {
            public void processItem(Item item) throws XPathException {
                // Streamed nodes are fleeting, so the name and the count are read here while the
                // element is current, not kept for later.
                System.out.println(((NodeInfo) item).getDisplayName() + " "
                        + watch.getPreDescentValue((FleetingNode) item).head().getStringValue());
            }
        }, context), false);
        new DOMSender(parse(file), watchManager).send();
    }

    /** Builds FUNCTION(lines, ARGS...) as the compiler would and pushes FILE's lines through its streamed first argument. */
    private static void feed(String function, String file, String[] args) throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        XPathContextMajor context = new XPathContextMajor(new Controller(config));
        Expression[] arguments = new Expression[args.length + 1];
        // The context item expression stands in for the streamed first argument. Its items come
        // from the feed, not from a context.
        arguments[0] = new ContextItemExpression();
        for (int i = 0; i < args.length; i++) {
            arguments[i + 1] = Literal.makeLiteral(value(args[i]));
        }
        Expression call = SystemFunction.makeCall(function, new RetainedStaticContext(config), arguments);
        // Asks for the feed of operand 0, the streamed one. The result goes to an anonymous feed
        // that prints each item's toString, not its string value.
        Feed feed = StreamingAdjunct.makeStreamingAdjunct(config, call).getFeedMaker(0)
                .makeItemFeed(null, new ItemFeed(null, context) {
                    public void processItem(Item item) {
                        System.out.println(item);
                    }
                }, context);
        // The feed must be opened before items are pushed and closed after, as close may deliver
        // results held back until the end.
        feed.open(new Terminator());
        for (String line : Files.readAllLines(Paths.get(file))) {
            // Lines go through value(), so numeric lines reach the function as integers and all
            // other lines as strings.
            feed.processItem(value(line));
        }
        feed.close();
    }

    /** FILE, parsed by the JDK, as a tree. */
    static NodeInfo document(String file, Configuration config) throws Exception {
        TinyBuilder builder = new TinyBuilder(new PipelineConfiguration(config));
        // Unlike call, no system id is set here, so the tree has no document URI from the file.
        new DOMSender(parse(file), builder).send();
        return builder.getCurrentRoot();
    }

    /**
     * Builds, as the stylesheet compiler would, a mode with a template rule *[contains(., ' TOKEN ')] for each
     * TOKEN, optimizes its rules, and prints for each element of FILE the rule that matches it.
     */
    private static void match(String file, String[] tokens) throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        ModeEE mode = new ModeEE(new StructuredQName("", "", "m"), null);
        for (String token : tokens) {
            // The token is padded with spaces, so it matches only where the element's string
            // value, which includes all descendant text, has spaces on both sides. For example
            // "red" matches "a red car" but not "red car" or "bored".
            Pattern pattern = new BasePatternWithPredicate(new NodeTestPattern(NodeKindTest.ELEMENT), SystemFunction.makeCall(
                    "contains", new RetainedStaticContext(config), new ContextItemExpression(), new StringLiteral(" " + token + " ")));
            // The original text is set so the pattern has readable text when the chosen rule is
            // printed.
            pattern.setOriginalText("*[contains(., ' " + token + " ')]");
            mode.addRule(pattern, new TemplateRuleEE(), 0, 0.5);
        }
        // Optimization runs once, after every rule has been added.
        mode.optimizeRules();
        XPathContextMajor context = new XPathContextMajor(new Controller(config));
        // Walks every element of the document in document order, starting below the document node.
        AxisIterator elements = document(file, config).iterateAxis(AxisInfo.DESCENDANT, NodeKindTest.ELEMENT);
        for (NodeInfo element; (element = elements.next()) != null; ) {
            // Makes the element the context item, which the contains(., ...) predicate is
            // evaluated against.
            context.setCurrentIterator(new ManualIterator(element));
            Rule rule = mode.getRule(element, context);
            System.out.println(element.getDisplayName() + ": " + (rule == null ? "no rule" : rule.getPattern()));
        }
    }

    /** Prints each event it receives on a line of its own. */
    static class EventPrinter extends ProxyReceiver {

        EventPrinter(PipelineConfiguration pipe) {
            // All events end in a Sink. The overridden methods print instead of forwarding, so the
            // Sink sees only the events not overridden here, such as open and startContent.
            super(new Sink(pipe));
        }

        public void startDocument(int properties) {
            System.out.println("startDocument");
        }

        public void endDocument() {
            System.out.println("endDocument");
        }

        public void startElement(NodeName name, SchemaType type, Location location, int properties) {
            System.out.println("startElement " + name);
        }

        public void namespace(NamespaceBindingSet namespaces, int properties) {
            // Each binding in the set is printed on its own line as prefix=URI.
            for (NamespaceBinding ns : namespaces) {
                System.out.println("namespace " + ns.getPrefix() + "=" + ns.getURI());
            }
        }

        public void attribute(NodeName name, SimpleType type, CharSequence value, Location location, int properties) {
            // Attribute values are printed raw, with no quoting or escaping.
            System.out.println("attribute " + name + "=" + value);
        }

        public void endElement() {
            System.out.println("endElement");
        }

        public void characters(CharSequence chars, Location location, int properties) {
            // Each characters call is printed separately, so one text node can appear as several
            // lines.
            System.out.println("characters " + chars);
        }

        public void comment(CharSequence content, Location location, int properties) {
            System.out.println("comment " + content);
        }

        public void processingInstruction(String target, CharSequence data, Location location, int properties) {
            System.out.println("processingInstruction " + target + " " + data);
        }
    }
}
