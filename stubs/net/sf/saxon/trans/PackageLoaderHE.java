/* Stand-in for the host engine's PackageLoaderHE, which loads packages from export files. It loads only the
 * export elements of the few host expressions that this project's runs use: literal (a string), dot and varRef
 * (a global variable, known by name). The rest of the host's export vocabulary, and whole packages, are not part of it. */
package net.sf.saxon.trans;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GlobalVariableReference;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;

public class PackageLoaderHE {

    private final Configuration config;
    private final Map<StructuredQName, GlobalVariable> globalVariables = new HashMap<>();

    public PackageLoaderHE(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    /** The expression that an export element stands for. */
    public Expression loadExpression(NodeInfo element) throws XPathException {
        switch (element.getLocalPart()) {
            case "literal":
                return new StringLiteral(element.getAttributeValue("", "val"));
            case "dot":
                return new ContextItemExpression();
            case "varRef":
                // A name not met before gets a new GlobalVariable, which later references to that
                // name share; Saxon binds the reference to the variable the loaded package
                // declares.
                return new GlobalVariableReference(globalVariables.computeIfAbsent(
                        StructuredQName.fromEQName(element.getAttributeValue("", "name")), GlobalVariable::new));
            default:
                throw new XPathException("The host stand-in cannot load the export element " + element.getLocalPart());
        }
    }
}
