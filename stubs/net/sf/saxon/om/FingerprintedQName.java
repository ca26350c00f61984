/* Stand-in for the host engine's FingerprintedQName, with only the members this project calls. */
package net.sf.saxon.om;

public class FingerprintedQName implements NodeName {

    private final String prefix;
    private final String uri;
    private final String localName;

    public FingerprintedQName(String prefix, String uri, String localName) {
        this.prefix = prefix;
        this.uri = uri;
        this.localName = localName;
    }

    public FingerprintedQName(StructuredQName name, NamePool pool) {
        // The pool is ignored here, while Saxon's constructor uses it to allocate the fingerprint
        // at once.
        this(name.getPrefix(), name.getURI(), name.getLocalPart());
    }

    public String getPrefix() {
        return prefix;
    }

    public String getURI() {
        return uri;
    }

    public String getLocalPart() {
        return localName;
    }

    public boolean hasURI(String uri) {
        return this.uri.equals(uri);
    }

    public int obtainFingerprint(NamePool pool) {
        return pool.allocateFingerprint(uri, localName);
    }

    /** Names are equal when their URIs and local parts are, whatever their prefixes or classes. */
    @Override
    public boolean equals(Object other) {
        return other instanceof NodeName && ((NodeName) other).hasURI(uri)
                && localName.equals(((NodeName) other).getLocalPart());
    }

    @Override
    public int hashCode() {
        return uri.hashCode() ^ localName.hashCode();
    }

    @Override
    public String toString() {
        return prefix.isEmpty() ? localName : prefix + ':' + localName;
    }
}
