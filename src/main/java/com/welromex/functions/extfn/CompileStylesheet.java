/*
 * Compiles a stylesheet from the first item of the argument, which must be a node. It returns the
 * compiled package wrapped as one ObjectValue item, built with the calling context's
 * configuration.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.ObjectValue;

/**
 * Implements compile-stylesheet(): compiles the stylesheet held in a document, for later runs by
 * transform().
 */
public class CompileStylesheet extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        NodeInfo stylesheet = (NodeInfo) arguments[0].head();
        return new ObjectValue<>(Compilation.compileSingletonPackage(context.getConfiguration(), stylesheet));
    }
}
