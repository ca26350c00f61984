/* Stand-in for the host engine's API exception, with only the members this project calls. */
package net.sf.saxon.s9api;

public class SaxonApiException extends Exception {
}
