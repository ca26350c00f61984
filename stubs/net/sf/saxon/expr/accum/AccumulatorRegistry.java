/* Stand-in for the host engine's AccumulatorRegistry: the accumulators declared in a package. */
package net.sf.saxon.expr.accum;

import java.util.ArrayList;
import java.util.List;

public class AccumulatorRegistry {

    private final List<Accumulator> accumulators = new ArrayList<>();

    public Iterable<Accumulator> getAllAccumulators() {
        return accumulators;
    }
}
