/* Stand-in for the host engine's SequenceTool, with only the members this project calls. */
package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;

public final class SequenceTool {

    private SequenceTool() {
    }

    public static Item itemAt(GroundedValue value, int index) {
        return value.itemAt(index);
    }

    /** The string values of the items, separated by single spaces. */
    public static String getStringValue(GroundedValue value) throws XPathException {
        StringBuilder sb = new StringBuilder();
        SequenceIterator iter = value.iterate();
        for (Item item; (item = iter.next()) != null; ) {
            sb.append(sb.length() == 0 ? "" : " ").append(item.getStringValueCS());
        }
        return sb.toString();
    }
}
