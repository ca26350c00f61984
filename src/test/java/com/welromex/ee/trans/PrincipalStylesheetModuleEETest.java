/*
 * Tests the enterprise principal stylesheet module against small xsl:package trees. module()
 * parses the given declarations inside a package element and turns each element into the style
 * element class that its local name selects. It records the package's children in order in
 * declarations and wraps the package in a new module. Tests then call adjustExposedVisibility,
 * importSchemata, checkStreamability or the global-variable registry, and check the result on the
 * recorded declarations or on the module. declarations only grows, so the indices used in a test
 * hold only for that test's first module() call.
 */
package com.welromex.ee.trans;

import static com.welromex.ee.stream.StreamTests.CONFIG;
import static com.welromex.ee.stream.StreamTests.call;
import static com.welromex.ee.stream.StreamTests.literal;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.welromex.ee.stream.StreamTests;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.AttributeSet;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.style.XSLExpose;
import net.sf.saxon.style.XSLFunction;
import net.sf.saxon.style.XSLImportSchema;
import net.sf.saxon.style.XSLPackage;
import net.sf.saxon.style.XSLTemplate;
import net.sf.saxon.trans.Visibility;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.tiny.TinyBuilder;

import org.junit.jupiter.api.Test;

class PrincipalStylesheetModuleEETest {

    /**
     * The package's children in document order, appended by every module() call. Index 0 is the
     * first declaration of the first package built in the test.
     */
    final List<StyleElement> declarations = new ArrayList<>();

    /** The package's elements, each made a style element of its class, as the stylesheet builder does. */
    PrincipalStylesheetModuleEE module(String xml) throws Exception {
        TinyBuilder builder = new TinyBuilder(new PipelineConfiguration(CONFIG));
        // The XSLT namespace wrapper is added here, so callers pass only the bare declarations.
        StreamTests.send("<xsl:package xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>" + xml + "</xsl:package>", builder);
        // The document's first element child is the xsl:package element. The cast relies on
        // styleElement mapping the local name "package" to XSLPackage.
        XSLPackage pack = (XSLPackage) styleElement(builder.getCurrentRoot().iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT).next());
        // The iterator has no node test. The cast to StyleElement therefore relies on the
        // package's children being the style elements it was initialised with.
        AxisIterator iter = pack.iterateAxis(AxisInfo.CHILD);
        for (NodeInfo e; (e = iter.next()) != null; ) {
            declarations.add((StyleElement) e);
        }
        return new PrincipalStylesheetModuleEE(pack);
    }

    /**
     * Builds the tree bottom up: children are converted first, so each element is initialised with
     * its finished child list. The class is chosen by local name alone, namespace ignored. Any
     * other name, such as param or mode, gets an anonymous plain StyleElement.
     */
    static StyleElement styleElement(NodeInfo node) {
        List<StyleElement> children = new ArrayList<>();
        AxisIterator iter = node.iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT);
        for (NodeInfo child; (child = iter.next()) != null; ) {
            children.add(styleElement(child));
        }
        StyleElement element = switch (node.getLocalPart()) {
            case "package" -> new XSLPackage();
            case "function" -> new XSLFunction();
            case "template" -> new XSLTemplate();
            case "expose" -> new XSLExpose();
            case "import-schema" -> new XSLImportSchema();
            default -> new StyleElement() {
            };
        };
        element.initialise(node, children);
        return element;
    }

    @Test
    void exposeSetsVisibilityByExplicitNameThenPartialThenFullWildcard() throws Exception {
        // Expected outcomes: f ends final, g ends abstract because the Q{u}* wildcard overrides
        // the full '*', h stays private as declared, and k gets public from '*'. The named
        // template t gets public. Mode Q{u}m is named explicitly as final, while Q{q}m2 gets
        // public through Q{q}*.
        PrincipalStylesheetModuleEE module = module("<xsl:function name='Q{u}f'><xsl:param name='a'/><xsl:param name='b'/></xsl:function>"
                + "<xsl:function name='Q{u}g'/><xsl:function name='Q{v}h' visibility='private'/><xsl:function name='Q{v}k'/>"
                + "<xsl:template name='Q{u}t'/><xsl:template match='x'/><xsl:mode name='Q{u}m'/><xsl:mode name='Q{q}m2'/>"
                + "<xsl:expose component='function' names='Q{u}f#2' visibility='public'/>"
                + "<xsl:expose component='function' names='Q{u}f' visibility='final'/>"
                + "<xsl:expose component='function' names='*' visibility='public'/>"
                + "<xsl:expose component='function' names='Q{u}*' visibility='abstract'/>"
                + "<xsl:expose component='template' names='*' visibility='public'/>"
                + "<xsl:expose component='mode' names='Q{u}m' visibility='final'/>"
                + "<xsl:expose component='mode' names='Q{q}*' visibility='public'/>");
        module.adjustExposedVisibility();
        List<Visibility> visibilities = new ArrayList<>();
        // The first four declarations are the functions f, g, h and k, in document order. Index 4
        // is the named template t.
        for (StyleElement e : declarations.subList(0, 4)) {
            visibilities.add(((XSLFunction) e).getActor().getDeclaringComponent().getVisibility());
        }
        assertEquals(List.of(Visibility.FINAL, Visibility.ABSTRACT, Visibility.PRIVATE, Visibility.PUBLIC), visibilities);
        assertEquals(Visibility.PUBLIC, ((XSLTemplate) declarations.get(4)).getActor()
                .getDeclaringComponent().getVisibility());
        // Modes have no declaration list entry, so their visibility is read from the module's rule
        // manager by name.
        assertEquals(Visibility.FINAL, module.getRuleManager().obtainMode(new StructuredQName("", "u", "m"), false)
                .getDeclaringComponent().getVisibility());
        assertEquals(Visibility.PUBLIC, module.getRuleManager().obtainMode(new StructuredQName("", "q", "m2"), false)
                .getDeclaringComponent().getVisibility());
    }

    @Test
    void schemasAreReadByTheHostsSchemaProcessor() throws Exception {
        // A package with no import-schema declaration needs no schema processor and imports
        // without error. One with import-schema fails with a message naming the schema location.
        module("<xsl:function name='Q{u}f'/>").importSchemata();
        XPathException e = assertThrows(XPathException.class,
                () -> module("<xsl:import-schema schema-location='s.xsd'/>").importSchemata());
        assertEquals("Cannot read the schema s.xsd: the host engine's schema processor is not part of this stand-in", e.getMessage());
    }

    @Test
    void aStreamableAttributeSetMustHaveAGroundedBody() throws Exception {
        // An empty package is enough, because the attribute set is handed to checkStreamability
        // directly.
        PrincipalStylesheetModuleEE module = module("");
        // The anonymous subclass forces isDeclaredStreamable to true, so the check applies to this
        // set.
        AttributeSet aset = new AttributeSet() {
            public boolean isDeclaredStreamable() {
                return true;
            }
        };
        aset.setName(new StructuredQName("", "", "as"));
        // data() atomizes the context item, giving a grounded body, which is accepted. A bare
        // context item yields the node itself, which is rejected below with XTSE3430.
        Expression grounded = call("data", new ContextItemExpression());
        aset.setBody(grounded);
        module.checkStreamability(aset);
        Expression striding = new ContextItemExpression();
        striding.setRetainedStaticContext(StreamTests.RSC);
        aset.setBody(striding);
        XPathException e = assertThrows(XPathException.class, () -> module.checkStreamability(aset));
        assertEquals("XTSE3430", e.getErrorCodeQName().getLocalPart());
        // The message names the set by its local name "as".
        assertEquals("Attribute set as is declared streamable but is not actually streamable. ", e.getMessage());
    }

    @Test
    void onlyPlainVariablesAreSharedByTheirSelectExpressions() throws Exception {
        PrincipalStylesheetModuleEE module = module("");
        // Two plain variables share the select value "x"; the param p and the assignable variable
        // c have their own values.
        GlobalVariable[] vars = {new GlobalVariable(new StructuredQName("", "", "a")), new GlobalVariable(new StructuredQName("", "", "b")),
                new GlobalParam(new StructuredQName("", "", "p")), new GlobalVariable(new StructuredQName("", "", "c"))};
        vars[0].setSelectExpression(literal("x"));
        vars[1].setSelectExpression(literal("x"));
        vars[2].setSelectExpression(literal("y"));
        vars[3].setSelectExpression(literal("z"));
        vars[3].setAssignable(true);
        for (GlobalVariable var : vars) {
            module.addGlobalVariable(var);
        }
        // Of the two variables matching "x", the later-registered b is the one expected back.
        assertSame(vars[1], module.getEquivalentVariable(literal("x")));
        // Neither a global param nor an assignable variable is ever offered as an equivalent, so
        // "y" and "z" give null.
        assertNull(module.getEquivalentVariable(literal("y")));
        assertNull(module.getEquivalentVariable(literal("z")));
    }
}
