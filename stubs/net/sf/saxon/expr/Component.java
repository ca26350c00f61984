/* Stand-in for the host engine's Component: a declaration of a package, with its actor and visibility. */
package net.sf.saxon.expr;

import net.sf.saxon.expr.instruct.Actor;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.Visibility;

public class Component {

    private final Actor actor;
    private Visibility visibility = Visibility.PRIVATE;

    /** Makes the component that declares the actor. */
    public Component(Actor actor) {
        this.actor = actor;
        actor.setDeclaringComponent(this);
    }

    public Actor getActor() {
        return actor;
    }

    public Visibility getVisibility() {
        return visibility;
    }

    /** @param isExplicit whether the visibility was written on the declaration; the stand-in does not keep it */
    public void setVisibility(Visibility visibility, boolean isExplicit) {
        this.visibility = visibility;
    }

    /** A mode, as a component. */
    public static class M extends Component {

        public M(SimpleMode mode) {
            super(mode);
        }

        public SimpleMode getActor() {
            return (SimpleMode) super.getActor();
        }
    }
}
