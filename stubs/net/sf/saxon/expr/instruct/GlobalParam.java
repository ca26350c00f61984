/* Stand-in for the host engine's GlobalParam: a global variable whose value may be supplied from outside. */
package net.sf.saxon.expr.instruct;

import net.sf.saxon.om.StructuredQName;

/**
 * Evaluation is inherited unchanged, so it only reads the bindery; Saxon's GlobalParam first takes
 * the value supplied for the parameter.
 */
public class GlobalParam extends GlobalVariable {

    public GlobalParam(StructuredQName name) {
        super(name);
    }
}
