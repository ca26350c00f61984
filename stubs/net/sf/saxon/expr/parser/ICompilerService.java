/* Stand-in for the host engine's ICompilerService: the type of a byte-code compiler. */
package net.sf.saxon.expr.parser;

public interface ICompilerService {
}
