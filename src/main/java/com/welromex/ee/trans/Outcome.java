/*
 * Holds either a computed result or the XPathException raised while computing it, so that a
 * failure can be kept in the same place as a success.
 */
package com.welromex.ee.trans;

import net.sf.saxon.trans.XPathException;

/**
 * The outcome of a computation: either its result or the error it raised.
 */
public class Outcome<T> {

    private final T result;
    private final XPathException exception;

    public Outcome(T result) {
        this.result = result;
        this.exception = null;
    }

    public Outcome(XPathException exception) {
        this.result = null;
        this.exception = exception;
    }

    public boolean isSuccess() {
        // Success depends only on the exception being absent, so a null result still counts as a
        // success.
        return exception == null;
    }

    public T getResult() {
        return result;
    }

    public XPathException getException() {
        return exception;
    }
}
