/*
 * Holds an expression to be inverted into watches and feeds, but invert and getWatch always throw
 * an XPathException naming the expression in short form. invertExpression builds an instance and
 * calls invert, so it never returns normally.
 */
package com.welromex.ee.stream;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * The inverted form of a consuming expression: a network of watches and feeds driven by the
 * events of the streamed input. Building that network is the work of the streaming compiler,
 * which is not part of this project, so inverting an expression fails with an error saying so.
 */
public class Inversion {

    private final Expression body;

    public Inversion(Expression body) {
        this.body = body;
    }

    public static Inversion invertExpression(Expression exp, boolean forGrouping) throws XPathException {
        // Callers such as StreamInstr.prepareForStreaming get this error as soon as they invert.
        Inversion inversion = new Inversion(exp);
        inversion.invert(forGrouping);
        return inversion;
    }

    public void invert(boolean forGrouping) throws XPathException {
        throw missingCompiler();
    }

    public Trigger getWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        throw missingCompiler();
    }

    private XPathException missingCompiler() {
        return new XPathException("Cannot invert {" + body.toShortString()
                + "} into watches and feeds: the streaming compiler is not part of this project");
    }
}
