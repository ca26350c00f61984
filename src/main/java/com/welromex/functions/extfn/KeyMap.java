/*
 * Exposes a stylesheet key's index for one document as an XPath map from string key value to
 * nodes. getKeyName resolves the key name, the key manager supplies the index for the root of the
 * given node, and entries outside the optional codepoint range are dropped before the map is
 * built.
 */
package com.welromex.functions.extfn;

import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.KeyDefinitionSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * Implements key-map(): the index of the document containing the node under the stylesheet key
 * named by the first argument (an EQName, or a lexical QName whose prefix is declared for the call),
 * as a map from each key value to its nodes. With a third or fourth argument, only the key values
 * from that lowest to that highest value (in codepoint order) are kept.
 */
public class KeyMap extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        StructuredQName name = getKeyName(arguments[0].head().getStringValue());
        KeyDefinitionSet keySet = context.getController().getKeyManager().getKeyDefinitionSet(name);
        if (keySet == null) {
            // An unknown key name fails here instead of returning an empty map.
            throw new XPathException("Key " + name + " has not been defined", "XTDE1260");
        }
        // The index is per document, so any node of the same document gives the same result.
        NodeInfo root = ((NodeInfo) arguments[1].head()).getRoot();
        Item min = arguments[2].head();
        Item max = arguments[3].head();
        CodepointCollator collator = CodepointCollator.getInstance();
        HashTrieMap map = new HashTrieMap();
        for (Map.Entry<String, List<NodeInfo>> e
                : context.getController().getKeyManager().getIndex(keySet, root, context).entrySet()) {
            // Both bounds are inclusive: with min "b" and max "d", the keys "b", "c" and "d" are
            // kept but "a" and "da" are not.
            if ((min == null || collator.compareStrings(e.getKey(), min.getStringValue()) >= 0)
                    && (max == null || collator.compareStrings(e.getKey(), max.getStringValue()) <= 0)) {
                map.initialPut(new StringValue(e.getKey()), new SequenceExtent(e.getValue()));
            }
        }
        return map;
    }

    private StructuredQName getKeyName(String name) throws XPathException {
        // An EQName such as Q{urn:a}k gives namespace urn:a and local name k, with no prefix.
        if (name.startsWith("Q{") && name.indexOf('}') > 0) {
            return new StructuredQName("", name.substring(2, name.indexOf('}')), name.substring(name.indexOf('}') + 1));
        }
        int colon = name.indexOf(':');
        if (colon < 0) {
            // A name without a colon is in no namespace.
            return new StructuredQName("", "", name);
        }
        RetainedStaticContext rsc = getRetainedStaticContext();
        String prefix = name.substring(0, colon);
        // Prefixes are resolved against the namespaces in scope for the call; an unknown prefix is
        // reported with the same error code as an unknown key.
        String uri = rsc == null ? null : rsc.getURIForPrefix(prefix);
        if (uri == null) {
            throw new XPathException("Namespace prefix " + prefix + " has not been declared", "XTDE1260");
        }
        return new StructuredQName(prefix, uri, name.substring(colon + 1));
    }
}
