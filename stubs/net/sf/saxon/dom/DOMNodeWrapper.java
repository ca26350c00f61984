/* Stand-in for the host engine's DOMNodeWrapper, with only the members this project calls. */
package net.sf.saxon.dom;

import net.sf.saxon.tree.util.FastStringBuffer;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class DOMNodeWrapper {

    private DOMNodeWrapper() {
    }

    /** Appends the text of the given nodes and of their element and entity-reference descendants. */
    public static void expandStringValue(NodeList list, FastStringBuffer sb) {
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE:
                case Node.ENTITY_REFERENCE_NODE:
                    expandStringValue(node.getChildNodes(), sb);
                    break;
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    sb.append(node.getNodeValue());
                    break;
                default:
            }
        }
    }
}
