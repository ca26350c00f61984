/* Stand-in for the host engine's ArrayItem, with only the members this project calls. */
package net.sf.saxon.ma.arrays;

import net.sf.saxon.om.Item;

public interface ArrayItem extends Item {
}
