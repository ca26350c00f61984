/* Stand-in for the host engine's GenericTreeInfo, with only the members this project calls. */
package net.sf.saxon.om;

import java.util.Collections;
import java.util.Iterator;

import net.sf.saxon.Configuration;

public abstract class GenericTreeInfo implements TreeInfo {

    private Configuration config;
    private String systemId;
    private long documentNumber = -1;

    /** Sets the field directly: subclasses may override setConfiguration. */
    public GenericTreeInfo(Configuration config) {
        this.config = config;
    }

    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public abstract NodeInfo getRootNode();

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setDocumentNumber(long documentNumber) {
        this.documentNumber = documentNumber;
    }

    /**
     * The number stays -1 until setDocumentNumber is called; Saxon instead allocates a number from
     * the configuration on the first call.
     */
    public long getDocumentNumber() {
        return documentNumber;
    }

    public NodeInfo selectID(String id, boolean getParent) {
        return null;
    }

    public Iterator<String> getUnparsedEntityNames() {
        return Collections.emptyIterator();
    }

    public String[] getUnparsedEntity(String name) {
        return null;
    }

    public boolean isTyped() {
        return false;
    }
}
