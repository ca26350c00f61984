/* Stand-in for the host engine's NamePool, with only the members this project calls.
 * Fingerprints below 1024 are kept for the engine's standard names. */
package net.sf.saxon.om;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NamePool {

    private static final int FIRST_USER_FINGERPRINT = 1024;

    private final List<String[]> names = new ArrayList<>();
    private final Map<String, Integer> index = new HashMap<>();

    public synchronized int allocateFingerprint(String uri, String local) {
        Integer fp = index.get(uri + '}' + local);
        if (fp == null) {
            fp = FIRST_USER_FINGERPRINT + names.size();
            names.add(new String[]{uri, local});
            index.put(uri + '}' + local, fp);
        }
        return fp;
    }

    public synchronized String getURI(int fingerprint) {
        return names.get(fingerprint - FIRST_USER_FINGERPRINT)[0];
    }

    public synchronized String getLocalName(int fingerprint) {
        return names.get(fingerprint - FIRST_USER_FINGERPRINT)[1];
    }
}
