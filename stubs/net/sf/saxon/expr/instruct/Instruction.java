/* Stand-in for the host engine's Instruction: an expression compiled from an XSLT instruction. */
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;

public abstract class Instruction extends Expression {

    public boolean isInstruction() {
        return true;
    }

    public ItemType getItemType() {
        return AnyItemType.getInstance();
    }

    /** Evaluates the values of xsl:with-param children. */
    public static ParameterSet assembleParams(XPathContext context, WithParam[] params) throws XPathException {
        ParameterSet set = new ParameterSet();
        for (WithParam param : params) {
            set.put(param.getVariableQName(), ExpressionTool.eagerEvaluate(param.getSelectExpression(), context));
        }
        return set;
    }

    public static ParameterSet assembleTunnelParams(XPathContext context, WithParam[] params) throws XPathException {
        // This is the same as assembleParams here; Saxon keeps the tunnel parameters already in
        // the context and adds these to them.
        return assembleParams(context, params);
    }
}
