/*
 * Runs the arity-4 "send-mail" extension function against an in-process GreenMail SMTP server. The
 * settings map carries the host, the port, the sender and a two-address recipient sequence. The
 * fourth argument mixes a file path with a parsed document. The test expects one multipart message
 * per recipient, with the body first and each attachment in argument order. A second call to an
 * unreachable port must surface as XPathException.
 */
package com.welromex.functions.extfn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

import org.junit.jupiter.api.Test;

class SendMailTest {

    @Test
    void sendMailSendsBodyAndAttachmentsToTheServerOfTheSettings() throws Exception {
        // Port 0 lets the socket take any free port, so the settings read the real port back from
        // the running SMTP service instead of assuming a fixed one.
        GreenMail server = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP));
        server.start();
        try {
            XPathContextMajor context = new XPathContextMajor(new Controller(new Configuration()));
            HashTrieMap settings = new HashTrieMap();
            settings.initialPut(new StringValue("host"), new StringValue("localhost"));
            // The port is passed as a string value, so send-mail must accept a string for the
            // port.
            settings.initialPut(new StringValue("port"), new StringValue(Integer.toString(server.getSmtp().getPort())));
            settings.initialPut(new StringValue("from"), new StringValue("me@example.com"));
            // Two recipients give the two received messages counted below, because GreenMail keeps
            // one received copy per recipient.
            settings.initialPut(new StringValue("to"), new SequenceExtent(List.of(
                    new StringValue("a@example.com"), new StringValue("b@example.com"))));
            File file = File.createTempFile("attached", ".txt");
            file.deleteOnExit();
            Files.writeString(file.toPath(), "file text");
            // The document attachment comes from the vendor parse function; its head() is the
            // document node.
            Item doc = new Parse().call(context, new Sequence[]{new StringValue("<note>n</note>")}).head();

            Sequence sent = VendorFunctionSetPE.getInstance().makeFunction("send-mail", 4).call(context, new Sequence[]{
                settings, new StringValue("Hello"), new StringValue("body text"),
                new SequenceExtent(List.of(new StringValue(file.getPath()), doc))});

            assertEquals(BooleanValue.TRUE, sent);
            MimeMessage[] received = server.getReceivedMessages();
            assertEquals(2, received.length);
            assertEquals("Hello", received[0].getSubject());
            MimeMultipart parts = (MimeMultipart) received[0].getContent();
            // Three parts: the body text, then the file, then the document, in the order the
            // attachment sequence lists them.
            assertEquals(3, parts.getCount());
            assertEquals("body text", GreenMailUtil.getBody(parts.getBodyPart(0)));
            assertEquals("file text", GreenMailUtil.getBody(parts.getBodyPart(1)));
            // Only containment is checked, so any declaration or line ending around the serialized
            // element does not matter.
            assertTrue(GreenMailUtil.getBody(parts.getBodyPart(2)).contains("<note>n</note>"));

            // initialPut replaces the port in the same map, and the three-argument form (no
            // attachments) is expected to fail to send and raise XPathException.
            settings.initialPut(new StringValue("port"), new StringValue("1"));
            assertThrows(XPathException.class, () -> VendorFunctionSetPE.getInstance().makeFunction("send-mail", 3)
                    .call(context, new Sequence[]{settings, new StringValue("s"), new StringValue("b")}));
        } finally {
            // Stopping in finally releases the server socket even when an assertion above fails.
            server.stop();
        }
    }
}
