/*
 * Feeds a string through a SAX parser into a TinyBuilder and returns the built document node. The
 * parser comes from getParser(), a hook that ParseHtml overrides to read HTML; everything else,
 * including error wrapping and the base URI, is shared.
 */
package com.welromex.functions.extfn;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import net.sf.saxon.event.ReceivingContentHandler;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.value.EmptySequence;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Implements parse(): parses a string holding an XML document and returns its document node, whose
 * base URI is the static base URI of the call.
 */
public class Parse extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Item text = arguments[0].head();
        if (text == null) {
            return EmptySequence.getInstance();
        }
        TinyBuilder builder = new TinyBuilder(context.getController().makePipelineConfiguration());
        // The same base URI is set on the builder, which gives the document its base URI, and on
        // the input source, so relative references in the text resolve against it.
        builder.setSystemId(getStaticBaseURIString());
        try {
            XMLReader parser = getParser();
            ReceivingContentHandler handler = new ReceivingContentHandler(builder);
            parser.setContentHandler(handler);
            parser.setErrorHandler(handler);
            // Registering the handler as the lexical handler passes comments and other lexical
            // events into the tree.
            parser.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
            InputSource input = new InputSource(new StringReader(text.getStringValue()));
            input.setSystemId(getStaticBaseURIString());
            parser.parse(input);
        } catch (SAXException | IOException | ParserConfigurationException e) {
            // Parse, I/O and parser-setup failures are all reported as FODC0006.
            throw new XPathException("Cannot parse the string: " + e.getMessage(), "FODC0006");
        }
        // The builder's current root is the document node built by the parse.
        return builder.getCurrentRoot();
    }

    /**
     * The parser to use: a namespace-aware XML parser.
     */
    protected XMLReader getParser() throws SAXException, ParserConfigurationException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness gives the handler the namespace URIs of element and attribute names.
        factory.setNamespaceAware(true);
        return factory.newSAXParser().getXMLReader();
    }
}
