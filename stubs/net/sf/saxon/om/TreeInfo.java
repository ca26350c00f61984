/* Stand-in for the host engine's TreeInfo, with only the members this project calls. */
package net.sf.saxon.om;

import java.util.Iterator;

import net.sf.saxon.Configuration;

public interface TreeInfo {

    NodeInfo getRootNode();

    Configuration getConfiguration();

    long getDocumentNumber();

    String getSystemId();

    NodeInfo selectID(String id, boolean getParent);

    Iterator<String> getUnparsedEntityNames();

    String[] getUnparsedEntity(String name);

    boolean isTyped();
}
