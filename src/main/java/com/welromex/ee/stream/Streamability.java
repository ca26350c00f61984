package com.welromex.ee.stream;

import com.welromex.ee.bytecode.CompiledExpression;
import com.welromex.ee.stream.adjunct.StreamingAdjunct;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.QuantifiedExpression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.functions.AccumulatorFn;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.UType;

/**
 * The purpose of this class is to classify expressions according to their
 * streamability.
 */


public class Streamability {

    // Levels of streaming: off, standard, or extended

    public static final int OFF = 0;
    /**
     * These values are ordered by strength, from OFF (0) through STANDARD (1) to EXTENDED (2).
     */
    public static final int STANDARD = 1;
    public static final int EXTENDED = 2;

    



    /**
     * For an expression that has a consuming operand, return the operand
     * @param exp the expression in question
     * @return the consuming operand, or null if there is no consuming operand
     */

    public static Operand getConsumingOperand(Expression exp) {
        // This returns null as soon as any operand has no cached streamability, even if a later
        // operand would be consuming. The three tests below are: a consuming sweep, transmission
        // of a non-grounded posture, or absorption of an incremental posture.
        for (Operand o : exp.operands()) {
            Expression e = o.getChildExpression();
            PostureAndSweep ps= getPostureAndSweepIfKnown(e);
            if (ps == null) {
                return null;
            }
            if (ps.getSweep() == Sweep.CONSUMING) return o;
            if (o.getUsage() == OperandUsage.TRANSMISSION && ps.getPosture() != Posture.GROUNDED) return o;
            if (o.getUsage() == OperandUsage.ABSORPTION && ps.getPosture().isIncremental()) return o;
        }
        return null;
    }

    /**
     * Convert a quantified expression "some $v in EXPR satisfies BOOL-EXPR" to a filter expression
     * @param quant the quantified expression
     * @return either a filter expression that is equivalent to the quantified
     * expression, or null if no suitable conversion was found
     */

    public static Expression rewriteQuantifiedExpressionAsFilterExpression(QuantifiedExpression quant) throws XPathException {
        // "some $v in S satisfies T" becomes exists(S[boolean(T')]), and "every" becomes
        // empty(S[not(T')]). T' is T with $v replaced by ".". The action is copied first, so the
        // quantified expression itself is never altered.
        Expression select = quant.getSequence();
        Expression test = quant.getAction().copy(new RebindingMap());
        RetainedStaticContext retainedContext = quant.getRetainedStaticContext();
        test = replaceVariableReferenceByDot(test, quant);
        if (test != null) {
            if (quant.getOperator() == Token.SOME) {
                Expression fn = SystemFunction.makeCall("boolean", retainedContext, test);
                FilterExpression fe = new FilterExpression(select, fn);
                return SystemFunction.makeCall("exists", retainedContext, fe);
            } else {
                Expression fn = SystemFunction.makeCall("not", retainedContext, test);
                FilterExpression fe = new FilterExpression(select, fn);
                return SystemFunction.makeCall("empty", retainedContext, fe);
            }
        } else {
            return null;
        }
    }


    /**
     * Convert a ForExpression to a ForEach expression
     * @param forEx the for expression
     * @return either a ForEach expression that is equivalent to the for
     * expression, or null if no suitable conversion was found
     */

    public static Expression rewriteForExpressionAsMappingExpression(ForExpression forEx) {
        // "for $x in S return E" becomes a ForEach over S with E', where each $x in E' is replaced
        // by ".". The action is copied, so the for expression is left unchanged.
        Expression select = forEx.getSequence();
        Expression step = forEx.getAction().copy(new RebindingMap());
        step = replaceVariableReferenceByDot(step, forEx);
        if (step != null) {
            return new ForEach(select, step);
        } else {
            return null;
        }
    }

    /**
     * This rewrites the tree in place and returns the same root. It returns null if the variable
     * is used under an operand with a different focus, because "." there would mean a different
     * item. A null result can leave the copy partly rewritten, so callers discard it.
     */
    private static Expression replaceVariableReferenceByDot(Expression test, Binding binding) {
        for (Operand operand : test.operands()) {
            if (!operand.hasSameFocus() && ExpressionTool.dependsOnVariable(operand.getChildExpression(), new Binding[]{binding})) {
                return null;
            }
            if (operand.getChildExpression() instanceof LocalVariableReference &&
                    ((LocalVariableReference) operand.getChildExpression()).getBinding() == binding) {
                operand.setChildExpression(new ContextItemExpression());
            } else {
                Expression replaced = replaceVariableReferenceByDot(operand.getChildExpression(), binding);
                if (replaced == null) {
                    return null;
                }
            }
        }
        return test;
    }



    /**
     * Compute streamability of an expression using the "standard" rules that seem applicable to most expressions.
     * If the computation requires streamability of the operands, this method will recursively do this: it will not
     * be invoked again for operands.
     * @param target the expression to be analyzed
     * @param operands the operands of this expression
     * @param contextInfo information about the context item
     * @param reasons a list to which text strings can be appended describing the reasons why streaming is not supported
     * @return the streamability of the expression
     */
    public static PostureAndSweep generalStreamabilityRules(Expression target, Iterable<Operand> operands, ContextItemStaticInfo contextInfo, List<String> reasons) {

        // Backwards-compatible code is always roaming and free-ranging, whatever its operands are.
        if (target.getRetainedStaticContext().isBackwardsCompatibility()) {
            if (reasons != null) {
                reasons.add("Instructions with effective version='1.0' are not streamable");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        Operand potentiallyConsumingOperand = null;
        PostureAndSweep postureAndSweepOfPotentiallyConsumingOperand = null;
        Sweep widestInChoiceGroup = Sweep.MOTIONLESS;
        Set<Posture> choiceGroupPostures = new HashSet<Posture>();
        ContextItemStaticInfo newFocus = null;
        // This first pass establishes the focus for operands that do not share the outer focus. If
        // several operands set a new focus, the last one wins. If none does, newFocus stays null.
        for (Operand o : operands) {
            if (o.setsNewFocus()) {
                getStreamability(o.getChildExpression(), contextInfo, reasons);
                newFocus = target.getConfiguration().makeContextItemStaticInfo(getItemType(o.getChildExpression(), contextInfo), false);
                newFocus.setContextSettingExpression(o.getChildExpression());
            }
        }
        boolean foundOperand = false;
        for (Operand o : operands) {
            Expression child = o.getChildExpression();
            foundOperand = true;
            OperandUsage usage = o.getUsage();
            ContextItemStaticInfo focusInfo = o.hasSameFocus() ? contextInfo : newFocus;
            PostureAndSweep ps = getStreamability(child, focusInfo, reasons);
            Posture p = ps.getPosture();
            Sweep s = ps.getSweep();
            // A roaming posture is treated like a free-ranging sweep, whatever the usage.
            if (s == Sweep.FREE_RANGING || p == Posture.ROAMING) {
                s = Sweep.FREE_RANGING;
            } else if (p == Posture.GROUNDED) {
                // no action, the usage is irrelevant
            } else {
                ItemType t = getItemType(child, focusInfo);
                // For absorption of a node with no children, reclassify as inspection.
                if (usage == OperandUsage.ABSORPTION && isChildlessNodeKind(t)) {
                    usage = OperandUsage.INSPECTION;
                }
                // Check the rules for selecting streamed nodes
                if (usage == OperandUsage.NAVIGATION) {
                    // Navigation over streamed nodes is free-ranging
                    if (reasons != null) {
                        reasons.add(describeOperand(target, o) +
                                " selects streamed nodes in a context that allows arbitrary navigation (line " + o.getChildExpression().getLocation().getLineNumber() + ")");
                    }
                    s = Sweep.FREE_RANGING;
                } else if (usage == OperandUsage.ABSORPTION) {
                    // Absorbing a node in climbing posture is free-ranging; in crawling or striding posture it is consuming
                    if (p == Posture.CLIMBING) {
                        if (reasons != null) {
                            reasons.add(describeOperand(target, o) +
                                    " reads the string value or typed value of a node in climbing posture (line " + o.getChildExpression().getLocation().getLineNumber() + ")");
                        }
                        s = Sweep.FREE_RANGING;
                    } else if (p == Posture.CRAWLING) {
                        s = Sweep.CONSUMING;
                    } else if (p == Posture.STRIDING) {
                        s = Sweep.CONSUMING;
                    }
                }

            }
            // Check the rules for the way in which the operand is used

            if (s == Sweep.FREE_RANGING) {
                return new PostureAndSweep(Posture.ROAMING, Sweep.FREE_RANGING);
            } else if (s == Sweep.CONSUMING || (usage == OperandUsage.TRANSMISSION && p != Posture.GROUNDED)) {
                if (potentiallyConsumingOperand != null) {
                    if (reasons != null) {
                        Expression firstExpr = potentiallyConsumingOperand.getChildExpression();
                        Expression secondExpr = o.getChildExpression();
                        int firstLine = firstExpr.getLocation().getLineNumber();
                        int secondLine = secondExpr.getLocation().getLineNumber();
                        String description;
                        if (firstLine == secondLine) {
                            description = "{" + firstExpr.toShortString() + "} and {" + secondExpr.toShortString() + "}, both on line " + firstLine;
                        } else {
                            description = "{" + firstExpr.toShortString() + "} on line " + firstLine + ", and {" + secondExpr.toShortString() + "} on line " + secondLine;
                        }
                        if (s == Sweep.CONSUMING && getSweep(potentiallyConsumingOperand.getChildExpression()) == Sweep.CONSUMING) {
                            reasons.add("There is more than one consuming operand: " + description);
                        } else {
                            reasons.add("There is more than one potentially consuming operand: " + description);
                        }
                    }
                    return new PostureAndSweep(Posture.ROAMING, Sweep.FREE_RANGING);
                }
                // Choice-group operands are branches that are not all evaluated. They may each
                // consume, and their sweeps and postures are merged rather than counted.
                if (o.isInChoiceGroup()) {
                    widestInChoiceGroup = Sweep.wider(widestInChoiceGroup, s);
                    choiceGroupPostures.add(p);
                } else if (!choiceGroupPostures.isEmpty()) {
                    if (reasons != null) {
                        reasons.add("There is a consuming operand in a test condition (line " +
                                o.getChildExpression().getLocation().getLineNumber() + "), and another in a previous conditional branch");
                    }
                    return new PostureAndSweep(Posture.ROAMING, Sweep.FREE_RANGING);
                } else {
                    potentiallyConsumingOperand = o;
                    postureAndSweepOfPotentiallyConsumingOperand = ps;
                }
            }
        }
        // With no operands the expression reads nothing from the stream, so it is grounded and
        // motionless.
        if (!foundOperand) {
            return new PostureAndSweep(Posture.GROUNDED, Sweep.MOTIONLESS);
        } else if (!choiceGroupPostures.isEmpty()) {
            return new PostureAndSweep(Posture.combinedPosture(choiceGroupPostures), widestInChoiceGroup);
        } else if (potentiallyConsumingOperand != null) {
            if (potentiallyConsumingOperand.isEvaluatedRepeatedly()) {
                if (reasons != null) {
                    reasons.add("A consuming operand is evaluated repeatedly");
                }
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
            OperandUsage u = potentiallyConsumingOperand.getUsage();
            // This tests the operand's declared usage, not the local reclassification made above.
            if (u == OperandUsage.ABSORPTION || u == OperandUsage.INSPECTION) {
                // An absorbed or inspected consuming operand makes the expression grounded and consuming
                return new PostureAndSweep(Posture.GROUNDED, Sweep.CONSUMING);
            } else {
                return postureAndSweepOfPotentiallyConsumingOperand;
            }
        } else {
            return new PostureAndSweep(Posture.GROUNDED, Sweep.MOTIONLESS);
        }
    }

    /**
     * Under strict rules the type is inferred statically from the context item's UType. Otherwise
     * the expression's own inferred item type is used.
     */
    private static ItemType getItemType(Expression exp, ContextItemStaticInfo info) {
        if (info.isStrictStreamabilityRules()) {
            return exp.getStaticUType(info.getItemType().getUType()).toItemType();
        } else {
            return exp.getItemType();
        }
    }

    private static String describeOperand(Expression target, Operand o) {
        // a context item bound to a let variable whose name starts with "current" stands for a call on current()
        if (o.getChildExpression() instanceof ContextItemExpression &&
                target instanceof LetExpression &&
                ((LetExpression) target).getVariableQName().getLocalPart().startsWith("current")) {
            return "The current() function";
        } else {
            return "Operand {" + o.getChildExpression().toShortString() + "} of {" + target.toShortString() + "}";
        }
    }

    /**
     * This is true only for a node test, and only if none of its node kinds can have children.
     */
    public static boolean isChildlessNodeKind(ItemType type) {
        return type instanceof NodeTest && !type.getUType().overlaps(UType.PARENT_NODE_KINDS);
    }


    /**
     * Instructions are never converted, so the result is null for them.
     */
    public static Pattern toStreamingPattern(Expression expr, Configuration config) {
        if (expr instanceof Instruction) {
            return null;
        } else {
            StreamingAdjunct adj = StreamingAdjunct.makeStreamingAdjunct(config, expr);
            return adj.toStreamingPattern(config);
        }
    }

    /**
     * The result is cached on the expression under "P+S". A later call returns the cached value
     * even if contextInfo or reasons differ, and adds no reasons.
     */
    public static PostureAndSweep getStreamability(Expression exp, ContextItemStaticInfo contextInfo, List<String> reasons) {
        PostureAndSweep postureAndSweep = (PostureAndSweep) exp.getExtraProperty("P+S");
        if (postureAndSweep == null) {
            if (exp instanceof Pattern) {
                // A pattern is acceptable only if it is motionless or the context item is
                // grounded.
                if (((ContextItemStaticInfoEE) contextInfo).getContextItemPosture() != Posture.GROUNDED && !((Pattern) exp).isMotionless()) {
                    if (reasons != null) {
                        reasons.add("The pattern " + exp.toShortString() + " is not motionless");
                    }
                    postureAndSweep = PostureAndSweep.ROAMING_AND_FREE_RANGING;
                } else {
                    postureAndSweep = PostureAndSweep.GROUNDED_AND_MOTIONLESS;
                }

            } else if (exp.isCallOn(AccumulatorFn.AccumulatorAfter.class)) {
                // Calls on accumulator-after() have their own sweep rules

                Sweep sweep = computeAccumulatorAfterSweep((SystemFunctionCall)exp, contextInfo, reasons);
                postureAndSweep = new PostureAndSweep(Posture.GROUNDED, sweep);

            } else {
                StreamingAdjunct adjunct = StreamingAdjunct.makeStreamingAdjunct(exp.getConfiguration(), exp);
                postureAndSweep = adjunct.computeStreamability(contextInfo, reasons);
            }
            exp.setExtraProperty("P+S", postureAndSweep);
        }
        return postureAndSweep;
    }

    /**
     * The streamability must already have been computed. A compiled expression defers to its
     * interpreted form, and otherwise an IllegalStateException is thrown.
     */
    public static Posture getPosture(Expression exp) {
        PostureAndSweep postureAndSweep = getPostureAndSweepIfKnown(exp);
        if (postureAndSweep != null) {
            return postureAndSweep.getPosture();
        } else if (exp instanceof CompiledExpression) {
            return getPosture(exp.getInterpretedExpression());
        } else {
            throw new IllegalStateException("getPosture() called when streamability has not yet been computed");
        }
    }

    /**
     * This has the same precondition as getPosture(): computed streamability, or a compiled
     * expression with an interpreted form.
     */
    public static Sweep getSweep(Expression exp) {
        PostureAndSweep postureAndSweep = getPostureAndSweepIfKnown(exp);
        if (postureAndSweep != null) {
            return postureAndSweep.getSweep();
        } else if (exp instanceof CompiledExpression) {
            return getSweep(exp.getInterpretedExpression());
        } else {
            throw new IllegalStateException(exp.getClass().getName() + ".getSweep() called when streamability has not yet been computed");
        }
    }

    public static PostureAndSweep getPostureAndSweepIfKnown(Expression exp) {
        return (PostureAndSweep)exp.getExtraProperty("P+S");
    }

    public static void setPostureAndSweep(Expression exp, PostureAndSweep ps) {
        exp.setExtraProperty("P+S", ps);
    }

    /**
     * Compute the streamability sweep for a call on accumulator-after().
     * <p>The call is motionless if its first argument is motionless and either the context item is grounded,
     * the context item cannot have children, or a consuming expression precedes the call in the parent chain;
     * otherwise it is consuming or free-ranging.</p>
     * @param call the call on accumulator-after()
     * @param context information about the context item for the call
     * @param reasons to be used by streamability reports
     * @return the sweep of the call
     */

    public static Sweep computeAccumulatorAfterSweep(SystemFunctionCall call,
                                                ContextItemStaticInfo context,
                                                 List<String> reasons)  {
        // Here reasons is added to without a null check, so callers must pass a list. In
        // non-strict mode the sibling check below runs at every ancestor level, not only at
        // instructions.
        boolean strict = context.isStrictStreamabilityRules();

        Sweep firstArgSweep = getStreamability(call.getArg(0), context, reasons).getSweep();
        if (firstArgSweep != Sweep.MOTIONLESS) {
            reasons.add("First argument of accumulator-after() is " + firstArgSweep);
            return Sweep.FREE_RANGING;
        }

        // it is motionless if the context item is grounded
        if (((ContextItemStaticInfoEE) context).getContextItemPosture() == Posture.GROUNDED) {
            return Sweep.MOTIONLESS;
        }

        // it is motionless if the context item cannot have children
        if (context.getItemType().getUType().intersection(UType.PARENT_NODE_KINDS).equals(UType.VOID)) {
            return Sweep.MOTIONLESS;
        }

        // find any containing expression that sets a new focus

        Expression container = ExpressionTool.getFocusSettingContainer(call);
        if (container != null) {
            Expression instr = call.getParentExpression();
            while (instr != null && !(instr instanceof Instruction)) {
                instr = instr.getParentExpression();
            }
            if (instr != null) {
                Expression ancestorContainer = ExpressionTool.getFocusSettingContainer(instr);
                if (container != ancestorContainer) {
                    reasons.add("Call on accumulator-after() has different focus from containing instruction");
                    return Sweep.FREE_RANGING;
                } // otherwise the focus is inherited
            } // otherwise the call is at top-level
        }

        // See if any preceding sibling operand in the parent chain is consuming

        Expression parent;
        Expression parentParent;
        boolean foundPrecedingConsumingExpression = false;

        // This walks up from the call. At each qualifying level, it looks only at sibling operands
        // that come before the branch holding the call, and it stops at the first consuming one.
        parent = call;
        while (parent != null) {
            parentParent = parent.getParentExpression();
            if (parent.isInstruction() || !strict) {
                if (parentParent != null) {
                    for (Operand sib : parentParent.operands()) {
                        if (sib.getChildExpression() == parent) {
                            break;
                        }
                        PostureAndSweep pas = getStreamability(sib.getChildExpression(), context, reasons);
                        if (pas.getSweep() == Sweep.CONSUMING) {
                            foundPrecedingConsumingExpression = true;
                            break;
                        }
                    }
                }
                if (foundPrecedingConsumingExpression) {
                    break;
                }
            }
            parent = parentParent;
        }
        // With no earlier consumer, the call itself must read ahead to the end of the context
        // node.
        if (!foundPrecedingConsumingExpression) {
            reasons.add("A call to accumulator-after() is consuming when there are no preceding consuming instructions");
            return Sweep.CONSUMING;
        }

        return Sweep.MOTIONLESS;
    }

}
