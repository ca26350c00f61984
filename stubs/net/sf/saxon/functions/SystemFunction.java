/* Stand-in for the host engine's SystemFunction: a built-in function, known by name and arity.
 * The stand-in holds the function library's operand usages but evaluates no built-in function. */
package net.sf.saxon.functions;

import java.util.Arrays;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.ma.map.MapFunctionSet;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

public class SystemFunction implements Function {

    private static final List<String> TRANSMITTING = Arrays.asList("outermost", "remove", "subsequence", "trace");
    private static final List<String> INSPECTING = Arrays.asList("boolean", "count", "empty", "exists", "not");

    private String name;
    private int arity;

    public static SystemFunction makeFunction(String name, RetainedStaticContext rsc, int arity) {
        SystemFunction fn;
        switch (name) {
            case "accumulator-after":
                fn = new AccumulatorFn.AccumulatorAfter();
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
        return fn;
    }

    public static Expression makeCall(String name, RetainedStaticContext rsc, Expression... arguments) {
        SystemFunctionCall call = new SystemFunctionCall(makeFunction(name, rsc, arguments.length), arguments);
        call.setRetainedStaticContext(rsc);
        return call;
    }

    public String getFunctionName() {
        return name;
    }

    public int getArity() {
        return arity;
    }

    /** The streaming adjunct of a built-in function is registered under the function's name. */
    public String getStreamerName() {
        return name;
    }

    /** How the function uses an argument: the first as a whole sequence, the others as single items. */
    public OperandRole getOperandRole(int arg) {
        OperandUsage usage = arg > 0 ? OperandUsage.ABSORPTION : TRANSMITTING.contains(name) ? OperandUsage.TRANSMISSION
                : INSPECTING.contains(name) ? OperandUsage.INSPECTION : OperandUsage.ABSORPTION;
        return new OperandRole(0, usage, arg == 0 ? SequenceType.ANY_SEQUENCE : SequenceType.OPTIONAL_ITEM);
    }

    public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
        throw new XPathException("The host stand-in does not evaluate the function " + name + "()");
    }
}
