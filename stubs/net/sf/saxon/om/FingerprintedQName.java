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

    @Override
    public String toString() {
        return prefix.isEmpty() ? localName : prefix + ':' + localName;
    }
}
