/* Stand-in for the host engine's CompilerInfo: the compiler's settings, a type only, as this project never calls it. */
package net.sf.saxon.trans;

public class CompilerInfo {
}
