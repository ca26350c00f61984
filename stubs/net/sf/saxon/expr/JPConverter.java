/* Stand-in for the host engine's JPConverter: a type only, as this project never calls it. */
package net.sf.saxon.expr;

public abstract class JPConverter {
}
