/* Stand-in for the host engine's AttributeSet, with only the members this project calls. */
package net.sf.saxon.expr.instruct;

public abstract class AttributeSet extends Actor {

    public abstract boolean isDeclaredStreamable();
}
