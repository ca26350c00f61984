/* Stand-in for the host engine's PrincipalStylesheetModule: the package being compiled, with its top-level
 * declarations and modes. The compiler's phases, which call the hooks below, are not part of this stand-in. */
package net.sf.saxon.style;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.AttributeSet;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.RuleManager;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;

public class PrincipalStylesheetModule {

    protected final List<ComponentDeclaration> topLevel = new ArrayList<>();
    private final XSLPackage packageElement;
    private final StylesheetPackage stylesheetPackage = new StylesheetPackage();
    private final RuleManager ruleManager = new RuleManager();

    /** Declares the top-level elements of the package, and the modes that xsl:mode declares. */
    public PrincipalStylesheetModule(XSLPackage node) throws XPathException {
        packageElement = node;
        AxisIterator children = node.iterateAxis(AxisInfo.CHILD);
        for (NodeInfo child; (child = children.next()) != null; ) {
            if (child instanceof StyleElement) {
                topLevel.add(new ComponentDeclaration((StyleElement) child));
                if (child.getFingerprint() == StandardNames.XSL_MODE) {
                    ruleManager.obtainMode(((StyleElement) child).getObjectName(), true);
                }
            }
        }
    }

    public Configuration getConfiguration() {
        return packageElement.getConfiguration();
    }

    public StylesheetPackage getStylesheetPackage() {
        return stylesheetPackage;
    }

    public RuleManager getRuleManager() {
        return ruleManager;
    }

    /** Reports a static error; the stand-in stops at the first. */
    public void compileError(XPathException error) throws XPathException {
        throw error;
    }

    // The host's own editions import no schema, check no streamability, expose nothing and share no variables.

    protected void importSchemata() throws XPathException {
    }

    protected void checkStreamability(AttributeSet aset) throws XPathException {
    }

    public void adjustExposedVisibility() throws XPathException {
    }

    public void addGlobalVariable(GlobalVariable var) {
    }

    public GlobalVariable getEquivalentVariable(Expression select) {
        return null;
    }
}
