/* Stand-in for the host engine's SchemaComponent, with only the members this project calls. */
package net.sf.saxon.type;

import net.sf.saxon.om.Function;

public interface SchemaComponent {

    /** The type of the function items that represent components; the stand-in does not check it. */
    ItemType COMPONENT_FUNCTION_TYPE = AnyItemType.getInstance();

    /** A function that takes a property name and returns the property's value. */
    Function getComponentAsFunction();
}
