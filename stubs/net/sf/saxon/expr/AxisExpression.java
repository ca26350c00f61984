/* Stand-in for the host engine's AxisExpression, with only the members this project calls. */
package net.sf.saxon.expr;

import net.sf.saxon.pattern.NodeTest;

public abstract class AxisExpression extends Expression {

    public abstract byte getAxis();

    public abstract NodeTest getNodeTest();
}
