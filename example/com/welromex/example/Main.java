package com.welromex.example;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.ProfessionalConfiguration;
import com.welromex.ee.domino.DominoTreeModel;
import com.welromex.ee.optim.IndexedFilterExpression;
import com.welromex.ee.optim.IndexedLookupExpression;
import com.welromex.ee.optim.MultithreadedForEach;
import com.welromex.ee.stream.adjunct.StreamingAdjunct;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.watch.AccumulatorWatch;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ExpressionPresenterToJson;
import com.welromex.ptree.PTreeEmitter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.dom.DOMSender;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.accum.AccumulatorRule;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceBindingSet;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.serialize.JSONWriter;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

import org.w3c.dom.Document;

/**
 * Does the host engine's part for each job: reads the input files, builds what the engine's
 * compiler would have built, calls the project's code and prints the outcome.
 */
public class Main {

    private static final String USAGE = String.join("\n",
            "usage: JOB ARGS",
            "  domino FILE.xml       wrap FILE as a Domino tree (a licensed feature)",
            "  send FILE.xml         send FILE's DOM to a receiver, printing each event",
            "  ptree FILE.xml OUT    write FILE as a PTree to OUT, printing the byte count",
            "  json FILE.xml         print FILE's elements and attributes as JSON",
            "  index FILE KEY...     print FILE's lines selected by $lines[. = (KEY...)] through an index",
            "  foreach FILE THREADS  run a multithreaded for-each over FILE's lines, printing its output",
            "  stream FILE.xml       stream FILE, printing each element's name and the count of elements so far",
            "  feed FUNCTION FILE ARGS...  push FILE's lines through the streamed FUNCTION(lines, ARGS...)");

    public static void main(String[] args) throws Exception {
        try {
            run(args);
        } catch (XPathException e) {
            System.err.println("error " + e.getErrorCodeQName() + ": " + e.getMessage());
            System.exit(1);
        }
    }

    private static void run(String[] args) throws Exception {
        String[] rest = args.length == 0 ? args : Arrays.copyOfRange(args, 1, args.length);
        switch (args.length == 0 ? "" : args[0]) {
            case "domino":
                domino(rest[0]);
                break;
            case "send":
                DominoTreeModel.getInstance().sendSource(new DOMSource(parse(rest[0]), rest[0]),
                        new EventPrinter(new PipelineConfiguration(new Configuration())));
                break;
            case "ptree":
                ptree(rest[0], rest[1]);
                break;
            case "json":
                PrintWriter out = new PrintWriter(System.out);
                PipelineConfiguration pipe = new PipelineConfiguration(new Configuration());
                new DOMSender(parse(rest[0]), new ExpressionPresenterToJson(new JSONWriter(out), pipe)).send();
                System.out.println();
                break;
            case "index":
                index(rest[0], Arrays.copyOfRange(rest, 1, rest.length));
                break;
            case "foreach":
                foreach(rest[0], rest[1]);
                break;
            case "stream":
                stream(rest[0]);
                break;
            case "feed":
                feed(rest[0], rest[1], Arrays.copyOfRange(rest, 2, rest.length));
                break;
            default:
                System.err.println(USAGE);
                System.exit(2);
        }
    }

    static Document parse(String file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new File(file));
    }

    private static void domino(String file) throws Exception {
        try {
            System.out.println(DominoTreeModel.getInstance().unravel(
                    new DOMSource(parse(file), file), new EnterpriseConfiguration()));
        } catch (AssertionError e) {
            System.out.println("refused: " + e.getCause().getMessage());
        }
    }

    private static void ptree(String file, String outFile) throws Exception {
        PTreeEmitter emitter = new PTreeEmitter(new PipelineConfiguration(new ProfessionalConfiguration()));
        emitter.setStreamResult(new StreamResult(new FileOutputStream(outFile)));
        new DOMSender(parse(file), emitter).send();
        System.out.println(new File(outFile).length() + " bytes written to " + outFile);
    }

    /** The lines of a file as untyped atomic values, as if read from text nodes. */
    static List<Item> lines(String file) throws Exception {
        List<Item> lines = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(file))) {
            lines.add(new UntypedAtomicValue(line));
        }
        return lines;
    }

    /** Builds $lines[. = (KEY...)] as the optimizer would, with $lines bound in slot 0. */
    private static void index(String file, String[] keys) throws Exception {
        XPathContextMajor context = new XPathContextMajor(new Controller(new Configuration()));
        LetExpression lines = new LetExpression();
        lines.setVariableQName(new StructuredQName("", "", "lines"));
        context.setLocalVariable(0, new SequenceExtent(lines(file)));
        List<Item> values = new ArrayList<>();
        for (String key : keys) {
            values.add(key.matches("-?[0-9]+") ? new Int64Value(Long.parseLong(key)) : new StringValue(key));
        }
        Literal search = Literal.makeLiteral(new SequenceExtent(values));
        GenericAtomicComparer comparer = new GenericAtomicComparer(CodepointCollator.getInstance(), context);
        IndexedFilterExpression filter = new IndexedFilterExpression(new LocalVariableReference(lines),
                new ContextItemExpression(), search, comparer, true);
        SequenceIterator selected = filter.iterate(context);
        for (Item item; (item = selected.next()) != null; ) {
            System.out.println(item.getStringValue());
        }
        System.out.println("exists: " + new IndexedLookupExpression(new LocalVariableReference(lines), search, comparer)
                .effectiveBooleanValue(context));
    }

    private static void foreach(String file, String threads) throws Exception {
        Controller controller = new Controller(new Configuration());
        XPathContextMajor context = new XPathContextMajor(controller);
        SequenceOutputter out = new SequenceOutputter(controller.makePipelineConfiguration());
        context.setReceiver(out);
        new MultithreadedForEach(Literal.makeLiteral(new SequenceExtent(lines(file))), new ContextItemExpression(),
                false, Literal.makeLiteral(new StringValue(threads))).processLeavingTail(context);
        SequenceIterator results = out.getSequence().iterate();
        for (Item item; (item = results.next()) != null; ) {
            System.out.println(item.getStringValue());
        }
    }

    /** An integer if the text looks like one, else a string. */
    static Item value(String text) {
        return text.matches("-?[0-9]+") ? new Int64Value(Long.parseLong(text)) : new StringValue(text);
    }

    /** The rule body of an accumulator that counts: $value + 1, with $value in slot 0. */
    static class Increment extends Expression {

        public ItemType getItemType() {
            return BuiltInAtomicType.INTEGER;
        }

        public Item evaluateItem(XPathContext context) throws XPathException {
            return new Int64Value(((Int64Value) context.evaluateLocalVariable(0).head()).longValue() + 1);
        }

        public Expression copy(RebindingMap rebindings) {
            return new Increment();
        }
    }

    /** Streams a document past an accumulator that counts elements, and prints the count at each element. */
    private static void stream(String file) throws Exception {
        Controller controller = new Controller(new EnterpriseConfiguration());
        XPathContextMajor context = new XPathContextMajor(controller);
        SimpleMode preDescent = new SimpleMode(null);
        preDescent.addRule(new NodeTestPattern(NodeKindTest.ELEMENT), new AccumulatorRule(new Increment(), new SlotManager(1)));
        Accumulator counter = new Accumulator(Literal.makeLiteral(new Int64Value(0)), new SlotManager(0), preDescent,
                new SimpleMode(null), null);
        WatchManager watchManager = new WatchManager(controller.makePipelineConfiguration(), context);
        AccumulatorWatch watch = new AccumulatorWatch(counter);
        watch.setWatchManager(watchManager);
        watchManager.addWatch(watch, false);
        watchManager.addWatch(new Trigger(new NodeTestPattern(NodeKindTest.ELEMENT), new ItemFeed(null, context) {
            public void processItem(Item item) throws XPathException {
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
        arguments[0] = new ContextItemExpression();
        for (int i = 0; i < args.length; i++) {
            arguments[i + 1] = Literal.makeLiteral(value(args[i]));
        }
        Expression call = SystemFunction.makeCall(function, new RetainedStaticContext(config), arguments);
        Feed feed = StreamingAdjunct.makeStreamingAdjunct(config, call).getFeedMaker(0)
                .makeItemFeed(null, new ItemFeed(null, context) {
                    public void processItem(Item item) {
                        System.out.println(item);
                    }
                }, context);
        feed.open(new Terminator());
        for (String line : Files.readAllLines(Paths.get(file))) {
            feed.processItem(value(line));
        }
        feed.close();
    }

    /** Prints each event it receives on a line of its own. */
    static class EventPrinter extends ProxyReceiver {

        EventPrinter(PipelineConfiguration pipe) {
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
            for (NamespaceBinding ns : namespaces) {
                System.out.println("namespace " + ns.getPrefix() + "=" + ns.getURI());
            }
        }

        public void attribute(NodeName name, SimpleType type, CharSequence value, Location location, int properties) {
            System.out.println("attribute " + name + "=" + value);
        }

        public void endElement() {
            System.out.println("endElement");
        }

        public void characters(CharSequence chars, Location location, int properties) {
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
