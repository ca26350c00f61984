package com.welromex.ee.trans;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.AttributeSet;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.PrincipalStylesheetModule;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.style.StylesheetComponent;
import net.sf.saxon.style.XSLExpose;
import net.sf.saxon.style.XSLFunction;
import net.sf.saxon.style.XSLImportSchema;
import net.sf.saxon.style.XSLPackage;
import net.sf.saxon.style.XSLTemplate;
import net.sf.saxon.trans.ComponentTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.Type;

/**
 * This class represents the principal stylesheet module, extended with Saxon-EE
 * schema import, streamability checking, xsl:expose handling and sharing of global variables
 */

public class PrincipalStylesheetModuleEE extends PrincipalStylesheetModule {

    /**
     * This is keyed by the select expression, so lookups rely on Expression equals and hashCode. A
     * later variable with an equal expression replaces the earlier entry.
     */
    private Map<Expression, GlobalVariable> indexOfVariablesByInitializer = new HashMap<>();

    /**
     * Create a PrincipalStylesheetModule from a supplied document node.
     *
     * @param node An XSLPackage representing the package declaration at the root of the package
     */

    public PrincipalStylesheetModuleEE(XSLPackage node) throws XPathException {
        super(node);
    }

    /**
     * Import all the schema documents needed by this stylesheet, provided they were declared in xsl:import-schema elements
     */

    @Override
    protected void importSchemata() throws XPathException {
        boolean importsSchemas = false;
        // The first pass only detects imports, so the configuration lock is taken only when some
        // schema is imported.
        for (int i = topLevel.size() - 1; i >= 0; i--) {
            ComponentDeclaration decl = topLevel.get(i);
            if (decl.getSourceElement() instanceof XSLImportSchema) {
                importsSchemas = true;
            }
        }
        if (importsSchemas) {
            // Reading schemas and sealing namespaces both change the shared configuration. The
            // lock is held across both steps.
            synchronized (getConfiguration()) {
                for (int i = topLevel.size() - 1; i >= 0; i--) {
                    ComponentDeclaration decl = topLevel.get(i);
                    if (decl.getSourceElement() instanceof XSLImportSchema) {
                        ((XSLImportSchema) decl.getSourceElement()).readSchema();
                    }
                }
                // Seal the schema namespaces used by the package
                Configuration config = getConfiguration();
                // Sealing happens only after every xsl:import-schema has been read.
                for (String ns : getStylesheetPackage().getSchemaNamespaces()) {
                    config.sealNamespace(ns);
                }
            }
        }
    }

    /**
     * Perform streamability analysis on an XSLAttributeSet
     *
     * @param aset the attribute set to be analyzed
     */

    @Override
    protected void checkStreamability(AttributeSet aset) throws XPathException {
        List<String> reasons = new ArrayList<>();
        Expression body = aset.getBody();
        if (body != null) {
            // The context item may be of any type. The cast assumes the configuration returns a
            // ContextItemStaticInfoEE.
            ContextItemStaticInfo info = getConfiguration().makeContextItemStaticInfo(AnyItemType.getInstance(), true);
            ((ContextItemStaticInfoEE) info).setContainer(aset);
            PostureAndSweep ps = Streamability.getStreamability(body, info, reasons);
            // Any posture other than GROUNDED is reported as XTSE3430, with each reason on its own
            // line. A null body is never checked.
            if (ps.getPosture() != Posture.GROUNDED) {
                String message = "Attribute set " + aset.getObjectName().getDisplayName() +
                        " is declared streamable but is not actually streamable. ";
                for (String s : reasons) {
                    message += "\n    " + s;
                }
                XPathException err = new XPathException(message, "XTSE3430");
                err.setLocator(aset);
                compileError(err);
            }
        }
    }


    /**
     * Adjust the visibility of components according to the xsl:expose declarations
     *
     * @throws net.sf.saxon.trans.XPathException
     *          if an error occurs
     */

    @Override
    public void adjustExposedVisibility() throws XPathException {

        List<XSLExpose> exposeDeclarations = new ArrayList<>();
        for (ComponentDeclaration decl : topLevel) {
            if (decl.getSourceElement() instanceof XSLExpose) {
                // Inserting at the front reverses declaration order. The last xsl:expose in the
                // module is therefore tried first, and it wins.
                exposeDeclarations.add(0, (XSLExpose) decl.getSourceElement());
            }
        }
        // With no xsl:expose, every component keeps its visibility.
        if (exposeDeclarations.isEmpty()) {
            return;
        }
        NamePool pool = getConfiguration().getNamePool();
        for (ComponentDeclaration decl : topLevel) {
            StyleElement e = decl.getSourceElement();
            int fp = e.getFingerprint();
            // only variables, attribute sets, functions, modes and named templates are considered
            if (fp != StandardNames.XSL_VARIABLE && fp != StandardNames.XSL_ATTRIBUTE_SET &&
                    fp != StandardNames.XSL_FUNCTION && fp != StandardNames.XSL_MODE &&
                    (fp != StandardNames.XSL_TEMPLATE || ((XSLTemplate) e).getTemplateName() == null)) {
                continue;
            }
            Component component;
            if (fp == StandardNames.XSL_MODE) {
                // a mode: its component is held by the rule manager
                component = getRuleManager().obtainMode(e.getObjectName(), false).getDeclaringComponent();
            } else {
                component = ((StylesheetComponent) e).getActor().getDeclaringComponent();
            }
            // An arity of -1 tests the name alone. Functions also get a name-and-arity test, so an
            // explicit entry of either form matches.
            ComponentTest exactNameTest = new ComponentTest(e.getFingerprint(),
                    new NameTest(Type.ELEMENT, new FingerprintedQName(e.getObjectName(), pool), pool),
                    -1);
            ComponentTest exactFunctionTest = null;
            if (fp == StandardNames.XSL_FUNCTION) {
                exactFunctionTest = new ComponentTest(fp,
                        new NameTest(Type.ELEMENT, new FingerprintedQName(e.getObjectName(), pool), pool),
                        ((XSLFunction) e).getNumberOfArguments());
            }
            boolean matched = false;
            for (XSLExpose exposure : exposeDeclarations) {
                Set<ComponentTest> explicitComponentTests = exposure.getExplicitComponentTests();
                if (explicitComponentTests.contains(exactNameTest) ||
                        (exactFunctionTest != null && explicitComponentTests.contains(exactFunctionTest))) {
                    // An explicit match applies only the first, meaning last-declared, matching
                    // xsl:expose, and it bypasses wildcards.
                    component.setVisibility(exposure.getVisibility(), false);
                    matched = true;
                    break;
                }
            }
            // Wildcards apply only when nothing matched explicitly and the declaration has no
            // visibility attribute of its own.
            if (!matched && e.getAttributeValue("", "visibility") == null) {
                find:
                {
                    // Partial wildcards are tried in a separate first pass, so they beat any other
                    // wildcard regardless of which xsl:expose holds them.
                    for (XSLExpose exposure : exposeDeclarations) {
                        for (ComponentTest test : exposure.getWildcardComponentTests()) {
                            if (test.isPartialWildcard() && test.matches(component.getActor())) {
                                component.setVisibility(exposure.getVisibility(), false);
                                break find;
                            }
                        }
                    }
                    for (XSLExpose exposure : exposeDeclarations) {
                        for (ComponentTest test : exposure.getWildcardComponentTests()) {
                            if (test.matches(component.getActor())) {
                                component.setVisibility(exposure.getVisibility(), false);
                                break find;
                            }
                        }
                    }
                }
            }
        }

    }


    /**
     * Test whether similar global variable declarations can share the same compiled form. This is possible
     * only if the variable has a select expression, is neither assignable nor a parameter, and the
     * select expression does not carry the 0x800 dependency flag.
     */

    private static boolean isVariableReusable(GlobalVariable var) {
        Expression select = var.getSelectExpression();
        return select != null && !var.isAssignable() && !(var instanceof GlobalParam) &&
                (select.getDependencies() & 0x800) == 0;
    }

    /**
     * Add a global variable declaration to the Stylesheet.
     *
     * @param var the variable to be added
     */

    @Override
    public void addGlobalVariable(GlobalVariable var) {
        super.addGlobalVariable(var);
        if (isVariableReusable(var)) {
            // Only reusable variables are indexed, so getEquivalentVariable never returns an
            // assignable variable or a parameter.
            indexOfVariablesByInitializer.put(var.getSelectExpression(), var);
        }
    }

    /**
     * Get a previously declared global variable that has exactly the same expression as its child.
     * Return null if not found.
     */

    @Override
    public GlobalVariable getEquivalentVariable(Expression select) {
        // This returns null when no indexed variable has an equal select expression.
        return indexOfVariablesByInitializer.get(select);
    }

}
