/*
 * Computes, per matched item, the set of token hashes that a contains-token precondition tests.
 * Equality is based on the expression, so rules testing the same X share one computed set.
 */
package com.welromex.ee.trans;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.z.IntHashSet;
import net.sf.saxon.z.IntSet;

/**
 * A characteristic: the hash codes of the codepoint collation keys of the space-separated tokens
 * of the string value of an expression, the first argument of contains(X, ' token '). X can
 * contain " token " only if token is one of these tokens.
 */
public class TokenMatchOperand extends Characteristic<IntSet> {

    private final Expression exp;

    public TokenMatchOperand(Expression exp) {
        this.exp = exp;
    }

    @Override
    public IntSet evaluate(XPathContext context) throws XPathException {
        StringCollator collator = CodepointCollator.getInstance();
        IntHashSet hashes = new IntHashSet();
        // split on the space character alone, as the optimizer accepts tokens free of spaces only
        for (String token : exp.evaluateAsString(context).toString().split(" ")) {
            // Only hashes are kept, so distinct tokens with equal hashes collide and the set can
            // show only that a token may be present. For example, 'a b' yields the hashes of the
            // keys of 'a' and 'b'; a leading space adds an empty token, while trailing spaces add
            // none.
            hashes.add(collator.getCollationKey(token).hashCode());
        }
        return hashes;
    }

    @Override
    public int hashCode() {
        // XOR with a constant sets this hash apart from the expression's own hash; equals still
        // tells characteristics apart by class.
        return exp.hashCode() ^ 0x70c3;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TokenMatchOperand && exp.equals(((TokenMatchOperand) obj).exp);
    }

    @Override
    public String toString() {
        return "tokens(" + exp + ")";
    }
}
