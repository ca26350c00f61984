/* Stand-in for the host engine's NodeName, with only the members this project calls. */
package net.sf.saxon.om;

public interface NodeName {

    String getPrefix();

    String getURI();

    String getLocalPart();

    boolean hasURI(String uri);

    int obtainFingerprint(NamePool pool);

    /** Whether the name holds a fingerprint that needs no name pool to read. */
    default boolean hasFingerprint() {
        return false;
    }

    default int getFingerprint() {
        return -1;
    }

    default String getDisplayName() {
        return getPrefix().isEmpty() ? getLocalPart() : getPrefix() + ':' + getLocalPart();
    }

    default StructuredQName getStructuredQName() {
        return new StructuredQName(getPrefix(), getURI(), getLocalPart());
    }
}
