/*
 * Gathers the attribute uses and the optional wildcard of a complex type or named group. From the
 * uses it builds two maps on demand: fingerprint to use, and fingerprint to a slot number. The
 * maps are held as a cache, which addAttributeUse clears so that the next request rebuilds them.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntToIntHashMap;
import net.sf.saxon.z.IntToIntMap;

/**
 * The attribute uses and attribute wildcard of a complex type or a named attribute group.
 */
public class AttributeGroupDecl extends SchemaStructure {

    private final List<AttributeUse> uses = new ArrayList<>();
    private AttributeWildcard wildcard;
    /**
     * A lazily built cache, null until first requested and reset to null whenever a use is added.
     */
    private IntHashMap<AttributeUse> declaredAttributes;
    /**
     * Built and rebuilt together with declaredAttributes, so the two maps always describe the same
     * uses.
     */
    private IntToIntHashMap counterMap;

    public AttributeGroupDecl(EnterpriseConfiguration config) {
        setConfiguration(config);
    }

    public void addAttributeUse(AttributeUse use) {
        uses.add(use);
        use.setContainingAttributeGroupDecl(this);
        // Clearing the cache forces the next call to getDeclaredAttributes to include the new use.
        declaredAttributes = null;
    }

    public void setAttributeWildcard(AttributeWildcard wildcard) {
        this.wildcard = wildcard;
    }

    /**
     * Get the attribute wildcard, or null if there is none
     *
     * @param inProgress groups whose wildcards are being gathered, to stop a cycle; may be null
     */
    public AttributeWildcard getAttributeWildcard(Stack<AttributeGroupDecl> inProgress) {
        return wildcard;
    }

    /**
     * Get the attribute uses, indexed by the fingerprint of the attribute name
     */
    public IntHashMap<AttributeUse> getDeclaredAttributes() {
        if (declaredAttributes == null) {
            declaredAttributes = new IntHashMap<>(uses.size());
            counterMap = new IntToIntHashMap();
            for (AttributeUse use : uses) {
                StructuredQName name = use.getTargetComponentName();
                int fp = getConfiguration().getNamePool().allocateFingerprint(name.getURI(), name.getLocalPart());
                declaredAttributes.put(fp, use);
                // The slot is the map's size before the entry is added, so slots follow the order
                // of the uses: the first gets 0, the second 1.
                counterMap.put(fp, counterMap.size());
            }
        }
        return declaredAttributes;
    }

    /**
     * Get a map from the fingerprint of each declared attribute to its slot, counted from 0
     */
    public IntToIntMap getCounterMap() {
        // Called only to make sure both maps have been built; its result is not needed here.
        getDeclaredAttributes();
        return counterMap;
    }
}
