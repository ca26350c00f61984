/* Stand-in for the host engine's OutputURIResolver: decides where secondary result documents go. */
package net.sf.saxon.lib;

import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;

public interface OutputURIResolver {

    OutputURIResolver newInstance();

    Result resolve(String href, String base) throws TransformerException;

    void close(Result result) throws TransformerException;
}
