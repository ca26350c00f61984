package com.welromex.ee.bytecode;

import net.sf.saxon.expr.Expression;

/**
 * An expression compiled to bytecode. It keeps the interpreted expression it was compiled from,
 * which answers for it where the compiled form holds no information of its own.
 */
public abstract class CompiledExpression extends Expression {

    private final Expression original;

    protected CompiledExpression(Expression original) {
        this.original = original;
    }

    @Override
    public Expression getInterpretedExpression() {
        return original;
    }
}
