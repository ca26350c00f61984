/* Stand-in for the host engine's Visibility: the visibility of a component of a package. */
package net.sf.saxon.trans;

public enum Visibility {
    PUBLIC, PRIVATE, FINAL, ABSTRACT, HIDDEN
}
