/* Stand-in for the host engine's AttributeSet, with only the members this project calls. */
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.StructuredQName;

public abstract class AttributeSet extends Actor implements Location {

    private StructuredQName name;
    private Expression body;

    public abstract boolean isDeclaredStreamable();

    public void setName(StructuredQName name) {
        this.name = name;
    }

    public StructuredQName getObjectName() {
        return name;
    }

    public void setBody(Expression body) {
        this.body = body;
    }

    public Expression getBody() {
        return body;
    }

    public Location saveLocation() {
        return this;
    }
}
