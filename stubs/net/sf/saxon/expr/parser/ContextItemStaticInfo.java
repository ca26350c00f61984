/* Stand-in for the host engine's ContextItemStaticInfo: what is known statically about the context item. */
package net.sf.saxon.expr.parser;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.type.ItemType;

public class ContextItemStaticInfo {

    /** The context item is absent. */
    public static final ContextItemStaticInfo ABSENT = new ContextItemStaticInfo(ErrorType.getInstance(), true);

    private final ItemType itemType;
    private Expression contextSettingExpression;

    public ContextItemStaticInfo(ItemType itemType, boolean contextMaybeUndefined) {
        // contextMaybeUndefined is ignored here; Saxon keeps it for isContextMaybeUndefined to
        // report.
        this.itemType = itemType;
    }

    public ItemType getItemType() {
        return itemType;
    }

    /** The expression that sets the context item, if known. */
    public void setContextSettingExpression(Expression expression) {
        contextSettingExpression = expression;
    }

    public Expression getContextSettingExpression() {
        return contextSettingExpression;
    }

    /** Streaming postures are not part of the host engine. */
    public void setContextPostureStriding() {
    }

    public boolean isStrictStreamabilityRules() {
        return false;
    }
}
