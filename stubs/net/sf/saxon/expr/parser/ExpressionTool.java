/* Stand-in for the host engine's ExpressionTool, with only the members this project calls. */
package net.sf.saxon.expr.parser;

import java.util.Arrays;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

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

    public static boolean dependsOnFocus(Expression exp) {
        return (exp.getDependencies() & StaticProperty.DEPENDS_ON_FOCUS) != 0;
    }

    public static boolean dependsOnVariable(Expression exp, Binding[] bindingList) {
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
        to.setLocation(from.getLocation());
    }
}
