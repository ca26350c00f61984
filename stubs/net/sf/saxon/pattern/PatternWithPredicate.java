/* Stand-in for the host engine's PatternWithPredicate: a pattern whose items must also satisfy a predicate. */
package net.sf.saxon.pattern;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.type.ItemType;

public class PatternWithPredicate extends Pattern {

    private final Pattern basePattern;
    private final Expression predicate;

    public PatternWithPredicate(Pattern basePattern, Expression predicate) {
        this.basePattern = basePattern;
        this.predicate = predicate;
    }

    public Pattern getBasePattern() {
        return basePattern;
    }

    public Expression getPredicate() {
        return predicate;
    }

    /** The base pattern matches, and the predicate is true with the item as the focus. */
    public boolean matches(Item item, XPathContext context) throws XPathException {
        if (!basePattern.matches(item, context)) {
            return false;
        }
        XPathContext c2 = context.newMinorContext();
        c2.setCurrentIterator(new ManualIterator(item));
        return predicate.effectiveBooleanValue(c2);
    }

    public ItemType getItemType() {
        return basePattern.getItemType();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PatternWithPredicate && ((PatternWithPredicate) other).basePattern.equals(basePattern)
                && ((PatternWithPredicate) other).predicate.equals(predicate);
    }

    @Override
    public int hashCode() {
        return basePattern.hashCode() ^ predicate.hashCode();
    }
}
