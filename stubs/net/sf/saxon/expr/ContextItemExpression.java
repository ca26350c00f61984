/* Stand-in for the host engine's ContextItemExpression: the expression ".". */
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;

public class ContextItemExpression extends Expression {

    private ContextItemStaticInfo staticInfo;

    public ItemType getItemType() {
        // The result is always any item type here, while Saxon's expression reports the context
        // item type taken from the info given to setStaticInfo.
        return AnyItemType.getInstance();
    }

    public int computeCardinality() {
        return StaticProperty.EXACTLY_ONE;
    }

    public int computeDependencies() {
        return StaticProperty.DEPENDS_ON_CONTEXT_ITEM;
    }

    public int getImplementationMethod() {
        return EVALUATE_METHOD;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        Item item = context.getContextItem();
        if (item == null) {
            XPathException e = new XPathException("The context item is absent");
            e.setErrorCode("XPDY0002");
            throw e;
        }
        return item;
    }

    public Expression copy(RebindingMap rebindings) {
        return new ContextItemExpression();
    }

    public String getExpressionName() {
        return "dot";
    }

    public String getStreamerName() {
        return "ContextItemExpr";
    }

    public void setStaticInfo(ContextItemStaticInfo info) {
        staticInfo = info;
    }

    public String toShortString() {
        return ".";
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ContextItemExpression;
    }

    @Override
    public int hashCode() {
        return 77;
    }
}
