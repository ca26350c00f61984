/* Stand-in for the host engine's StringLiteral: a literal whose value is one string. */
package net.sf.saxon.expr;

import net.sf.saxon.value.StringValue;

public class StringLiteral extends Literal {

    public StringLiteral(String value) {
        super(new StringValue(value));
    }

    public String getStringValue() {
        return ((StringValue) getValue()).getStringValue();
    }
}
