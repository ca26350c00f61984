/* Stand-in for the host engine's SchemaComponentVisitor, with only the members this project calls. */
package net.sf.saxon.type;

import net.sf.saxon.trans.XPathException;

public interface SchemaComponentVisitor {

    void visitSchemaComponent(SchemaComponent component) throws XPathException;
}
