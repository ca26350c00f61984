/* Stand-in for the host engine's XPathDynamicContext: the variables, resolvers and focus for one evaluation. */
package net.sf.saxon.sxpath;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.CollectionFinder;
import net.sf.saxon.lib.StandardURIResolver;
import net.sf.saxon.lib.UnfailingErrorListener;
import net.sf.saxon.om.Sequence;

public class XPathDynamicContext {

    private final XPathContext context;
    private StandardURIResolver uriResolver;
    private CollectionFinder collectionFinder;

    XPathDynamicContext(XPathContext context) {
        this.context = context;
    }

    public XPathContext getXPathContextObject() {
        return context;
    }

    public void setVariable(XPathVariable variable, Sequence value) {
        context.setLocalVariable(variable.getLocalSlotNumber(), value);
    }

    public UnfailingErrorListener getErrorListener() {
        return context.getController().getErrorListener();
    }

    public void setURIResolver(StandardURIResolver resolver) {
        uriResolver = resolver;
    }

    public StandardURIResolver getURIResolver() {
        return uriResolver;
    }

    public void setCollectionFinder(CollectionFinder finder) {
        collectionFinder = finder;
    }

    public CollectionFinder getCollectionFinder() {
        return collectionFinder;
    }
}
