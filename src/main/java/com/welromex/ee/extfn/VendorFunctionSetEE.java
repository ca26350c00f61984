/*
 * Builds one shared registry of extension functions under the saxon prefix and its namespace. It
 * first takes in every function of the VendorFunctionSetPE set. It then registers schema with zero
 * or two arguments, stream with one, and validate with one, two or three, each bound to its
 * implementing class with its result and argument types.
 */
package com.welromex.ee.extfn;

import com.welromex.functions.extfn.VendorFunctionSetPE;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.ma.map.MapType;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;

/**
 * Extension functions in the namespace http://saxon.sf.net/
 */
public class VendorFunctionSetEE extends BuiltInFunctionSet {

    protected Configuration config;

    public static VendorFunctionSetEE getInstance() {
        return THE_INSTANCE;
    }

    /**
     * Created eagerly when the class loads, so getInstance always returns this same object and the
     * registrations in init run once.
     */
    private static VendorFunctionSetEE THE_INSTANCE = new VendorFunctionSetEE();


    private VendorFunctionSetEE() {
        init();
    }

    private void init() {
        // Imported before the registrations below, so the set offers the PE functions together
        // with the ones added here.
        importFunctionSet(VendorFunctionSetPE.getInstance());

        register("schema", 0, SchemaFn.class, AnyFunctionType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, 0, 0);

        // Both arguments must be single values, matching SchemaFn.call, which reads the head of
        // each.
        register("schema", 2, SchemaFn.class, AnyFunctionType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, 0, 0)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null)
                .arg(1, BuiltInAtomicType.QNAME, StaticProperty.EXACTLY_ONE, null);

        // stream accepts any sequence as its argument, and its result is also declared to allow
        // zero or more items.
        register("stream", 1, StreamFn.class, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 0, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, EMPTY);

        register("validate", 1, ValidateFn.class, MapType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, 0, 0)
                .arg(0, AnyNodeTest.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, null);

        // The first argument may be empty in every arity, and ValidateFn then returns the empty
        // sequence; the options and parameter maps must each be exactly one item.
        register("validate", 2, ValidateFn.class, MapType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, 0, 0)
                .arg(0, AnyNodeTest.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, EMPTY)
                .arg(1, MapType.getInstance(), StaticProperty.EXACTLY_ONE, null);

        register("validate", 3, ValidateFn.class, MapType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, 0, 0)
                .arg(0, AnyNodeTest.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, EMPTY)
                .arg(1, MapType.getInstance(), StaticProperty.EXACTLY_ONE, null)
                .arg(2, MapType.getInstance(), StaticProperty.EXACTLY_ONE, null);

    }

    /**
     * Get the standard namespace for this function library.
     *
     * @return the namespace of this function library
     */

    @Override
    public String getNamespace() {
        return "http://saxon.sf.net/";
    }

    /**
     * Get the conventional prefix for this namespace. This is <code>saxon</code> for Saxon-defined
     * system functions.
     *
     * @return the conventional prefix.
     */

    @Override
    public String getConventionalPrefix() {
        return "saxon";
    }
}
