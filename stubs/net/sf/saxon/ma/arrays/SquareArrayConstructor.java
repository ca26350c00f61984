/* Stand-in for the host engine's SquareArrayConstructor: the expression [a, b, ...], one member per operand. */
package net.sf.saxon.ma.arrays;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.SequenceExtent;

public class SquareArrayConstructor extends Expression {

    private final List<Operand> operanda = new ArrayList<>();

    public SquareArrayConstructor(List<Expression> children) {
        for (Expression child : children) {
            operanda.add(new Operand(this, child, OperandRole.ATOMIC_SEQUENCE));
        }
    }

    public Iterable<Operand> operands() {
        return operanda;
    }

    public Expression getOperand(int i) {
        return operanda.get(i).getChildExpression();
    }

    public ItemType getItemType() {
        return ArrayItemType.getInstance();
    }

    public int computeCardinality() {
        return StaticProperty.EXACTLY_ONE;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        List<GroundedValue> members = new ArrayList<>();
        for (Operand o : operanda) {
            members.add(SequenceExtent.makeSequenceExtent(o.getChildExpression().iterate(context)));
        }
        return new SimpleArrayItem(members);
    }

    public Expression copy(RebindingMap rebindings) {
        List<Expression> children = new ArrayList<>();
        for (Operand o : operanda) {
            children.add(o.getChildExpression().copy(rebindings));
        }
        return new SquareArrayConstructor(children);
    }

    public String getExpressionName() {
        return "arrayBlock";
    }
}
