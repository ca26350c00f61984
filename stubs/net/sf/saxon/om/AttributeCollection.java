/* Stand-in for the host engine's AttributeCollection: the attributes of an element, in order. */
package net.sf.saxon.om;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.type.SimpleType;

public class AttributeCollection {

    private final NamePool namePool;
    private final List<NodeName> names = new ArrayList<>();
    private final List<SimpleType> types = new ArrayList<>();
    private final List<String> values = new ArrayList<>();

    public AttributeCollection(Configuration config) {
        namePool = config.getNamePool();
    }

    public void add(NodeName name, SimpleType type, CharSequence value) {
        names.add(name);
        types.add(type);
        values.add(value.toString());
    }

    public int getLength() {
        return names.size();
    }

    public NodeName getNodeName(int index) {
        return names.get(index);
    }

    public SimpleType getTypeAnnotation(int index) {
        return types.get(index);
    }

    public String getValue(int index) {
        return values.get(index);
    }

    /** The lexical QName of the attribute. */
    public String getQName(int index) {
        NodeName n = names.get(index);
        return n.getPrefix().isEmpty() ? n.getLocalPart() : n.getPrefix() + ':' + n.getLocalPart();
    }

    /** The index of the attribute with the name, or -1. */
    public int getIndexByFingerprint(int fingerprint) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).obtainFingerprint(namePool) == fingerprint) {
                return i;
            }
        }
        return -1;
    }
}
