/* Stand-in for the host engine's Block: a sequence constructor, whose children's results are concatenated. */
package net.sf.saxon.expr.instruct;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;

public class Block extends Instruction {

    private final Operand[] children;

    public Block(Expression... children) {
        this.children = new Operand[children.length];
        for (int i = 0; i < children.length; i++) {
            this.children[i] = new Operand(this, children[i], new OperandRole(0, OperandUsage.TRANSMISSION));
        }
    }

    public Operand[] getOperanda() {
        return children;
    }

    public Iterable<Operand> operands() {
        return operandList(children);
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // Gathers every child's items into a list before returning anything, unlike Saxon, whose
        // Block iterates over its children lazily.
        List<Item> items = new ArrayList<>();
        for (Operand o : children) {
            SequenceIterator iter = o.getChildExpression().iterate(context);
            for (Item item; (item = iter.next()) != null; ) {
                items.add(item);
            }
        }
        return new ListIterator(items);
    }

    public Expression copy(RebindingMap rebindings) {
        Expression[] copies = new Expression[children.length];
        for (int i = 0; i < copies.length; i++) {
            copies[i] = children[i].getChildExpression().copy(rebindings);
        }
        return new Block(copies);
    }

    public String getStreamerName() {
        return "Block";
    }
}
