/*
 * Checks which compiler ExpressionCompilerMap.getExpressionCompiler returns for each kind of
 * expression, comparing only the compiler's class. Named and Unnamed are system functions that do
 * and do not report a compiler name, and CallableLiteral is a context item expression that also
 * implements Callable.
 */
package com.welromex.ee.bytecode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.ExpressionCompilerMap;
import com.welromex.ee.optim.IndexedFilterExpression;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.IterateInstr;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.functions.ContextItemAccessorFunction;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.value.EmptySequence;

import org.junit.jupiter.api.Test;

class ExpressionCompilerMapTest {

    final CompilerService service = new CompilerService();

    static class Named extends SystemFunction {
        public String getCompilerName() {
            // Returning this name is what routes calls of the function to IsWholeNumberCompiler.
            return "IsWholeNumberCompiler";
        }
    }

    /**
     * Keeps the inherited getCompilerName, so calls of it fall back to
     * InterpretedExpressionCompiler.
     */
    static class Unnamed extends SystemFunction {
    }

    /**
     * Its call result, the empty sequence, is never used; the map gives it
     * CallableExpressionCompiler, as the last assertion shows.
     */
    static class CallableLiteral extends ContextItemExpression implements Callable {
        public Sequence call(XPathContext context, Sequence[] arguments) {
            return EmptySequence.getInstance();
        }

        public String getExpressionName() {
            return "unknown";
        }
    }

    Class<?> chosen(Expression expression) throws Exception {
        return ExpressionCompilerMap.getExpressionCompiler(expression, service).getClass();
    }

    @Test
    void theCompilerIsChosenInTheOrderTheMapDescribes() throws Exception {
        Expression dot = new ContextItemExpression();
        assertEquals(IsWholeNumberCompiler.class, chosen(new SystemFunctionCall(new Named(), dot)));
        // A context item accessor wrapping Named is routed by the wrapped function's compiler name
        // as well.
        assertEquals(IsWholeNumberCompiler.class,
                chosen(new SystemFunctionCall(new ContextItemAccessorFunction(new Named()))));
        assertEquals(InterpretedExpressionCompiler.class, chosen(new SystemFunctionCall(new Unnamed(), dot)));
        // An expression already returned by service.compile gets CompiledExpressionCompiler.
        assertEquals(CompiledExpressionCompiler.class, chosen(service.compile(Literal.makeEmptySequence())));
        IndexedFilterExpression filter = new IndexedFilterExpression(Literal.makeEmptySequence(), dot, dot,
                new GenericAtomicComparer(CodepointCollator.getInstance(), null), true);
        // Wrapped in a ByteCodeCandidate, the indexed filter gets IndexedFilterExpressionCompiler.
        assertEquals(IndexedFilterExpressionCompiler.class, chosen(new ByteCodeCandidate(filter)));
        // Only the boolean passed to IterateInstr differs between these two cases, and it alone
        // switches between IterateInstrCompiler and the interpreted fallback.
        assertEquals(IterateInstrCompiler.class, chosen(new IterateInstr(dot, dot, true)));
        assertEquals(InterpretedExpressionCompiler.class, chosen(new IterateInstr(dot, dot, false)));
        assertEquals(LetExpressionCompiler.class, chosen(new LetExpression()));
        assertEquals(CallableExpressionCompiler.class, chosen(new CallableLiteral()));
    }
}
