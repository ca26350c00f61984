/* Stand-in for the host engine's VendorFunctionSetHE, with only the members this project calls.
 * The host's own vendor functions are not part of this stand-in, so the set is empty. */
package net.sf.saxon.functions.registry;

/**
 * getNamespace and getConventionalPrefix are not overridden, so registrations here get the fn
 * namespace and prefix. Saxon's vendor set uses its own.
 */
public final class VendorFunctionSetHE extends BuiltInFunctionSet {

    private static final VendorFunctionSetHE THE_INSTANCE = new VendorFunctionSetHE();

    public static VendorFunctionSetHE getInstance() {
        return THE_INSTANCE;
    }
}
