/* Stand-in for the host engine's SimpleArrayItem: an array held as a list of members. */
package net.sf.saxon.ma.arrays;

import java.util.List;

import net.sf.saxon.om.GroundedValue;

public class SimpleArrayItem implements ArrayItem {

    private final List<GroundedValue> members;

    public SimpleArrayItem(List<GroundedValue> members) {
        this.members = members;
    }

    public List<GroundedValue> members() {
        return members;
    }
}
