/* Stand-in for the host engine's IntToIntMap, with only the members this project calls. */
package net.sf.saxon.z;

public interface IntToIntMap {

    int size();

    /** The value for a key, or the default value if the key is absent. */
    int get(int key);

    int getDefaultValue();
}
