/* Stand-in for the host engine's Emitter: a Receiver that writes to the output of a StreamResult. */
package net.sf.saxon.serialize;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.trans.XPathException;

public abstract class Emitter implements Receiver {

    private PipelineConfiguration pipe;
    private String systemId;
    private StreamResult streamResult;
    private OutputStream outputStream;

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setStreamResult(StreamResult result) throws XPathException {
        this.streamResult = result;
    }

    /** Takes the output stream of the StreamResult; a result without one is refused. */
    protected void makeWriter() throws XPathException {
        outputStream = streamResult.getOutputStream();
        if (outputStream == null) {
            throw new XPathException("The result has no output stream");
        }
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void close() throws XPathException {
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (IOException e) {
            throw new XPathException(e);
        }
    }
}
