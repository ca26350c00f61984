/* Stand-in for the host engine's AttributeCollection: the attributes of an element, by index. */
package net.sf.saxon.om;

import java.util.ArrayList;
import java.util.List;

public class AttributeCollection {

    private final List<NodeName> names = new ArrayList<>();
    private final List<String> values = new ArrayList<>();

    public void addAttribute(NodeName name, String value) {
        names.add(name);
        values.add(value);
    }

    public int getLength() {
        return names.size();
    }

    public NodeName getNodeName(int index) {
        return names.get(index);
    }

    public String getQName(int index) {
        NodeName n = names.get(index);
        return n.getPrefix().isEmpty() ? n.getLocalPart() : n.getPrefix() + ':' + n.getLocalPart();
    }

    public String getValue(int index) {
        return values.get(index);
    }
}
