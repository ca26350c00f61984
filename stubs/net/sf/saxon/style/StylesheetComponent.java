/* Stand-in for the host engine's StylesheetComponent: a declaration that makes a component. */
package net.sf.saxon.style;

import net.sf.saxon.expr.instruct.Actor;

public interface StylesheetComponent {

    Actor getActor();
}
