/*
 * Turns the elements of an export file into expressions. loadExpression looks up a loader in eMap
 * by the element's local name and falls back to the superclass. Loaders read their operands by
 * calling back into helpers such as getFirstChildExpression, which recurse through loadExpression.
 * load wraps one such read in a new package on packStack and afterwards runs the completion
 * actions queued meanwhile.
 */
package com.welromex.trans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.trans.PackageLoaderHE;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;

/**
 * Loads a package of the professional edition from an export file. An export element is loaded by
 * the ExpressionLoader registered in eMap under its local name, where there is one: the editions
 * register the loaders of their own constructs there. Other elements are host expressions.
 */
public class PackageLoaderPE extends PackageLoaderHE {

    /** Makes the expression that an export element stands for. */
    public interface ExpressionLoader {
        Expression loadFrom(PackageLoaderPE loader, NodeInfo element) throws XPathException;
    }

    /** Work left until the whole package has been read. */
    public interface Action {
        void perform() throws XPathException;
    }

    /**
     * Static, so a loader registered here is seen by every PackageLoaderPE instance. It is keyed
     * by local name only, so the element's namespace plays no part in the lookup.
     */
    protected static final Map<String, ExpressionLoader> eMap = new HashMap<>();

    /** The licensed feature of the enterprise edition's XSLT, as DominoTree tests it. */
    private static final int ENTERPRISE_XSLT = 2;

    private final Stack<StylesheetPackage> packStack = new Stack<>();
    /**
     * Filled by addCompletionAction while a load is under way, and emptied when the load ends.
     */
    private final List<Action> completionActions = new ArrayList<>();

    public PackageLoaderPE(Configuration config) {
        super(config);
    }

    /**
     * Load the expression of an export element, read as the content of a new package, and then
     * perform the actions left until the package is complete.
     */
    public Expression load(NodeInfo element) throws XPathException {
        // A fresh package is pushed for the duration of the load and popped in finally, so the
        // stack is left as found even if loading fails.
        packStack.push(new StylesheetPackage());
        try {
            Expression exp = loadExpression(element);
            // Actions run only after the whole expression tree has been read, in the order they
            // were added.
            for (Action action : completionActions) {
                action.perform();
            }
            return exp;
        } finally {
            // Clearing here, whether or not the load succeeded, means queued actions never carry
            // over into the next load.
            completionActions.clear();
            packStack.pop();
        }
    }

    @Override
    public Expression loadExpression(NodeInfo element) throws XPathException {
        ExpressionLoader loader = eMap.get(element.getLocalPart());
        return loader == null ? super.loadExpression(element) : loader.loadFrom(this, element);
    }

    /** The code of a comparison operator written as text, such as "=" or "&lt;=". */
    public static int getOperator(String operator) throws XPathException {
        // The operator's code is its index in Token.tokens. Null entries are skipped, and the
        // first entry with equal text wins.
        for (int i = 0; i < Token.tokens.length; i++) {
            if (Token.tokens[i] != null && Token.tokens[i].equals(operator)) {
                return i;
            }
        }
        throw new XPathException("Unknown operator " + operator + " in the export file");
    }

    private Expression getChildExpression(NodeInfo element, int n) throws XPathException {
        // Only element children count, so text and comments between operands do not shift n.
        AxisIterator children = element.iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT);
        NodeInfo child = children.next();
        // n is zero-based: n = 1 skips one element child and loads the second. Fewer children than
        // needed leave child null.
        for (int i = 0; i < n && child != null; i++) {
            child = children.next();
        }
        if (child == null) {
            throw new XPathException("The export element " + element.getLocalPart() + " lacks an operand");
        }
        return loadExpression(child);
    }

    public Expression getFirstChildExpression(NodeInfo element) throws XPathException {
        return getChildExpression(element, 0);
    }

    public Expression getSecondChildExpression(NodeInfo element) throws XPathException {
        return getChildExpression(element, 1);
    }

    /** The expression of the child element with the given role attribute, or null if there is none. */
    public Expression getExpressionWithRole(NodeInfo element, String role) throws XPathException {
        AxisIterator children = element.iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT);
        for (NodeInfo child; (child = children.next()) != null; ) {
            // The role attribute is looked for in no namespace. Children without it give null and
            // never match, and the first matching child is the one loaded.
            if (role.equals(child.getAttributeValue("", "role"))) {
                return loadExpression(child);
            }
        }
        return null;
    }

    /** The comparer saved by AtomicComparer.save(), such as GAC|collation-URI. */
    public AtomicComparer makeAtomicComparer(String name, NodeInfo element) throws XPathException {
        // For GAC|u, the text after the four-character prefix, u, is looked up as a collation URI.
        // A name without the prefix, or a lookup that gives null, leads to the error below.
        StringCollator collator = name != null && name.startsWith("GAC|") ? getConfiguration().getCollation(name.substring(4)) : null;
        if (collator == null) {
            throw new XPathException("Unknown comparer " + name + " on the export element " + element.getLocalPart());
        }
        return new GenericAtomicComparer(collator, null);
    }

    /** Fails unless the configuration is licensed for the enterprise edition. */
    public void needsEELicense(String featureName) throws XPathException {
        if (!getConfiguration().isLicensedFeature(ENTERPRISE_XSLT)) {
            throw new XPathException("The export file uses " + featureName
                    + ", which needs a licence for the enterprise edition");
        }
    }

    /** The value of an integer attribute, or Integer.MIN_VALUE if it is absent. */
    public int getIntegerAttribute(NodeInfo element, String name) {
        String value = element.getAttributeValue("", name);
        // An absent attribute yields Integer.MIN_VALUE, so a stored value of that number cannot be
        // told apart from absence. Text that is not an integer throws NumberFormatException.
        return value == null ? Integer.MIN_VALUE : Integer.parseInt(value);
    }

    /** The value of an attribute written as an EQName, or null if it is absent. */
    public StructuredQName getQNameAttribute(NodeInfo element, String name) {
        String value = element.getAttributeValue("", name);
        // StructuredQName.fromEQName reads names written as Q{uri}local.
        return value == null ? null : StructuredQName.fromEQName(value);
    }

    public void addCompletionAction(Action action) {
        completionActions.add(action);
    }

    /** The packages being loaded, the innermost on top. */
    public Stack<StylesheetPackage> getPackStack() {
        return packStack;
    }

    public StylesheetPackage getPackage() {
        return packStack.firstElement();
    }

    /** Make the function that a function element of the export declares, given its flags. */
    protected UserFunction makeFunction(String flags) {
        // The flags are not consulted here, and a plain UserFunction is returned; a subclass can
        // override this to act on them.
        return new UserFunction();
    }
}
