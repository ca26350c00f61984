/* Stand-in for the host engine's ResourceCollection: a collection of resources, here with no members. */
package net.sf.saxon.lib;

public interface ResourceCollection {
}
