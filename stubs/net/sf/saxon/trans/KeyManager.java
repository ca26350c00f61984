/* Stand-in for the host engine's KeyManager: the stylesheet's keys and the index they give a document. */
package net.sf.saxon.trans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.ManualIterator;

public class KeyManager {

    private final Map<StructuredQName, KeyDefinitionSet> keySets = new HashMap<>();

    /** Adds a compiled xsl:key, as the stylesheet compiler does. */
    public synchronized void addKeyDefinition(StructuredQName keyName, KeyDefinition definition) {
        keySets.computeIfAbsent(keyName, KeyDefinitionSet::new).addKeyDefinition(definition);
    }

    public synchronized KeyDefinitionSet getKeyDefinitionSet(StructuredQName keyName) {
        return keySets.get(keyName);
    }

    /** Each key value of the document's nodes, in the order first found, with its nodes in document order. */
    public Map<String, List<NodeInfo>> getIndex(KeyDefinitionSet keySet, NodeInfo doc, XPathContext context)
            throws XPathException {
        // Built afresh on every call; Saxon keeps the index it builds for each document and key.
        Map<String, List<NodeInfo>> index = new LinkedHashMap<>();
        AxisIterator nodes = doc.iterateAxis(AxisInfo.DESCENDANT_OR_SELF);
        for (NodeInfo node; (node = nodes.next()) != null; ) {
            addNode(keySet, node, context, index);
            AxisIterator atts = node.iterateAxis(AxisInfo.ATTRIBUTE);
            for (NodeInfo att; (att = atts.next()) != null; ) {
                addNode(keySet, att, context, index);
            }
        }
        return index;
    }

    private static void addNode(KeyDefinitionSet keySet, NodeInfo node, XPathContext context,
                                Map<String, List<NodeInfo>> index) throws XPathException {
        for (KeyDefinition def : keySet.getKeyDefinitions()) {
            if (def.getMatch().matchesNode(node)) {
                XPathContextMinor c = context.newMinorContext();
                c.setCurrentIterator(new ManualIterator(node, 1));
                SequenceIterator values = def.getUse().iterate(c);
                for (Item v; (v = values.next()) != null; ) {
                    SequenceIterator atoms = v.atomize().iterate();
                    for (Item a; (a = atoms.next()) != null; ) {
                        // Values are grouped by their string value, so a number and a string with
                        // the same text share an entry; Saxon compares key values by type.
                        List<NodeInfo> list = index.computeIfAbsent(a.getStringValue(), k -> new ArrayList<>());
                        if (list.isEmpty() || !list.get(list.size() - 1).isSameNodeInfo(node)) {
                            list.add(node);
                        }
                    }
                }
            }
        }
    }
}
