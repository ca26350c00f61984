/* Stand-in for the host engine's Literal: an expression whose value is fixed. */
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;

public class Literal extends Expression {

    private final GroundedValue value;

    protected Literal(GroundedValue value) {
        this.value = value;
    }

    public static Literal makeLiteral(GroundedValue value) {
        return new Literal(value);
    }

    public static Literal makeEmptySequence() {
        return new Literal(EmptySequence.getInstance());
    }

    public GroundedValue getValue() {
        return value;
    }

    public ItemType getItemType() {
        Item item = value.itemAt(0);
        // Only a single atomic item gives a precise type here. Empty or longer values give the
        // any-item type, whereas Saxon derives a common type from all the items.
        return value.getLength() == 1 && item instanceof AtomicValue ? ((AtomicValue) item).getPrimitiveType()
                : AnyItemType.getInstance();
    }

    public int computeCardinality() {
        return value.getLength() == 0 ? StaticProperty.ALLOWS_ZERO : value.getLength() == 1 ? StaticProperty.EXACTLY_ONE
                : StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return value.iterate();
    }

    public Expression copy(RebindingMap rebindings) {
        return new Literal(value);
    }

    public String getExpressionName() {
        return "literal";
    }

    public String toShortString() {
        return "(" + value.getLength() + " items)";
    }

    /** Literals are equal when their items are of the same classes with the same string values. */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Literal) || ((Literal) other).value.getLength() != value.getLength()) {
            return false;
        }
        for (int i = 0; i < value.getLength(); i++) {
            Item a = value.itemAt(i);
            Item b = ((Literal) other).value.itemAt(i);
            if (a.getClass() != b.getClass() || !a.getStringValue().equals(b.getStringValue())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return value.getLength();
    }

    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement(getExpressionName(), this);
        out.emitAttribute("val", value.getStringValue());
        out.endElement();
    }
}
