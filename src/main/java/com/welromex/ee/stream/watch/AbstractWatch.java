/*
 * Base for watches. It holds the pipeline configuration and namespace resolver that callers supply
 * through final accessors. open, processItem and close do nothing here, so a subclass overrides
 * only the events it uses. getReceiver throws unless a subclass overrides it.
 */
package com.welromex.ee.stream.watch;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.XPathException;

public abstract class AbstractWatch implements Watch {

    /**
     * Stays null until setPipelineConfiguration is called; the getter returns whatever was last
     * set.
     */
    private PipelineConfiguration pipe;
    private NamespaceResolver namespaceResolver;

    public final void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    public final PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    public final void setNamespaceResolver(NamespaceResolver resolver) {
        this.namespaceResolver = resolver;
    }

    public final NamespaceResolver getNamespaceResolver() {
        return namespaceResolver;
    }

    /**
     * Begin watching
     */

    public void open(Terminator terminator) throws XPathException {
    }
    
    /**
     * The watch has been offered an item.
     *
     * @param item          The item offered to the watch
     */

    public void processItem(Item item) throws XPathException {
    }

    public void close() throws XPathException {
    }

    /**
     * Any call that is not overridden fails at once with UnsupportedOperationException.
     */
    public SequenceReceiver getReceiver(){
        throw new UnsupportedOperationException();
    }

}
