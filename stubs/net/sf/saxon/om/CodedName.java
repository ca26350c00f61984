/* Stand-in for the host engine's CodedName: a node name held as a fingerprint and a prefix. */
package net.sf.saxon.om;

public class CodedName extends FingerprintedQName {

    private final int fingerprint;

    public CodedName(int fingerprint, String prefix, NamePool pool) {
        super(prefix, pool.getURI(fingerprint), pool.getLocalName(fingerprint));
        this.fingerprint = fingerprint;
    }

    public boolean hasFingerprint() {
        return true;
    }

    public int getFingerprint() {
        return fingerprint;
    }
}
