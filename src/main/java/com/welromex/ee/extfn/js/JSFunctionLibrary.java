package com.welromex.ee.extfn.js;

import java.util.Arrays;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.ma.arrays.SquareArrayConstructor;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;

/**
 * A function library that binds function calls in the (reserved) "globalJS" namespace to JS global Functions.
 */

public class JSFunctionLibrary implements FunctionLibrary {

    /**
     * Ask whether a function with a given name and arity is available. This method may be called during
     * static analysis of a stylesheet or query, to check that a function has been defined. If a function
     * is not available at the time it is called, this will often be treated as a static error.
     *
     * @param functionName identifies the function signature required
     * @return true if a function with this signature is available
     */
    public boolean isAvailable(SymbolicName.F functionName) {
        // Every local name and every arity in the globalJS namespace counts as available. The name
        // is not checked against any real JavaScript function.
        return "http://welromex.com/ns/globalJS".equals(functionName.getComponentName().getURI());
    }

    /**
     * Bind a function, given a Symbolic Name and a list of argument expressions. This method is called at compile
     * time (that is, when binding a function call in the XPath expression to the implementation
     * of the function). For system-defined functions, the static type information can be expected
     * to be available at this stage, but for user-defined functions it will not.
     *
     * @param functionName An object containing the URI and local name of the function to bind
     * @param staticArgs   The expressions supplied statically in the function call. The intention is
     *                     that the static type of the arguments (obtainable via getItemType() and getCardinality() may
     *                     be used as part of the binding algorithm.
     * @param env          the static context in which the function is called
     * @return An expression that implements the function call. Normally a FunctionCall, but it may be evaluated early if it's a constant.
     * @throws net.sf.saxon.trans.XPathException
     *          if (for example) the function call does not match the required signature,
     *          or if the function is not available.
     */
    public Expression bind(SymbolicName.F functionName, Expression[] staticArgs, StaticContext env) throws XPathException {
        StructuredQName fName = functionName.getComponentName();
        if ("http://welromex.com/ns/globalJS".equals(fName.getURI())) {
            // The call is rewritten as a method call on the window object. For example, a call to
            // f(1, 'x') in this namespace becomes ixsl:call(ixsl:window(), "f", [1, 'x']), with
            // all the static arguments packed into one square array.
            Expression windowCall = IXSLFunctionSet.getInstance().makeFunction("window", 0).makeFunctionCall();
            Expression callCall = IXSLFunctionSet.getInstance().makeFunction("call", 3).makeFunctionCall(
                    windowCall, new StringLiteral(fName.getLocalPart()),
                    new SquareArrayConstructor(Arrays.asList(staticArgs)));
            // The generated call is not produced by the parser, so it needs the caller's static
            // context attached explicitly.
            callCall.setRetainedStaticContext(env.makeRetainedStaticContext());
            return callCall;
        } else {
            // Returning null leaves names in other namespaces for other function libraries to
            // bind.
            return null;
        }
    }

    /**
     * Create a copy of this FunctionLibrary. This is needed to prevent the same object
     * (with the same cached state) being used in different environments
     *
     * @return either a copy of this function library, or the original function library if it is
     *         stateless
     */
    public FunctionLibrary copy() {
        // The library holds no state, so one object can serve every environment.
        return this;
    }

    /**
     * Get a Function, Callable representing a function in this library with a given name and arity, or null if there
     * is no such function. This library supplies no function items, so the result is always null.
     *
     * @param name          the name of the function required
     * @param staticContext the static context
     * @return always null
     */

    /*@Nullable*/
    public Function getFunctionItem(SymbolicName.F name, StaticContext staticContext) throws XPathException {
        return null;
    }
}
