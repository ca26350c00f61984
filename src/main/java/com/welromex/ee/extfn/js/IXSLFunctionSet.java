package com.welromex.ee.extfn.js;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.arrays.ArrayItemType;
import net.sf.saxon.ma.map.MapType;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ZeroOrOne;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * This class provides functions in the ixsl namespace.
 */

public class IXSLFunctionSet extends BuiltInFunctionSet {

    /**
     * Single shared instance, built eagerly. The private constructor registers every function
     * once, and the style elements and JSFunctionLibrary all resolve through this instance.
     */
    private static IXSLFunctionSet THE_INSTANCE = new IXSLFunctionSet();

    public static IXSLFunctionSet getInstance() {
        return THE_INSTANCE;
    }

    private IXSLFunctionSet() {
        init();
    }

    private void init() {

        // Functions bound to Stub compile, so stylesheets using them can be checked here, but any
        // call fails at run time with a message naming Saxon-JS. Only source, call and eval have
        // working bodies.
        register("page", 0, Stub.class, NodeKindTest.DOCUMENT, StaticProperty.ALLOWS_ZERO_OR_ONE, 0, 8704);

        register("source", 0, Source.class, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, 0, 512);

        register("window", 0, Stub.class, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, 0, 512);

        register("query-params", 0, Stub.class, MapType.ANY_MAP_TYPE, StaticProperty.EXACTLY_ONE, 0, 8704);

        register("event", 0, Stub.class, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, 0, 8704);

        register("location", 0, Stub.class, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, 0, 8704);

        register("style", 1, Stub.class, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, 0, 8704)
                        .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, null);

        register("get", 2, Stub.class, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 0, 8704)
                        .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, null)
                        .arg(1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);
        register("call", 3, Call.class, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, 0, 8704)
                        .arg(0, AnyItemType.getInstance(), StaticProperty.EXACTLY_ONE, null)
                        .arg(1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null)
                        .arg(2, ArrayItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, null);

        register("eval", 1, Eval.class, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 0, 8704)
                        .arg(0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);

        register("apply", 2, Stub.class, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, 0, 8704)
                        .arg(0, AnyItemType.getInstance(), StaticProperty.EXACTLY_ONE, null)
                        .arg(1, ArrayItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, null);

        // schedule-action is registered at arity 3 and 4. IXSLScheduleAction uses the 4-argument
        // form only when an http-request attribute is present.
        register("schedule-action", 3, Stub.class, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 0, 8704)
                        .arg(0, BuiltInAtomicType.INTEGER, StaticProperty.EXACTLY_ONE, null)
                        .arg(1, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null)
                        .arg(2, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null);

        register("schedule-action", 4, Stub.class, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 0, 8704)
                        .arg(0, BuiltInAtomicType.INTEGER, StaticProperty.EXACTLY_ONE, null)
                        .arg(1, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null)
                        .arg(2, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                        .arg(3, MapType.ANY_MAP_TYPE, StaticProperty.ALLOWS_ZERO_OR_ONE, null);

        register("set-attribute", 2, Stub.class, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 0, 31236)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null)
                .arg(1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);

        register("remove-attribute", 2, Stub.class, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, 0, 31236)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null)
                .arg(1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);

        register("set-property", 3, Stub.class, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, 0, 31236)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null)
                .arg(1, AnyItemType.getInstance(), StaticProperty.EXACTLY_ONE, null)
                .arg(2, AnyItemType.getInstance(), StaticProperty.EXACTLY_ONE, null);


        register("set-style", 3, Stub.class, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, 0, 31236)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null)
                .arg(1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null)
                .arg(2, AnyItemType.getInstance(), StaticProperty.EXACTLY_ONE, null);

    }

    /**
     * Get the namespace that identifies the function set
     */

    @Override
    public String getNamespace() {
        return "http://welromex.com/ns/interactiveXSLT";
    }

    /**
     * Get the conventional prefix for the namespace, used in accessing the functions, and
     * available to the static context in XSLT and XQuery. For example function {@code ixsl:foo}
     * has a namespace of "http://welromex.com/ns/interactiveXSLT" and a conventional prefix of "ixsl". This
     * is a suggested value: the user is free to choose any prefix providing it does not conflict
     * with a prefix already in use.
     *
     * @return the conventional prefix for the namespace
     */
    @Override
    public String getConventionalPrefix() {
        return "ixsl";
    }

    /**
     * Engine cache shared by every caller, filled on first use by obtainEngine.
     */
    public static ScriptEngine engine = null;



    /**
     * Obtain a JavaScript script engine suitable for use as part of the implementation
     * of this extension function.
     *
     * @return a script engine appropriate to the runtime Java version.
     * @throws XPathException if Java 8 is not available.
     */

    public static ScriptEngine obtainEngine() throws XPathException {
        // The engine is looked up once. A failed lookup throws and leaves the cache null, so the
        // next call tries again.
        if (engine == null) {
            ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");
            if (engine == null) {
                throw new XPathException("Javascript extensions not available (needs Java 8)");
            }
            IXSLFunctionSet.engine = engine;
        }
        // This returns the static field, because the local variable above is scoped to the if
        // block.
        return engine;
    }


    /**
     * Stub function for ixsl extension functions - to be bound to a Javascript extension
     */

    public static class Stub extends SystemFunction {

        @Override
        public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
            // The message names the function as called, for example "ixsl:page is available only
            // in Saxon-JS".
            throw new XPathException("ixsl:" + getDetails().name.getLocalPart() + " is available only in Saxon-JS");
        }
    }

    /**
     * Implement ixsl:source
     */

    public static class Source extends SystemFunction {

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // The result is the controller's global context item, not the current focus.
            Item source = context.getController().getGlobalContextItem();
            return new ZeroOrOne<>(source);
        }
    }

    /**
     * Implement ixsl:call()
     */

    public static class Call extends SystemFunction {

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            ScriptEngine engine = obtainEngine();
            // Each XDM argument is converted before invocation. The first is the object whose
            // method is called, and the second is the method name as a string.
            Object target = convertToJavaScript(arguments[0]);
            String method = convertToJavaScript(arguments[1]).toString();
            // The remaining arguments fill args in order. With the registered arity of 3, that is
            // one entry.
            Object[] args = new Object[arguments.length - 2];
            for (int i = 2; i < arguments.length; i++) {
                args[i - 2] = convertToJavaScript(arguments[i]);
            }
            try {
                Object result = ((Invocable) engine).invokeMethod(target, method, args);
                return convertFromJavaScript(result);
            } catch (ScriptException e) {
                // Both kinds of engine failure surface as XPathException. The missing-method case
                // names the method.
                throw new XPathException("Failure in ixsl:call(): ", e);
            } catch (NoSuchMethodException e) {
                throw new XPathException("Failure in ixsl:call(): method " + method + " is not defined", e);
            }
        }

    }

    /**
     * Implement ixsl:eval()
     */

    public static class Eval extends SystemFunction {

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            ScriptEngine engine = obtainEngine();
            try {
                // Only the first item's string value is evaluated. What the script returns is
                // converted as the result of ixsl:call() is.
                return convertFromJavaScript(engine.eval(arguments[0].head().getStringValue()));
            } catch (ScriptException e) {
                throw new XPathException("Failure in ixsl:eval(): ", e);
            }
        }

    }


    /**
     * Convert a JavaScript object returned by ixsl:call() or ixsl:eval() to an XDM value.
     * Objects of unsupported types become an empty sequence.
     *
     * @param result the JavaScript object
     * @return the result converted to a Saxon XDM value
     * @throws XPathException if iterating over a converted member fails
     */

    private static Sequence convertFromJavaScript(Object result) throws XPathException {
        // Only String, Number and Boolean map to atomic values; a JavaScript number is a double,
        // though the engine may hand a whole one over as an Integer. Any other type, and null,
        // yields the empty sequence.
        if (result instanceof String) {
            return new StringValue((String) result);
        } else if (result instanceof Number) {
            return new DoubleValue(((Number) result).doubleValue());
        } else if (result instanceof Boolean) {
            return BooleanValue.get((Boolean) result);
        } else if (result instanceof Collection) {
            // Members are converted recursively and their items concatenated, so nested
            // collections flatten into one sequence. For example, ["a", ["b", 1.0]] gives ("a",
            // "b", 1.0e0).
            List<Item> items = new ArrayList<>();
            for (Object val : ((Collection) result)) {
                SequenceIterator converted = convertFromJavaScript(val).iterate();
                Item next;
                while ((next = converted.next()) != null) {
                    items.add(next);
                }
            }
            return new SequenceExtent(items);

        } else {
            return EmptySequence.getInstance();
        }
    }

    /**
     * Convert an XDM value supplied to ixsl:call() to a JavaScript object.
     *
     * @param supplied the XDM value
     * @return a JavaScript object
     * @throws XPathException if the conversion cannot be done
     */

    private static Object convertToJavaScript(Sequence supplied) throws XPathException {
        // Every numeric type becomes a Java double, so xs:integer and xs:decimal values keep only
        // double precision. Other atomic values pass as their string value.
        if (supplied instanceof NumericValue) {
            return ((NumericValue) supplied).getDoubleValue();
        } else if (supplied instanceof BooleanValue) {
            return ((BooleanValue) supplied).getBooleanValue();
        } else if (supplied instanceof AtomicValue) {
            return ((AtomicValue) supplied).getStringValue();
        } else if (supplied instanceof ArrayItem) {
            List<Object> members = new ArrayList<>();
            for (Sequence member : ((ArrayItem) supplied).members()) {
                members.add(convertToJavaScript(member));
            }
            return members;
        } else if (supplied instanceof Item) {
            // A single item that is not atomic iterates as itself: an external object passes as the
            // object it wraps, and a node, map or function as it is.
            return supplied instanceof ObjectValue ? ((ObjectValue<?>) supplied).getObject() : supplied;
        } else {
            List<Object> list = new ArrayList<>();
            SequenceIterator iter = supplied.iterate();
            Item next;
            while ((next = iter.next()) != null) {
                list.add(convertToJavaScript(next));
            }
            // Empty input gives null, a single item is passed unwrapped, and more than one item
            // gives a List. So (1, 2) becomes a list of two doubles, while (1) becomes one double.
            if (list.size() == 0) {
                return null;
            } else if (list.size() > 1) {
                return list;
            } else {
                return list.get(0);
            }
        }
    }


}
