/* Stand-in for the host engine's AccumulatorFn: the functions accumulator-before() and accumulator-after(). */
package net.sf.saxon.functions;

public abstract class AccumulatorFn extends SystemFunction {

    public static class AccumulatorAfter extends AccumulatorFn {
    }
}
