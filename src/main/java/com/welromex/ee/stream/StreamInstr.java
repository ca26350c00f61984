package com.welromex.ee.stream;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;

/**
 * The instruction that reads a document named by its href and streams it.
 */
public class StreamInstr extends Instruction {

    private final Operand href;

    public StreamInstr(Expression href) {
        this.href = new Operand(this, href, new OperandRole(0, OperandUsage.ABSORPTION));
    }

    public Expression getHref() {
        return href.getChildExpression();
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(href);
    }

    @Override
    public ItemType getItemType() {
        return AnyItemType.getInstance();
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        return new StreamInstr(getHref().copy(rebindings));
    }
}
