/*
 * Reuses Parse's tree building with a TagSoup parser, so malformed HTML still yields a document.
 */
package com.welromex.functions.extfn;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Implements parse-html(): parses a string holding an HTML document, which need not be well-formed,
 * and returns its document node. The parser is TagSoup, which puts the elements in the XHTML
 * namespace and adds the html and body elements where they are missing, but no default attributes.
 */
public class ParseHtml extends Parse {

    @Override
    protected XMLReader getParser() throws SAXException {
        XMLReader parser = new Parser();
        // With default attributes turned off, only the attributes written in the text appear in
        // the tree.
        parser.setFeature(Parser.defaultAttributesFeature, false);
        return parser;
    }
}
