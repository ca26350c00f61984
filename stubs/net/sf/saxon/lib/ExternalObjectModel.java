/* Stand-in for the host engine's ExternalObjectModel, with only the members this project calls. */
package net.sf.saxon.lib;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.JPConverter;
import net.sf.saxon.expr.PJConverter;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

public interface ExternalObjectModel {

    String getDocumentClassName();

    String getIdentifyingURI();

    PJConverter getPJConverter(Class targetClass);

    JPConverter getJPConverter(Class sourceClass, Configuration config);

    PJConverter getNodeListCreator(Object node);

    Receiver getDocumentBuilder(Result result) throws XPathException;

    boolean sendSource(Source source, Receiver receiver) throws XPathException;

    NodeInfo unravel(Source source, Configuration config);
}
