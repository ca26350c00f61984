/* Stand-in for the host engine's IndependentContext: the static context of an XPath expression compiled on its own. */
package net.sf.saxon.sxpath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.om.StructuredQName;

public class IndependentContext extends XPathStaticContext implements StaticContext {

    private final Map<String, String> namespaces = new HashMap<>();
    private final List<XPathVariable> variables = new ArrayList<>();
    private String baseURI;

    public IndependentContext(Configuration config) {
        super(config, null, "", null);
    }

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    public void declareNamespace(String prefix, String uri) {
        namespaces.put(prefix, uri);
    }

    /** Declares an external variable, held in the next slot of the stack frame. */
    public XPathVariable declareVariable(String uri, String localName) {
        XPathVariable v = new XPathVariable(new StructuredQName("", uri, localName), variables.size());
        variables.add(v);
        return v;
    }

    public RetainedStaticContext makeRetainedStaticContext() {
        return new RetainedStaticContext(baseURI, new HashMap<>(namespaces));
    }
}
