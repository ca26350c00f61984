/* Stand-in for the host engine's DOMObjectModel, with only the members this project calls. */
package net.sf.saxon.dom;

import javax.xml.transform.dom.DOMSource;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.trans.XPathException;

public final class DOMObjectModel {

    private DOMObjectModel() {
    }

    public static void sendDOMSource(DOMSource source, Receiver receiver) throws XPathException {
        DOMSender sender = new DOMSender(source.getNode(), receiver);
        sender.setSystemId(source.getSystemId());
        sender.send();
    }
}
