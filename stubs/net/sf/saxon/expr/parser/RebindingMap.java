/* Stand-in for the host engine's RebindingMap: a type only, as this project never calls it. */
package net.sf.saxon.expr.parser;

public class RebindingMap {
}
