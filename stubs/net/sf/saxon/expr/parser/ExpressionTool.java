/* Stand-in for the host engine's ExpressionTool, with only the members this project calls. */
package net.sf.saxon.expr.parser;

import java.util.Arrays;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

public final class ExpressionTool {

    private ExpressionTool() {
    }

    /** The effective boolean value of a sequence, under the rules of XPath. */
    public static boolean effectiveBooleanValue(SequenceIterator iterator) throws XPathException {
        Item first = iterator.next();
        if (first == null) {
            return false;
        }
        if (first instanceof NodeInfo) {
            return true;
        }
        if (iterator.next() != null) {
            XPathException e = new XPathException("Effective boolean value is not defined for a sequence of two or more atomic values");
            e.setErrorCode("FORG0006");
            throw e;
        }
        return first.effectiveBooleanValue();
    }

    /** The effective boolean value of a single item. */
    public static boolean effectiveBooleanValue(Item item) throws XPathException {
        return item instanceof NodeInfo || item.effectiveBooleanValue();
    }

    public static void ebvError(String reason) throws XPathException {
        XPathException e = new XPathException("Effective boolean value is not defined for " + reason);
        e.setErrorCode("FORG0006");
        throw e;
    }

    public static Sequence eagerEvaluate(Expression exp, XPathContext context) throws XPathException {
        return SequenceExtent.makeSequenceExtent(exp.iterate(context));
    }

    /** Evaluates an expression; the stand-in evaluates every expression eagerly. */
    public static Sequence evaluate(Expression exp, int evaluationMode, XPathContext context, int ref) throws XPathException {
        return eagerEvaluate(exp, context);
    }

    /** The nearest ancestor for which the expression is within an operand that has a new focus, or null. */
    public static Expression getFocusSettingContainer(Expression exp) {
        for (Expression child = exp, parent = exp.getParentExpression(); parent != null;
             child = parent, parent = parent.getParentExpression()) {
            for (Operand o : parent.operands()) {
                if (o.getChildExpression() == child && !o.hasSameFocus()) {
                    return parent;
                }
            }
        }
        return null;
    }

    public static boolean dependsOnFocus(Expression exp) {
        return (exp.getDependencies() & StaticProperty.DEPENDS_ON_FOCUS) != 0;
    }

    public static boolean dependsOnVariable(Expression exp, Binding[] bindingList) {
        // A null bindingList throws here once a variable reference is met, as Arrays.asList
        // rejects a null array; Saxon returns false for a null or empty list.
        if (exp instanceof VariableReference && Arrays.asList(bindingList).contains(((VariableReference) exp).getBinding())) {
            return true;
        }
        for (Operand o : exp.operands()) {
            if (dependsOnVariable(o.getChildExpression(), bindingList)) {
                return true;
            }
        }
        return false;
    }

    public static void copyLocationInfo(Expression from, Expression to) {
        // There is no null check here; Saxon skips the copy when either expression is null.
        to.setLocation(from.getLocation());
    }
}
