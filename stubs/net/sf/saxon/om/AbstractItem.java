/* Stand-in for the host engine's AbstractItem: the Item contract comes from Item's defaults. */
package net.sf.saxon.om;

public abstract class AbstractItem implements Item {
}
