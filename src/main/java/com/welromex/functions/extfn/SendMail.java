/*
 * Builds a MIME message from a settings map and sends it in one call. The mail properties are
 * assembled from the map first. The message is then filled with the sender, recipients, subject, a
 * body part from makePart and any attachments, and Transport.send connects with the optional
 * username and password. Any mail, I/O or argument failure becomes an XPathException, so the
 * function either returns true or raises an error.
 */
package com.welromex.functions.extfn;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.StringValue;

/**
 * Implements send-mail(): sends an e-mail through an SMTP server, and returns true once it is sent.
 * The first argument holds the settings: "host" and "port" of the server (port 25 by default),
 * "from", "to" (one or more addresses), and optionally "cc", "bcc", "username" and "password"; keys
 * that start with "mail." are passed to the mail API as they stand. The second argument is the
 * subject, and the third the body: a node is sent as its XML serialization, as text/html if it is
 * an html element and text/xml otherwise, anything else as plain text. Each item of the fourth
 * argument is attached: a string as the file it names (resolved against the static base URI), a
 * node as an XML file.
 */
public class SendMail extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        MapItem settings = (MapItem) arguments[0].head();
        Properties props = new Properties();
        for (KeyValuePair pair : settings) {
            // Keys starting with "mail." are copied first, so the explicit host, port and auth
            // settings below override any mail.smtp.host, mail.smtp.port or mail.smtp.auth given
            // that way.
            if (pair.key.getStringValue().startsWith("mail.")) {
                props.setProperty(pair.key.getStringValue(), pair.value.head().getStringValue());
            }
        }
        // host is required; a missing or empty value raises XPTY0004 before any message is built.
        props.setProperty("mail.smtp.host", getSetting(settings, "host", true));
        String port = getSetting(settings, "port", false);
        props.setProperty("mail.smtp.port", port == null ? "25" : port);
        String user = getSetting(settings, "username", false);
        // Authentication is switched on only when a username is given.
        if (user != null) {
            props.setProperty("mail.smtp.auth", "true");
        }
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(props));
            message.setFrom(new InternetAddress(getSetting(settings, "from", true)));
            // Recipient keys are read as whole sequences, so each can hold several addresses, one
            // per item; an absent cc or bcc adds nothing.
            addRecipients(message, Message.RecipientType.TO, settings.get(new StringValue("to")));
            addRecipients(message, Message.RecipientType.CC, settings.get(new StringValue("cc")));
            addRecipients(message, Message.RecipientType.BCC, settings.get(new StringValue("bcc")));
            message.setSubject(arguments[1].head().getStringValue());
            MimeMultipart parts = new MimeMultipart();
            // The body is always the first part, so attachments follow it in the multipart.
            parts.addBodyPart(makePart(arguments[2].head(), context));
            if (arguments.length > 3) {
                SequenceIterator attachments = arguments[3].iterate();
                // n counts only node attachments, so nodes become attachment1.xml, attachment2.xml
                // and so on even when string attachments come between them.
                int n = 0;
                for (Item a; (a = attachments.next()) != null; ) {
                    MimeBodyPart part;
                    if (a instanceof NodeInfo) {
                        part = makePart(a, context);
                        part.setFileName("attachment" + ++n + ".xml");
                    } else {
                        part = new MimeBodyPart();
                        // A string is resolved to a URI and opened as a File; a URI that is not an
                        // absolute file: URI throws IllegalArgumentException, which is caught
                        // below.
                        part.attachFile(new File(LastModified.resolve(a.getStringValue(), getStaticBaseURIString())));
                    }
                    parts.addBodyPart(part);
                }
            }
            message.setContent(parts);
            // When no username is set, the user and password are both passed as null.
            Transport.send(message, user, getSetting(settings, "password", false));
        } catch (MessagingException | IOException | IllegalArgumentException e) {
            throw new XPathException("Failed to send mail: " + e.getMessage(), e);
        }
        return BooleanValue.TRUE;
    }

    private static String getSetting(MapItem settings, String key, boolean required) throws XPathException {
        Sequence value = settings.get(new StringValue(key));
        // An absent key and a key mapped to the empty sequence are both treated as missing.
        if (value == null || value.head() == null) {
            if (required) {
                throw new XPathException("send-mail(): the setting " + key + " is missing", "XPTY0004");
            }
            return null;
        }
        // Only the first item of a setting is used.
        return value.head().getStringValue();
    }

    private static void addRecipients(MimeMessage message, Message.RecipientType type, Sequence addresses)
            throws XPathException, MessagingException {
        if (addresses != null) {
            SequenceIterator iter = addresses.iterate();
            for (Item a; (a = iter.next()) != null; ) {
                message.addRecipient(type, new InternetAddress(a.getStringValue()));
            }
        }
    }

    private static MimeBodyPart makePart(Item content, XPathContext context) throws XPathException, MessagingException {
        MimeBodyPart part = new MimeBodyPart();
        if (content instanceof NodeInfo) {
            NodeInfo node = (NodeInfo) content;
            Properties props = new Properties();
            props.setProperty("omit-xml-declaration", "yes");
            part.setContent(Serialize.serialize(node, props, context.getConfiguration()),
                    node.getLocalPart().equalsIgnoreCase("html") ? "text/html; charset=utf-8" : "text/xml; charset=utf-8");
        } else {
            // Other items are sent as UTF-8 plain text taken from their string value.
            part.setText(content.getStringValue(), "utf-8");
        }
        return part;
    }
}
