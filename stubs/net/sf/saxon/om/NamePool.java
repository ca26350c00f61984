/* Stand-in for the host engine's NamePool, with only the members this project calls.
 * Fingerprints below 1024 are kept for the engine's standard names. */
package net.sf.saxon.om;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.lib.NamespaceConstant;

public class NamePool {

    private static final int FIRST_USER_FINGERPRINT = 1024;

    private final List<String[]> names = new ArrayList<>();
    private final Map<String, Integer> index = new HashMap<>();

    public synchronized int allocateFingerprint(String uri, String local) {
        int standard = StandardNames.getFingerprint(uri, local);
        if (standard != -1) {
            return standard;
        }
        Integer fp = index.get(uri + '}' + local);
        if (fp == null) {
            fp = FIRST_USER_FINGERPRINT + names.size();
            names.add(new String[]{uri, local});
            index.put(uri + '}' + local, fp);
        }
        return fp;
    }

    private synchronized String[] name(int fingerprint) {
        return fingerprint < FIRST_USER_FINGERPRINT ? StandardNames.getName(fingerprint)
                : names.get(fingerprint - FIRST_USER_FINGERPRINT);
    }

    public String getURI(int fingerprint) {
        return name(fingerprint)[0];
    }

    public String getLocalName(int fingerprint) {
        return name(fingerprint)[1];
    }

    /** The name of a fingerprint, with the prefix suggested for its URI, or none. */
    public StructuredQName getStructuredQName(int fingerprint) {
        String prefix = suggestPrefixForURI(getURI(fingerprint));
        return new StructuredQName(prefix == null ? "" : prefix, getURI(fingerprint), getLocalName(fingerprint));
    }

    /** A prefix for the URIs of the standard names; null for other URIs. */
    public String suggestPrefixForURI(String uri) {
        return uri.equals(StandardNames.XS) ? "xs" : uri.equals(StandardNames.XSI) ? "xsi"
                : uri.equals(NamespaceConstant.XML) ? "xml" : null;
    }
}
