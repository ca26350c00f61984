/* Stand-in for the host engine's TailCall: a type only, as this project never calls it. */
package net.sf.saxon.expr.instruct;

public interface TailCall {
}
