/*
 * Chooses the ExpressionCompiler that will emit byte code for a given expression. A static table,
 * filled once when the class initialises, maps the string returned by getExpressionName to a
 * compiler instance. getExpressionCompiler consults that table only after checking special cases
 * in a fixed order: system function calls, already compiled expressions, ByteCodeCandidate
 * wrappers, then IterateInstr. Compilers taken from the table are single shared instances, while
 * the special cases and the fallbacks build a new compiler on every call. Nothing in the class
 * writes to the private table after the static block, so every later access only reads it.
 */
package com.welromex.ee.bytecode.util;

import com.welromex.ee.bytecode.AdjacentTextNodeMergerCompiler;
import com.welromex.ee.bytecode.AnalyzeStringCompiler;
import com.welromex.ee.bytecode.AndExpressionCompiler;
import com.welromex.ee.bytecode.ApplyImportsCompiler;
import com.welromex.ee.bytecode.ApplyTemplatesCompiler;
import com.welromex.ee.bytecode.ArithmeticCompiler;
import com.welromex.ee.bytecode.AtomicSequenceConverterCompiler;
import com.welromex.ee.bytecode.AtomizerCompiler;
import com.welromex.ee.bytecode.AttributeGetterCompiler;
import com.welromex.ee.bytecode.AxisExpressionCompiler;
import com.welromex.ee.bytecode.BlockCompiler;
import com.welromex.ee.bytecode.BreakInstrCompiler;
import com.welromex.ee.bytecode.ByteCodeCandidate;
import com.welromex.ee.bytecode.CallTemplateCompiler;
import com.welromex.ee.bytecode.CallableExpressionCompiler;
import com.welromex.ee.bytecode.CardinalityCheckerCompiler;
import com.welromex.ee.bytecode.CastExpressionCompiler;
import com.welromex.ee.bytecode.CastToListCompiler;
import com.welromex.ee.bytecode.CastToUnionCompiler;
import com.welromex.ee.bytecode.CastableExpressionCompiler;
import com.welromex.ee.bytecode.ChooseCompiler;
import com.welromex.ee.bytecode.CommentCompiler;
import com.welromex.ee.bytecode.CompareToIntegerConstantCompiler;
import com.welromex.ee.bytecode.CompiledExpression;
import com.welromex.ee.bytecode.CompiledExpressionCompiler;
import com.welromex.ee.bytecode.ComputedAttributeCompiler;
import com.welromex.ee.bytecode.ComputedElementCompiler;
import com.welromex.ee.bytecode.ConditionalSorterCompiler;
import com.welromex.ee.bytecode.ContextItemCompiler;
import com.welromex.ee.bytecode.CopyCompiler;
import com.welromex.ee.bytecode.DocumentInstrCompiler;
import com.welromex.ee.bytecode.DocumentSorterCompiler;
import com.welromex.ee.bytecode.EmptyTextNodeRemoverCompiler;
import com.welromex.ee.bytecode.EquivalenceComparisonCompiler;
import com.welromex.ee.bytecode.ErrorExpressionCompiler;
import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.FLWORExpressionCompiler;
import com.welromex.ee.bytecode.FilterExpressionCompiler;
import com.welromex.ee.bytecode.FirstItemExpressionCompiler;
import com.welromex.ee.bytecode.FixedAttributeCompiler;
import com.welromex.ee.bytecode.FixedElementCompiler;
import com.welromex.ee.bytecode.ForEachGroupCompiler;
import com.welromex.ee.bytecode.ForExpressionCompiler;
import com.welromex.ee.bytecode.FunctionLiteralCompiler;
import com.welromex.ee.bytecode.FunctionSequenceCoercerCompiler;
import com.welromex.ee.bytecode.GeneralComparisonCompiler;
import com.welromex.ee.bytecode.HomogeneityCheckerCompiler;
import com.welromex.ee.bytecode.IdentityComparisonCompiler;
import com.welromex.ee.bytecode.IndexedFilterExpressionCompiler;
import com.welromex.ee.bytecode.IndexedLookupExpressionCompiler;
import com.welromex.ee.bytecode.InstanceOfCompiler;
import com.welromex.ee.bytecode.IntegerRangeTestCompiler;
import com.welromex.ee.bytecode.InterpretedExpressionCompiler;
import com.welromex.ee.bytecode.IsLastExpressionCompiler;
import com.welromex.ee.bytecode.ItemCheckerCompiler;
import com.welromex.ee.bytecode.IterateInstrCompiler;
import com.welromex.ee.bytecode.JavaExtensionFunctionCallCompiler;
import com.welromex.ee.bytecode.LastItemExpressionCompiler;
import com.welromex.ee.bytecode.LetExpressionCompiler;
import com.welromex.ee.bytecode.LiteralCompiler;
import com.welromex.ee.bytecode.LocalParamBlockCompiler;
import com.welromex.ee.bytecode.LocalParamCompiler;
import com.welromex.ee.bytecode.LocalVariableReferenceCompiler;
import com.welromex.ee.bytecode.NamespaceConstructorCompiler;
import com.welromex.ee.bytecode.NegateExpressionCompiler;
import com.welromex.ee.bytecode.NextIterationCompiler;
import com.welromex.ee.bytecode.NextMatchCompiler;
import com.welromex.ee.bytecode.OrExpressionCompiler;
import com.welromex.ee.bytecode.OuterForExpressionCompiler;
import com.welromex.ee.bytecode.PartialApplyCompiler;
import com.welromex.ee.bytecode.ProcessingInstructionCompiler;
import com.welromex.ee.bytecode.QuantifiedExpressionCompiler;
import com.welromex.ee.bytecode.RangeExpressionCompiler;
import com.welromex.ee.bytecode.ResultDocumentCompiler;
import com.welromex.ee.bytecode.RootExpressionCompiler;
import com.welromex.ee.bytecode.SimpleStepExpressionCompiler;
import com.welromex.ee.bytecode.SingletonAtomizerCompiler;
import com.welromex.ee.bytecode.SlashExpressionCompiler;
import com.welromex.ee.bytecode.SortExpressionCompiler;
import com.welromex.ee.bytecode.SquareArrayConstructorCompiler;
import com.welromex.ee.bytecode.StaticFunctionCallCompiler;
import com.welromex.ee.bytecode.SubscriptExpressionCompiler;
import com.welromex.ee.bytecode.SuppliedParameterReferenceCompiler;
import com.welromex.ee.bytecode.SwitchExpressionCompiler;
import com.welromex.ee.bytecode.TailCallLoopCompiler;
import com.welromex.ee.bytecode.TailExpressionCompiler;
import com.welromex.ee.bytecode.TraceExpressionCompiler;
import com.welromex.ee.bytecode.TupleExpressionCompiler;
import com.welromex.ee.bytecode.UseAttributeSetCompiler;
import com.welromex.ee.bytecode.UserFunctionCallCompiler;
import com.welromex.ee.bytecode.ValueComparisonCompiler;
import com.welromex.ee.bytecode.ValueOfCompiler;
import com.welromex.ee.bytecode.VariableReferenceCompiler;
import com.welromex.ee.bytecode.VennExpressionCompiler;

import java.util.HashMap;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.instruct.IterateInstr;
import net.sf.saxon.expr.parser.ICompilerService;
import net.sf.saxon.functions.ContextItemAccessorFunction;

/**
 * Map from expression names to the code that generates byte code for that
 * particular construct. Not all expressions are in this map; a few (system
 * function calls, already compiled expressions, IterateInstr) are handled
 * specially. Expressions with no entry are compiled as calls on a Callable
 * where possible, and otherwise as calls on interpreted code.
 */

public class ExpressionCompilerMap {
    /**
     * Keyed by the exact, case-sensitive string from getExpressionName; a name that differs in any
     * character misses and falls through to the Callable or interpreted fallback. The one instance
     * stored per key is handed out for every expression with that name.
     */
    private static HashMap<String, ExpressionCompiler> map = new HashMap<>();

    static {
        // Each put creates its own instance even where a compiler class repeats under several
        // keys, so keys that share a class do not share an object.
        map.put("mergeAdj", new AdjacentTextNodeMergerCompiler());

        map.put("analyzeString", new AnalyzeStringCompiler());

        map.put("and-expression", new AndExpressionCompiler());

        map.put("xsl:apply-imports", new ApplyImportsCompiler());

        map.put("xsl:apply-templates", new ApplyTemplatesCompiler());

        map.put("arithmetic", new ArithmeticCompiler());

        map.put("attGetter", new AttributeGetterCompiler());

        // The same compiler class also serves "convertUntyped" below, so both names get identical
        // byte code generation.
        map.put("convert", new AtomicSequenceConverterCompiler());

        map.put("data", new AtomizerCompiler());

        map.put("axisStep", new AxisExpressionCompiler());

        map.put("sequence", new BlockCompiler());

        map.put("xsl:break", new BreakInstrCompiler());

        map.put("xsl:call-template", new CallTemplateCompiler());

        map.put("CheckCardinality", new CardinalityCheckerCompiler());

        map.put("cast", new CastExpressionCompiler());

        map.put("castToList", new CastToListCompiler());

        map.put("castToUnion", new CastToUnionCompiler());

        map.put("castable", new CastableExpressionCompiler());

        map.put("choose", new ChooseCompiler());

        map.put("xsl:comment", new CommentCompiler());

        map.put("compareToInt", new CompareToIntegerConstantCompiler());

        map.put("xsl:attribute", new ComputedAttributeCompiler());

        map.put("xsl:element", new ComputedElementCompiler());

        map.put("conditionalSort", new ConditionalSorterCompiler());

        // Shares its compiler class with "supplied" below.
        map.put("consume", new SuppliedParameterReferenceCompiler());

        map.put("convertUntyped", new AtomicSequenceConverterCompiler());

        map.put("dot", new ContextItemCompiler());

        map.put("xsl:copy", new CopyCompiler());

        map.put("xsl:document", new DocumentInstrCompiler());

        map.put("docOrder", new DocumentSorterCompiler());

        map.put("emptyTextNodeRemover", new EmptyTextNodeRemoverCompiler());

        map.put("equivalent", new EquivalenceComparisonCompiler());

        map.put("errorExpr", new ErrorExpressionCompiler());

        map.put("FLWOR", new FLWORExpressionCompiler());

        map.put("filter", new FilterExpressionCompiler());

        map.put("first", new FirstItemExpressionCompiler());

        map.put("att", new FixedAttributeCompiler());

        map.put("element", new FixedElementCompiler());

        // Maps to the same compiler class as "pathExpression", so both names go through
        // SlashExpressionCompiler.
        map.put("forEach", new SlashExpressionCompiler());

        map.put("xsl:for-each-group", new ForEachGroupCompiler());

        map.put("for", new ForExpressionCompiler());

        map.put("namedFunctionRef", new FunctionLiteralCompiler());

        map.put("fnCoercer", new FunctionSequenceCoercerCompiler());

        map.put("GeneralComparison", new GeneralComparisonCompiler());

        map.put("homCheck", new HomogeneityCheckerCompiler());

        map.put("nodeComparison", new IdentityComparisonCompiler());

        map.put("indexedFilter", new IndexedFilterExpressionCompiler());

        map.put("indexedLookup", new IndexedLookupExpressionCompiler());

        map.put("instance", new InstanceOfCompiler());

        map.put("intRangeTest", new IntegerRangeTestCompiler());

        map.put("isLast", new IsLastExpressionCompiler());

        map.put("treatAs", new ItemCheckerCompiler());

        map.put("xsl:iterate", new IterateInstrCompiler());

        map.put("javaCall", new JavaExtensionFunctionCallCompiler());

        map.put("lastOf", new LastItemExpressionCompiler());

        map.put("let", new LetExpressionCompiler());

        map.put("literal", new LiteralCompiler());

        map.put("param", new LocalParamCompiler());

        map.put("params", new LocalParamBlockCompiler());

        map.put("locVarRef", new LocalVariableReferenceCompiler());

        map.put("xsl:namespace", new NamespaceConstructorCompiler());

        map.put("minus", new NegateExpressionCompiler());

        map.put("xsl:next-iteration", new NextIterationCompiler());

        map.put("xsl:next-match", new NextMatchCompiler());

        map.put("or-expression", new OrExpressionCompiler());

        map.put("outerFor", new OuterForExpressionCompiler());

        map.put("partialApply", new PartialApplyCompiler());

        map.put("xsl:processing-instruction", new ProcessingInstructionCompiler());

        // "some" and "every" both use QuantifiedExpressionCompiler; each key holds a separate
        // instance of it.
        map.put("some", new QuantifiedExpressionCompiler());

        map.put("every", new QuantifiedExpressionCompiler());

        map.put("range", new RangeExpressionCompiler());

        map.put("xsl:result-document", new ResultDocumentCompiler());

        map.put("root", new RootExpressionCompiler());

        map.put("simpleStep", new SimpleStepExpressionCompiler());

        map.put("atomizeSingleton", new SingletonAtomizerCompiler());

        map.put("pathExpression", new SlashExpressionCompiler());

        map.put("sort", new SortExpressionCompiler());

        map.put("SquareArrayConstructor", new SquareArrayConstructorCompiler());

        map.put("staticFunctionCall", new StaticFunctionCallCompiler());

        map.put("subscript", new SubscriptExpressionCompiler());

        map.put("supplied", new SuppliedParameterReferenceCompiler());

        map.put("switch", new SwitchExpressionCompiler());

        // A null value acts exactly like a missing key: map.get returns null at the lookup below,
        // so an expression named "sysFuncCall" that gets that far is compiled through the Callable
        // or interpreted fallback.
        map.put("sysFuncCall", null);

        map.put("tailCallLoop", new TailCallLoopCompiler());

        map.put("tail", new TailExpressionCompiler());

        map.put("trace", new TraceExpressionCompiler());

        map.put("tuple", new TupleExpressionCompiler());

        map.put("useAS", new UseAttributeSetCompiler());

        map.put("userFunctionCall", new UserFunctionCallCompiler());

        map.put("ValueComparison", new ValueComparisonCompiler());

        // "xsl:text", "xsl:value-of" and "xsl:number" all go to ValueOfCompiler.
        map.put("xsl:text", new ValueOfCompiler());

        map.put("xsl:value-of", new ValueOfCompiler());

        map.put("xsl:number", new ValueOfCompiler());

        map.put("varRef", new VariableReferenceCompiler());

        // The four set-operator names "union", "intersect", "singleton-intersect" and "except" all
        // map to VennExpressionCompiler.
        map.put("union", new VennExpressionCompiler());

        map.put("intersect", new VennExpressionCompiler());

        map.put("singleton-intersect", new VennExpressionCompiler());

        map.put("except", new VennExpressionCompiler());
    }

    /**
     * Checks run in a fixed order and the first match wins. A system function call is served by
     * its named compiler, or rewritten and resolved again. A CompiledExpression gets a fresh
     * CompiledExpressionCompiler. A ByteCodeCandidate is unwrapped first, then everything goes
     * through the IterateInstr test and the name lookup. Every path except the named-compiler one
     * yields either a new object or a non-null table entry.
     */
    public static ExpressionCompiler getExpressionCompiler(Expression expr, ICompilerService compiler) throws CannotCompileException {
        if (expr instanceof SystemFunctionCall) {
            SystemFunctionCall fc = (SystemFunctionCall)expr;
            // A non-null name means the target function names its own compiler, which takes
            // priority over both the table and the context item rewrite.
            String compilerName = fc.getTargetFunction().getCompilerName();
            if(compilerName != null) {
                // Requires the supplied ICompilerService to be a CompilerService; any other
                // implementation fails here with a ClassCastException. The result is whatever that
                // service returns for the name.
                return ((CompilerService) compiler).getNamedExpressionCompiler(compilerName);
            }
            // Handle context item accessor
            if(fc.getTargetFunction() instanceof ContextItemAccessorFunction) {
                // The accessor is replaced by an equivalent expression with the context item made
                // explicit, and the recursive call picks a compiler for that new expression. If
                // the target is neither named nor an accessor, control falls through to the
                // IterateInstr test and the name lookup.
                Expression exp = ((ContextItemAccessorFunction)fc.getTargetFunction()).makeContextItemExplicit();
                return getExpressionCompiler(exp, compiler);
            }
        } else if (expr instanceof CompiledExpression) {
            // Returned directly, so the table and the IterateInstr test are never consulted for an
            // already compiled expression.
            return new CompiledExpressionCompiler();
        } else if (expr instanceof ByteCodeCandidate) {
            // Only one layer is unwrapped. The base expression then goes through the checks below,
            // but not through the system function or CompiledExpression branches above.
            expr = ((ByteCodeCandidate) expr).getBaseExpression();
        }
        if (expr instanceof IterateInstr) {
            // The expression's own isCompilable flag decides. When it is false the whole
            // instruction is run by the interpreter rather than compiled.
            if (((IterateInstr)expr).isCompilable()) {
                return new IterateInstrCompiler();
            } else {
                return new InterpretedExpressionCompiler();
            }
        } else {
            // Example: an expression named "every" returns the shared QuantifiedExpressionCompiler
            // from the table, while a name absent from the table leaves ec null.
            String expressionName = expr.getExpressionName();
            ExpressionCompiler ec = map.get(expressionName);
            if (ec == null) {
                // With no table entry, an expression that is itself Callable is compiled as a call
                // on it; any other expression falls back to interpreted code.
                if (expr instanceof Callable) {
                    return new CallableExpressionCompiler();
                } else {
                    return new InterpretedExpressionCompiler();
                }
            } else {
                // The same table instance comes back for every expression with this name, so
                // anything that compiler keeps between calls is shared by all of them.
                return ec;
            }
        }
    }
}
