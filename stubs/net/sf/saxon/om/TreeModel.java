/* Stand-in for the host engine's TreeModel, with only the members this project calls. */
package net.sf.saxon.om;

import net.sf.saxon.event.Builder;
import net.sf.saxon.event.PipelineConfiguration;

public abstract class TreeModel {

    public abstract Builder makeBuilder(PipelineConfiguration pipe);

    public abstract int getSymbolicValue();

    public abstract String getName();
}
