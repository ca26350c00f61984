/* Stand-in for the host engine's NamespaceConstant, with only the members this project calls. */
package net.sf.saxon.lib;

public final class NamespaceConstant {

    public static final String XML = "http://www.w3.org/XML/1998/namespace";
    public static final String SAXON_GENERATED_VARIABLE = "http://ns.welromex.com/generated-variable";

    private NamespaceConstant() {
    }
}
