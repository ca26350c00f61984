/* Stand-in for the host engine's Reverse: the function reverse(). */
package net.sf.saxon.functions;

public class Reverse extends SystemFunction {
}
