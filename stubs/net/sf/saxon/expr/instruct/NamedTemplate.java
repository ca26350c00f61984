/* Stand-in for the host engine's NamedTemplate: a template called by name, as a component. */
package net.sf.saxon.expr.instruct;

public class NamedTemplate extends Actor {
}
