/*
 * Looks up a resource's modification time and returns it as a UTC xs:dateTime, reading file: URIs
 * through the file system and other schemes through a URL connection. resolve() is shared with
 * SendMail for turning attachment names into URIs.
 */
package com.welromex.functions.extfn;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.EmptySequence;

/**
 * Implements last-modified(): the time at which the resource at the URI, resolved against the static
 * base URI, was last modified, or the empty sequence if that is not known.
 */
public class LastModified extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Item href = arguments[0].head();
        if (href == null) {
            return EmptySequence.getInstance();
        }
        URI uri = resolve(href.getStringValue(), getStaticBaseURIString());
        long millis;
        try {
            // URLConnection.getLastModified returns 0 when no time is known, and 0 is mapped to
            // the empty sequence below; a file whose time is exactly the epoch is therefore also
            // reported as empty.
            millis = "file".equals(uri.getScheme()) ? Files.getLastModifiedTime(Paths.get(uri)).toMillis()
                    : uri.toURL().openConnection().getLastModified();
        } catch (IOException | IllegalArgumentException e) {
            // Bad file URIs and non-absolute URIs raise IllegalArgumentException, so they are
            // reported as FODC0002 together with I/O failures.
            throw new XPathException("Cannot read " + uri + ": " + e, "FODC0002");
        }
        return millis == 0 ? EmptySequence.getInstance()
                : new DateTimeValue(OffsetDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC));
    }

    /**
     * Resolve a URI against a base URI, or against the current directory if the base is null.
     */
    static URI resolve(String relative, String base) throws XPathException {
        try {
            // With no base URI, a relative href resolves against the current working directory, so
            // "a.xml" becomes a file: URI in that directory.
            return (base == null ? Paths.get("").toAbsolutePath().toUri() : new URI(base)).resolve(relative);
        } catch (Exception e) {
            throw new XPathException("Invalid URI " + relative + ": " + e.getMessage(), "FODC0005");
        }
    }
}
