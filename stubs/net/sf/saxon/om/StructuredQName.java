/* Stand-in for the host engine's StructuredQName: a QName held as prefix, URI and local part. */
package net.sf.saxon.om;

public class StructuredQName {

    private final String prefix;
    private final String uri;
    private final String localName;

    public StructuredQName(String prefix, String uri, String localName) {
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

    public String getDisplayName() {
        return prefix.isEmpty() ? localName : prefix + ':' + localName;
    }

    public boolean hasURI(String uri) {
        return this.uri.equals(uri);
    }

    public String getClarkName() {
        return uri.isEmpty() ? localName : '{' + uri + '}' + localName;
    }

    public String getEQName() {
        return "Q{" + uri + '}' + localName;
    }

    /** The name written as Q{uri}local, or as a local name in no namespace. */
    public static StructuredQName fromEQName(String eqName) {
        int close = eqName.indexOf('}');
        return eqName.startsWith("Q{") ? new StructuredQName("", eqName.substring(2, close), eqName.substring(close + 1))
                : new StructuredQName("", "", eqName);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StructuredQName && uri.equals(((StructuredQName) other).uri)
                && localName.equals(((StructuredQName) other).localName);
    }

    @Override
    public int hashCode() {
        return uri.hashCode() ^ localName.hashCode();
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
