/* Stand-in for the host engine's SystemFunction: a built-in or vendor function, known by name and arity.
 * The stand-in holds the function library's operand usages but evaluates no built-in function of its own. */
package net.sf.saxon.functions;

import java.util.Arrays;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.ma.map.MapFunctionSet;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

public class SystemFunction implements Function {

    private static final List<String> TRANSMITTING = Arrays.asList("outermost", "remove", "subsequence", "trace");
    private static final List<String> INSPECTING = Arrays.asList("boolean", "count", "empty", "exists", "not");

    /** The name and arity of a built-in function made by name; a registered function has details instead. */
    private String name;
    private int arity;
    private BuiltInFunctionSet.Entry details;
    private RetainedStaticContext retainedStaticContext;

    /**
     * Saxon looks the name up in its function set and returns null for an unknown name. Here any
     * unlisted name becomes a plain SystemFunction. That function keeps the bare name and arity,
     * and it has no details.
     */
    public static SystemFunction makeFunction(String name, RetainedStaticContext rsc, int arity) {
        SystemFunction fn;
        switch (name) {
            case "accumulator-after":
                fn = new AccumulatorFn.AccumulatorAfter();
                break;
            case "contains":
                fn = new Contains();
                break;
            case "index-of":
                fn = new IndexOf();
                break;
            case "map:entry":
                fn = new MapFunctionSet.MapEntry();
                break;
            case "reverse":
                fn = new Reverse();
                break;
            case "trace":
                fn = new Trace();
                break;
            default:
                fn = new SystemFunction();
        }
        fn.name = name;
        fn.arity = arity;
        fn.setRetainedStaticContext(rsc);
        return fn;
    }

    public static Expression makeCall(String name, RetainedStaticContext rsc, Expression... arguments) {
        SystemFunctionCall call = new SystemFunctionCall(makeFunction(name, rsc, arguments.length), arguments);
        call.setRetainedStaticContext(rsc);
        return call;
    }

    /** The name of the byte-code compiler for calls to this function, or null if it has none. */
    public String getCompilerName() {
        return null;
    }

    public BuiltInFunctionSet.Entry getDetails() {
        return details;
    }

    public void setDetails(BuiltInFunctionSet.Entry details) {
        this.details = details;
    }

    public RetainedStaticContext getRetainedStaticContext() {
        return retainedStaticContext;
    }

    public void setRetainedStaticContext(RetainedStaticContext retainedStaticContext) {
        this.retainedStaticContext = retainedStaticContext;
    }

    /** The static base URI of the call, or null if it has none. */
    public String getStaticBaseURIString() {
        return retainedStaticContext == null ? null : retainedStaticContext.getStaticBaseURIString();
    }

    public StructuredQName getFunctionName() {
        // A function made by name gets a QName with no prefix or namespace here, where Saxon's
        // would be in the fn namespace.
        return details != null ? details.name : new StructuredQName("", "", name);
    }

    public int getArity() {
        return details != null ? details.arity : arity;
    }

    /** The streaming adjunct of a built-in function is registered under the function's name. */
    public String getStreamerName() {
        return name;
    }

    /** How the function uses an argument: the first as a whole sequence, the others as single items. */
    public OperandRole getOperandRole(int arg) {
        // Saxon takes each argument's usage from the function's registered details. Here the usage
        // comes only from the name: the first argument of "count" is inspected, and every later
        // argument is absorbed. A function made through BuiltInFunctionSet.makeFunction has a null
        // name, so its first argument is absorbed too.
        OperandUsage usage = arg > 0 ? OperandUsage.ABSORPTION : TRANSMITTING.contains(name) ? OperandUsage.TRANSMISSION
                : INSPECTING.contains(name) ? OperandUsage.INSPECTION : OperandUsage.ABSORPTION;
        return new OperandRole(0, usage, arg == 0 ? SequenceType.ANY_SEQUENCE : SequenceType.OPTIONAL_ITEM);
    }

    /** Functions whose evaluation the stand-in lacks refuse to run. */
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        throw new XPathException("The host stand-in does not evaluate the function " + getFunctionName().getDisplayName() + "()");
    }

    /** An optimized form of a call with these arguments, or null to keep the call as it is. */
    public Expression makeOptimizedFunctionCall(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo,
                                                Expression... arguments) throws XPathException {
        return null;
    }

    public Expression makeFunctionCall(Expression... arguments) {
        return new SystemFunctionCall(this, arguments);
    }
}
