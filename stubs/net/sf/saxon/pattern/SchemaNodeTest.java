/* Stand-in for the host engine's SchemaNodeTest: marks the node tests that refer to schema declarations. */
package net.sf.saxon.pattern;

public interface SchemaNodeTest {
}
