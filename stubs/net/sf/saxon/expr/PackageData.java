/* Stand-in for the host engine's PackageData: a type only, as this project never calls it. */
package net.sf.saxon.expr;

public class PackageData {
}
