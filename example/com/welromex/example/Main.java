package com.welromex.example;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.ProfessionalConfiguration;
import com.welromex.ee.domino.DominoTreeModel;
import com.welromex.ee.trans.ExpressionPresenterToJson;
import com.welromex.ptree.PTreeEmitter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.dom.DOMSender;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceBindingSet;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.serialize.JSONWriter;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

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
            "  json FILE.xml         print FILE's elements and attributes as JSON");

    public static void main(String[] args) throws Exception {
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
