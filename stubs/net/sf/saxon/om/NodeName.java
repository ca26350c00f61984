/* Stand-in for the host engine's NodeName, with only the members this project calls. */
package net.sf.saxon.om;

public interface NodeName {

    String getPrefix();

    String getURI();

    String getLocalPart();

    boolean hasURI(String uri);

    int obtainFingerprint(NamePool pool);

    default String getDisplayName() {
        return getPrefix().isEmpty() ? getLocalPart() : getPrefix() + ':' + getLocalPart();
    }

    default StructuredQName getStructuredQName() {
        return new StructuredQName(getPrefix(), getURI(), getLocalPart());
    }
}
