/* Stand-in for the host engine's GroundedValue, with only the members this project calls. */
package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;

public interface GroundedValue extends Sequence {

    Item itemAt(int n);

    GroundedValue subsequence(int start, int length);

    int getLength();

    CharSequence getStringValueCS() throws XPathException;

    String getStringValue() throws XPathException;

    boolean effectiveBooleanValue() throws XPathException;

    GroundedValue reduce();
}
