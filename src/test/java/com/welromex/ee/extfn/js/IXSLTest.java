/*
 * Tests the interactive XSLT pieces outside a browser: the IXSL function set, the library binding
 * js: functions in the global JS namespace, and the factory for ixsl instructions. Functions are
 * called directly in a context on a plain Configuration; browser-only functions refuse with an
 * "available only in" message, while eval and call run script in the engine obtainEngine returns.
 * Instructions are parsed from small snippets, turned into style elements by hand and then
 * compiled, so errors come from the instruction classes themselves.
 */
package com.welromex.ee.extfn.js;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.welromex.functions.extfn.Parse;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.ma.arrays.SimpleArrayItem;
import net.sf.saxon.ma.arrays.SquareArrayConstructor;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.style.XSLCallTemplate;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

import org.junit.jupiter.api.Test;

class IXSLTest {

    /**
     * The namespace bound to the ixsl prefix in snippets, and below it the one whose functions
     * JSFunctionLibrary offers.
     */
    private static final String IXSL = "http://welromex.com/ns/interactiveXSLT";
    private static final String GLOBAL_JS = "http://welromex.com/ns/globalJS";

    private final Configuration config = new Configuration();
    private final XPathContextMajor context = new XPathContextMajor(new Controller(config));

    private Sequence call(String name, Sequence... args) throws XPathException {
        return IXSLFunctionSet.getInstance().makeFunction(name, args.length).call(context, args);
    }

    /**
     * Assumes the expression is a SystemFunctionCall and returns its target function's local name.
     */
    private static String localName(Expression call) {
        return ((SystemFunctionCall) call).getTargetFunction().getFunctionName().getLocalPart();
    }

    private static String code(XPathException e) {
        return e.getErrorCodeQName().getLocalPart();
    }

    /** Builds the style element for the instruction, as the stylesheet builder does. */
    private StyleElement element(String xml) throws Exception {
        // The snippet is wrapped in an x element declaring the ixsl and xsl prefixes; Parse
        // returns the document, whose child is x and whose grandchild is the instruction, as no
        // snippet starts with whitespace.
        NodeInfo doc = (NodeInfo) new Parse().call(context, new Sequence[]{new StringValue("<x xmlns:ixsl='" + IXSL
                + "' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>" + xml + "</x>")}).head();
        NodeInfo node = doc.iterateAxis(AxisInfo.CHILD).next().iterateAxis(AxisInfo.CHILD).next();
        // The factory maps the local name to an instruction class, made through its no-argument
        // constructor; for an unknown name it returns null.
        StyleElement e = new IXSLElementFactory().getExtensionClass(node.getLocalPart()).getDeclaredConstructor().newInstance();
        List<StyleElement> children = new ArrayList<>();
        AxisIterator kids = node.iterateAxis(AxisInfo.CHILD);
        for (NodeInfo k; (k = kids.next()) != null; ) {
            // xsl:call-template children are real XSLCallTemplate instances and any other child a
            // bare style element, each initialised with no children of its own.
            StyleElement child = k.getLocalPart().equals("call-template") ? new XSLCallTemplate() : new StyleElement() { };
            child.initialise(k, List.of());
            children.add(child);
        }
        e.initialise(node, children);
        return e;
    }

    /**
     * Attributes are prepared before validate, and validate runs before compile.
     */
    private Expression compile(String xml) throws Exception {
        StyleElement e = element(xml);
        e.prepareAttributes();
        e.validate(null);
        return e.compile(null, null);
    }

    @Test
    void stubFunctionsRefuseAndEvalRunsTheScript() throws XPathException {
        // eval returns no item for a script without a value but still runs it, as the system
        // property it sets shows; "6 * 7" gives an item whose string value is "42", and invalid
        // script raises an XPathException.
        assertTrue(assertThrows(XPathException.class, () -> call("page")).getMessage().startsWith("ixsl:page is available only in"));
        assertNull(call("eval", new StringValue("java.lang.System.setProperty('ixsl.test', 'ran')")).head());
        assertEquals("ran", System.getProperty("ixsl.test"));
        assertEquals("42", call("eval", new StringValue("6 * 7")).head().getStringValue());
        assertThrows(XPathException.class, () -> call("eval", new StringValue("this is not javascript")));
    }

    @Test
    void callInvokesTheMethodOnTheTargetWithTheArrayConverted() throws XPathException {
        Object target;
        try {
            // An object in the engine whose join method concatenates the first two array entries
            // with a hyphen.
            target = IXSLFunctionSet.obtainEngine().eval("({join: function(a) { return a[0] + '-' + a[1]; }})");
        } catch (javax.script.ScriptException e) {
            throw new AssertionError(e);
        }
        List<GroundedValue> members = List.of(new StringValue("x"), new StringValue("y"));
        // The XDM array's members arrive in the script as a[0] and a[1], giving "x-y"; an unknown
        // method name raises an error naming it.
        Sequence result = call("call", new ObjectValue<>(target), new StringValue("join"), new SimpleArrayItem(members));
        assertEquals("x-y", result.head().getStringValue());
        assertTrue(assertThrows(XPathException.class, () -> call("call", new ObjectValue<>(target),
                new StringValue("nosuch"), new SimpleArrayItem(members))).getMessage().contains("nosuch"));
    }

    @Test
    void sourceIsTheGlobalContextItem() throws XPathException {
        StringValue item = new StringValue("doc");
        // source returns the very item set as the controller's global context item.
        context.getController().setGlobalContextItem(item);
        assertSame(item, call("source").head());
    }

    @Test
    void globalJSCallsAreBoundToIxslCallOnTheWindow() throws XPathException {
        JSFunctionLibrary library = new JSFunctionLibrary();
        SymbolicName.F alert = new SymbolicName.F(new StructuredQName("js", GLOBAL_JS, "alert"), 1);
        // Only names in the global JS namespace are available; binding any other name gives null.
        assertTrue(library.isAvailable(alert));
        assertTrue(!library.isAvailable(new SymbolicName.F(new StructuredQName("", "urn:other", "alert"), 1)));
        IndependentContext env = new IndependentContext(config);
        env.setBaseURI("file:/base/");
        // The call is bound to ixsl:call with ixsl:window() as target, the function's local name
        // as a string and its arguments in a square array, and keeps the environment's base URI;
        // evaluating it fails because window refuses.
        Expression bound = library.bind(alert, new Expression[]{new StringLiteral("hi")}, env);
        assertEquals("call", localName(bound));
        assertEquals("file:/base/", bound.getRetainedStaticContext().getStaticBaseURIString());
        SystemFunctionCall call = (SystemFunctionCall) bound;
        assertEquals("window", localName(call.getArg(0)));
        assertEquals("alert", ((Literal) call.getArg(1)).getValue().getStringValue());
        assertInstanceOf(SquareArrayConstructor.class, call.getArg(2));
        assertTrue(assertThrows(XPathException.class, () -> bound.iterate(context)).getMessage().startsWith("ixsl:window"));
        assertNull(library.bind(new SymbolicName.F(new StructuredQName("", "urn:other", "f"), 0), new Expression[0], env));
    }

    @Test
    void instructionsCompileToCallsOfTheirFunctions() throws Exception {
        assertNull(new IXSLElementFactory().getExtensionClass("nosuch"));
        // The name attribute is trimmed of its spaces and the second argument is an empty string;
        // running the call refuses like the other browser-only functions.
        Expression remove = compile("<ixsl:remove-attribute name=' class '/>");
        assertEquals("remove-attribute", localName(remove));
        assertEquals("class", ((Literal) ((SystemFunctionCall) remove).getArg(0)).getValue().getStringValue());
        assertEquals("", ((Literal) ((SystemFunctionCall) remove).getArg(1)).getValue().getStringValue());
        assertTrue(assertThrows(XPathException.class, () -> remove.iterate(context)).getMessage()
                .startsWith("ixsl:remove-attribute is available only in"));

        // schedule-action compiles to a three-argument call whose first two arguments are "0" and
        // the document attribute.
        SystemFunctionCall schedule = (SystemFunctionCall) compile("<ixsl:schedule-action document='a.xml'/>");
        assertEquals(3, schedule.getTargetFunction().getArity());
        assertEquals("0", ((Literal) schedule.getArg(0)).getValue().getStringValue());
        assertEquals("a.xml", ((Literal) schedule.getArg(1)).getValue().getStringValue());
    }

    @Test
    void instructionsReportTheirStaticErrors() throws Exception {
        // A missing required attribute gives XTSE0010 and an unknown one XTSE0090; schedule-action
        // needs document, rejects xsl:sequence content and more than one xsl:call-template.
        assertEquals("XTSE0010", code(assertThrows(XPathException.class, () -> compile("<ixsl:remove-attribute/>"))));
        assertEquals("XTSE0090", code(assertThrows(XPathException.class,
                () -> compile("<ixsl:set-style name='color' colour='red'/>"))));
        assertEquals("XTSE0010", code(assertThrows(XPathException.class, () -> compile("<ixsl:schedule-action/>"))));
        assertEquals("XTSE0010", code(assertThrows(XPathException.class,
                () -> compile("<ixsl:schedule-action document='a'><xsl:sequence/></ixsl:schedule-action>"))));
        assertEquals("XTSE0010", code(assertThrows(XPathException.class, () -> compile(
                "<ixsl:schedule-action document='a'><xsl:call-template/><xsl:call-template/></ixsl:schedule-action>"))));
        // A single xsl:call-template passes validation; compiling it is the host's XSLT compiler's work.
        assertTrue(assertThrows(XPathException.class, () -> compile(
                "<ixsl:schedule-action document='a'><xsl:call-template/></ixsl:schedule-action>")).getMessage()
                .contains("XSLT compiler"));
        // set-property with both attributes present still fails here, with a message naming the
        // XPath compiler.
        assertTrue(assertThrows(XPathException.class, () -> compile("<ixsl:set-property name='p' select='1'/>"))
                .getMessage().contains("XPath compiler"));
    }
}
