/* Stand-in for the host engine's StandardURIResolver: resolves a URI against a base and reads it as a stream. */
package net.sf.saxon.lib;

import java.net.URI;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.trans.XPathException;

public class StandardURIResolver {

    /**
     * The configuration is ignored in this stub.
     */
    public StandardURIResolver(Configuration config) {
    }

    public Source resolve(String href, String base) throws XPathException {
        try {
            return new StreamSource((base == null ? new URI(href) : new URI(base).resolve(href)).toString());
        } catch (Exception e) {
            throw new XPathException(e);
        }
    }
}
