package com.welromex.ee.trans;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.Streamability;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.Actor;
import net.sf.saxon.expr.instruct.AttributeSet;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.type.ItemType;

/**
 * Adds a streaming posture, a strictness flag and the context-setting actor to the static context
 * item information.
 */
public class ContextItemStaticInfoEE extends ContextItemStaticInfo {

    /**
     * Null means no explicit posture has been set; getContextItemPosture then derives one.
     */
    private Posture explicitPosture;
    private boolean strictStreamabilityRules;
    private Actor container;

    /**
     * Leaves explicitPosture null, so the posture is derived when it is asked for.
     */
    public ContextItemStaticInfoEE(ItemType itemType, boolean maybeUndefined) { super(itemType, maybeUndefined); }

    public ContextItemStaticInfoEE(ItemType itemType, boolean maybeUndefined, Posture posture) {
        super(itemType, maybeUndefined);
        explicitPosture = posture;
    }

    /**
     * Set the posture of the context item explicitly to striding
     */

    @Override
    public void setContextPostureStriding() {
        explicitPosture = Posture.STRIDING;
    }

    /**
     * Get the object (usually an instruction) that sets the context item
     *
     * @return the Actor which is the context item setter, or null if none has been set
     */

    public Actor getContainer() {
        return container;
    }

    /**
     * Set the container expression for this expression. Normally this is an instruction that sets the
     * context item for the expression in its subtree.
     *
     * @param container the context item setter
     */

    public void setContainer(Actor container) {
        this.container = container;
    }


    /**
     * Get the posture of the context item: the explicit posture if one has been set,
     * otherwise a posture derived from the context setting expression or the container.
     */

    public Posture getContextItemPosture() {
        if (explicitPosture == null) {
            Expression contextSetter = getContextSettingExpression();
            if (contextSetter != null) {
                // A context-setting expression takes precedence over the container.
                return Streamability.getPosture(contextSetter);
            }
            Actor actor = getContainer();
            if (actor instanceof AttributeSet) {
                // Only an attribute set declared streamable gives striding. Any other container,
                // or none, falls back to roaming.
                return ((AttributeSet) actor).isDeclaredStreamable() ? Posture.STRIDING : Posture.ROAMING;
            } else {
                return Posture.ROAMING;
            }
        } else {
            return explicitPosture;
        }
    }

    /**
     * Ask whether strict streamability rules apply
     */

    @Override
    public boolean isStrictStreamabilityRules() {
        return strictStreamabilityRules;
    }

    public void setStrictStreamabilityRules(boolean strict) {
        strictStreamabilityRules = strict;
    }

    /**
     * Shared static instances: calling setContextPostureStriding, setContainer or
     * setStrictStreamabilityRules on them changes them for every caller.
     */
    public static final ContextItemStaticInfoEE DEFAULT = new ContextItemStaticInfoEE(
            AnyItemType.getInstance(), true, Posture.STRIDING);

    /**
     * Like DEFAULT, but with ErrorType as the item type.
     */
    public static final ContextItemStaticInfoEE ABSENT = new ContextItemStaticInfoEE(
            ErrorType.getInstance(), true, Posture.STRIDING);
}
