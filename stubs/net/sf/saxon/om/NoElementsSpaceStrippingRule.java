/* Stand-in for the host engine's NoElementsSpaceStrippingRule: strips whitespace from no element. */
package net.sf.saxon.om;

public final class NoElementsSpaceStrippingRule {

    private static final NoElementsSpaceStrippingRule INSTANCE = new NoElementsSpaceStrippingRule();

    private NoElementsSpaceStrippingRule() {
    }

    public static NoElementsSpaceStrippingRule getInstance() {
        return INSTANCE;
    }
}
