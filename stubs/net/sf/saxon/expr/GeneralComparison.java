/* Stand-in for the host engine's GeneralComparison: compares two sequences with "=", "<" and the like. */
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.UntypedAtomicValue;

public class GeneralComparison extends Expression implements ComparisonExpression {

    private final Operand lhs;
    private final Operand rhs;
    private final int operator;
    private AtomicComparer comparer = new GenericAtomicComparer(CodepointCollator.getInstance(), null);

    public GeneralComparison(Expression p0, int operator, Expression p1) {
        // This stub wraps each operand in an Atomizer when it is built, and getLhsExpression and
        // getRhsExpression strip it off again, unlike Saxon's GeneralComparison, which keeps the
        // operand expressions as given.
        lhs = new Operand(this, new Atomizer(p0), OperandRole.ATOMIC_SEQUENCE);
        rhs = new Operand(this, new Atomizer(p1), OperandRole.ATOMIC_SEQUENCE);
        this.operator = operator;
    }

    public Iterable<Operand> operands() {
        return operandList(lhs, rhs);
    }

    public Expression getLhsExpression() {
        return ((Atomizer) lhs.getChildExpression()).getBaseExpression();
    }

    public Expression getRhsExpression() {
        return ((Atomizer) rhs.getChildExpression()).getBaseExpression();
    }

    public int getOperator() {
        return operator;
    }

    public void setAtomicComparer(AtomicComparer comparer) {
        this.comparer = comparer;
    }

    public AtomicComparer getAtomicComparer() {
        return comparer;
    }

    public boolean convertsUntypedToOther() {
        return true;
    }

    public ItemType getItemType() {
        return BuiltInAtomicType.BOOLEAN;
    }

    public int computeCardinality() {
        return StaticProperty.EXACTLY_ONE;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        return BooleanValue.get(effectiveBooleanValue(context));
    }

    /** True if some pair of atomized values satisfies the operator; untyped values take the other value's type. */
    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        AtomicComparer comp = comparer.provideContext(context);
        SequenceIterator left = lhs.getChildExpression().iterate(context);
        for (Item a; (a = left.next()) != null; ) {
            SequenceIterator right = rhs.getChildExpression().iterate(context);
            for (Item b; (b = right.next()) != null; ) {
                int c = comp.compareAtomicValues(convert((AtomicValue) a, (AtomicValue) b), convert((AtomicValue) b, (AtomicValue) a));
                if (operator == Token.EQUALS ? c == 0 : operator == Token.NE ? c != 0 : operator == Token.LT ? c < 0
                        : operator == Token.GT ? c > 0 : operator == Token.LE ? c <= 0 : c >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private AtomicValue convert(AtomicValue value, AtomicValue other) throws XPathException {
        if (!(value instanceof UntypedAtomicValue) || other instanceof UntypedAtomicValue) {
            return value;
        }
        BuiltInAtomicType type = other.getPrimitiveType().isNumeric() ? BuiltInAtomicType.DOUBLE : other.getPrimitiveType();
        ConversionResult result = Converter.convert(value, type, null);
        if (result instanceof ValidationFailure) {
            XPathException e = new XPathException(((ValidationFailure) result).getMessage());
            e.setErrorCode("FORG0001");
            throw e;
        }
        return (AtomicValue) result;
    }

    public Expression copy(RebindingMap rebindings) {
        GeneralComparison gc = new GeneralComparison(getLhsExpression().copy(rebindings), operator,
                getRhsExpression().copy(rebindings));
        gc.setAtomicComparer(comparer);
        return gc;
    }

    public String getExpressionName() {
        return "gc";
    }

    /** Writes the operator and the comparer as attributes, and the operands before atomization as children. */
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement(getExpressionName(), this);
        out.emitAttribute("op", Token.tokens[operator]);
        out.emitAttribute("comp", comparer.save());
        getLhsExpression().export(out);
        getRhsExpression().export(out);
        out.endElement();
    }

    public String getStreamerName() {
        return "GeneralComparison";
    }
}
