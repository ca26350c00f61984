/*
 * Item type and cardinality are answered from the kept interpreted expression, and that same tree
 * is what getInterpretedExpression and copying hand back.
 */
package com.welromex.ee.bytecode;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.type.ItemType;

/**
 * An expression compiled to byte code. It keeps the interpreted expression it was compiled from;
 * the generated subclass evaluates it.
 */
public class CompiledExpression extends Expression {

    /**
     * Never reassigned, so one tree backs item type, cardinality and copies.
     */
    private final Expression original;

    public CompiledExpression(Expression original) {
        this.original = original;
    }

    @Override
    public Expression getInterpretedExpression() {
        return original;
    }

    @Override
    public ItemType getItemType() {
        return original.getItemType();
    }

    @Override
    public int computeCardinality() {
        return original.getCardinality();
    }

    /** A copy is interpreted again. */
    @Override
    public Expression copy(RebindingMap rebindings) {
        // Returns a copy of the original tree, not a new compiled wrapper, so the result has the
        // original's class.
        return original.copy(rebindings);
    }

    @Override
    public String getExpressionName() {
        return "compiledExpression";
    }
}
