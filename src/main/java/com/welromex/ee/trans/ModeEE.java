package com.welromex.ee.trans;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.trans.ModePE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.trans.rules.RuleChain;
import net.sf.saxon.trans.rules.RuleSearchState;
import net.sf.saxon.trans.rules.RuleTarget;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;

/**
 * A Mode represents a set of rules to use when matching nodes against patterns.
 * This class is included in Enterprise Edition to define the methods that are available
 * in this edition.
 */

public class ModeEE extends ModePE {

    /**
     * Create a mode
     *
     * @param modeName the name of the mode
     */

    public ModeEE(StructuredQName modeName, CompilerInfo compilerInfo) {
        // compilerInfo is not passed on to the superclass.
        super(modeName);
        init();
    }

    private void init() {
    }

    @Override
    protected void exportUseAccumulators(ExpressionPresenter presenter) {
        // Exported as a space-separated list of EQNames in "useAcc". The attribute is omitted when
        // there are no accumulators.
        Set<? extends Accumulator> accumulators = getAccumulators();

        if (accumulators != null && !accumulators.isEmpty()) {
            FastStringBuffer fsb = new FastStringBuffer(256);
            for (Accumulator acc : accumulators) {
                String name = acc.getAccumulatorName().getEQName();
                // The separator goes only between names, so there is no leading or trailing space.
                if (!fsb.isEmpty()) {
                    fsb.append(" ");
                }
                fsb.append(name);
            }
            presenter.emitAttribute("useAcc", fsb.toString());
        }
    }

    @Override
    public Rule makeRule(Pattern pattern, RuleTarget action, int precedence, int minImportPrecedence, double priority, int sequence) {
        // Every rule in this mode is a RuleEE; ruleMatches and the optimizer casts depend on it.
        return new RuleEE(pattern, action, precedence, minImportPrecedence, priority, sequence);
    }

    @Override
    protected PreconditionMatcher makeRuleSearchState(RuleChain chain, XPathContext context) {
        // The search state is a PreconditionMatcher, which ruleMatches casts to.
        return new PreconditionMatcher(this, chain, context);
    }

    /**
     * Get the rule chain for matching element or attribute nodes having a specific name
     *
     * @param node the node being matched
     * @return the chain of rules to be applied to the node, or null if there are no rules to
     * be tried (other than the expanded-name-free rules)
     */
    public RuleChain getNamedNodeChain(NodeInfo node, XPathContext context) {
        // Nodes with a fingerprint use the prebuilt maps. Other nodes are looked up by URI and
        // local name. Other node kinds return null.
        if (node.hasFingerprint()) {
            switch (node.getNodeKind()) {
                case Type.ELEMENT:
                    return namedElementRuleChains.get(node.getFingerprint());

                case Type.ATTRIBUTE:
                    return namedAttributeRuleChains.get(node.getFingerprint());
            }
        } else {
            switch (node.getNodeKind()) {
                case Type.ELEMENT:
                case Type.ATTRIBUTE:
                    return getNamedRuleChain(context, node.getNodeKind(), node.getURI(), node.getLocalPart());

                default:
                    return null;
            }
        }
        return null;
    }

    /**
     * Get the rule chain for matching nodes of a specific kind other than element and attribute
     *
     * @param node the node being matched
     * @return the chain of rules to be applied to the node, or null if there are no rules to
     * be tried (other than the expanded-name-free rules)
     */
    public RuleChain getUnnamedNodeChain(NodeInfo node) {
        switch (node.getNodeKind()) {
            case Type.ELEMENT:
                return unnamedElementRuleChain;

            case Type.ATTRIBUTE:
                return unnamedAttributeRuleChain;

            case Type.TEXT:
                return textRuleChain;

            case Type.PROCESSING_INSTRUCTION:
                return processingInstructionRuleChain;

            case Type.COMMENT:
                return commentRuleChain;

            case Type.DOCUMENT:
                return documentRuleChain;

            case Type.NAMESPACE:
                return namespaceRuleChain;

            default:
                // Every node kind is listed above, so reaching this means an unknown kind code.
                throw new AssertionError("Unknown node kind");
        }
    }

    @Override
    protected boolean ruleMatches(Rule r, Item item, XPathContextMajor context, RuleSearchState ruleSearchState)
            throws XPathException {

        // Rules that always match skip both tests. Because of the short-circuit, the pattern is
        // evaluated only when the preconditions pass.
        return r.isAlwaysMatches() ||
                ((RuleEE) r).checkPreconditions((PreconditionMatcher) ruleSearchState) && r.matches(item, context);
    }

    @Override
    public void computeStreamability() throws XPathException {
        // Every template body must be neither free-ranging nor roaming under the DEFAULT context.
        // Otherwise the error lists all the collected reasons.
        RuleAction action = new RuleAction() {
            @Override
            public void processRule(Rule r) throws XPathException {
                TemplateRuleEE t = (TemplateRuleEE) r.getAction();
                List<String> reasons = new ArrayList<>();
                PostureAndSweep ps = Streamability.getStreamability(t.getBody(), ContextItemStaticInfoEE.DEFAULT, reasons);
                if (ps.getSweep() == Sweep.FREE_RANGING || ps.getPosture() == Posture.ROAMING) {
                    String message = "Stylesheet packaging problem: reloaded template with match = " +
                            t.getMatchPattern().toShortString() + " is not streamable. ";
                    for (String reason : reasons) {
                        message += (reason + ". ");
                    }
                    throw new XPathException(message);
                }
            }
        };
        processRules(action);
    }

    @Override
    public void invertStreamableTemplates() throws XPathException {
        // Two passes. The first can clear the mode's streamable flag, so the condition is tested
        // again and inversion happens only if every template passed.
        if (isDeclaredStreamable()) {
            RuleAction check = new RuleAction() {
                @Override
                public void processRule(Rule r) throws XPathException {
                    TemplateRuleEE t = (TemplateRuleEE) r.getAction();
                    if (t.getBody() != null) {
                        // Only bodies whose posture and sweep are not yet known are checked here.
                        // A failed check raises XTSE3430.
                        if (Streamability.getPostureAndSweepIfKnown(t.getBody()) == null) {
                            // Force a check for streamability
                            if (!t.isActuallyStreamable(new ArrayList<>())) {
                                throw new XPathException("Template rule is not streamable", "XTSE3430", t);
                            }
                        }
                        // A single template not declared streamable makes the whole mode
                        // non-streamable, which skips the inversion pass.
                        if (!t.isDeclaredStreamable()) {
                            setStreamable(false);
                        }
                    }
                }
            };
            processRules(check);
        }
        if (isDeclaredStreamable()) {
            RuleAction action = new RuleAction() {
                @Override
                public void processRule(Rule r) throws XPathException {
                    TemplateRuleEE t = (TemplateRuleEE) r.getAction();
                    if (t.getBody() != null) {
                        // Only bodies with a consuming sweep are inverted.
                        if (Streamability.getSweep(t.getBody()) == Sweep.CONSUMING) {
                            t.makeInversion();
                        }
                    }
                }
            };
            processRules(action);
        }
    }

    /**
     * Returns the action so that it can be passed on directly after setting its type.
     */
    protected RuleTypeAction setType(RuleTypeAction action, ItemType type) {
        action.setType(type);
        return action;
    }

    public interface RuleTypeAction extends RuleAction {
        public void setType(ItemType type);

    }

    /**
     * For each rule chain of this mode, prepare data that can be used to optimize matching.
     */

    @Override
    public void optimizeRules() {
        // Each named element and attribute chain is optimized separately, as well as the unnamed
        // chains.
        optimizeRuleChain(documentRuleChain, Type.DOCUMENT);
        optimizeRuleChain(unnamedElementRuleChain, Type.ELEMENT);
        for (RuleChain chain : namedElementRuleChains.valueSet()) {
            optimizeRuleChain(chain, Type.ELEMENT);
        }
        optimizeRuleChain(unnamedAttributeRuleChain, Type.ATTRIBUTE);
        for (RuleChain chain : namedAttributeRuleChains.valueSet()) {
            optimizeRuleChain(chain, Type.ATTRIBUTE);
        }
        optimizeRuleChain(textRuleChain, Type.TEXT);
        optimizeRuleChain(commentRuleChain, Type.COMMENT);
        optimizeRuleChain(processingInstructionRuleChain, Type.PROCESSING_INSTRUCTION);
        optimizeRuleChain(namespaceRuleChain, Type.NAMESPACE);
        optimizeRuleChain(genericRuleChain, Type.NODE);
        optimizeRuleChain(atomicValueRuleChain, 632);
        optimizeRuleChain(functionItemRuleChain, Type.FUNCTION);
    }


    /**
     * Make optimization data for a particular rule chain, but only if the chain has at least ten rules
     * and more than four preconditions or characteristics are found. The optimization data, if created,
     * is attached to the given rule chain.
     */

    public void optimizeRuleChain(RuleChain chain, int type) {

        // Chains with fewer than 10 rules are left without optimization data.
        if (chain.getLength() < 10) {
            return;
        }

        // Create a list of all candidate preconditions, that is, preconditions which a rule
        // has the potential to satisfy

        Map<Precondition, List<RuleEE>> preconditions = new HashMap<>();
        // Each characteristic maps to itself, so equal characteristics found in different rules
        // can resolve to one shared instance.
        Map<Characteristic, Characteristic> characteristics = new HashMap<>();
        for (Rule r = chain.head(); r != null; r = r.getNext()) {
            computeCandidatePreconditions((RuleEE) r, preconditions, characteristics);
        }

        // filter out the preconditions that are unlikely to be useful

        preconditions = filterPreconditions(chain, preconditions);

        // allocate slots, and record in each rule the preconditions it is subject to

        if (preconditions.size() > 4 || characteristics.size() > 4) {
            // Slots are allocated only when there are more than four preconditions or
            // characteristics. Otherwise optimizationData is left unset and no rule receives
            // preconditions.
            allocatePreconditionSlots(preconditions);
            allocateCharacteristicSlots(characteristics);
            RuleChainOptimizationData data = new RuleChainOptimizationData();
            data.preconditions = preconditions;
            data.characteristics = characteristics.keySet();
            chain.optimizationData = data;
        }
    }

    public static class RuleChainOptimizationData {
        public Map<Precondition, List<RuleEE>> preconditions;
        public Set<Characteristic> characteristics;
    }


    /**
     * Compute candidate preconditions: these generate a list of preconditions for the rule
     * @param rule the rule whose pattern is to be analyzed
     * @param preconditions (output parameter) the map of all known preconditions. Each key is a precondition,
     *                      the value is a list of rules to which the precondition applies.
     */

    private void computeCandidatePreconditions(RuleEE rule,
                                               Map<Precondition, List<RuleEE>> preconditions,
                                               Map<Characteristic, Characteristic> characteristics) {
        GeneralPatternOptimizer.getInstance().process(rule, rule.getPattern(), preconditions, characteristics);
    }

    /**
     * Remove shared preconditions that would be unhelpful because they hold for too few or too many rules.
     * @param chain the rules chain being optimized
     * @param candidates the candidate preconditions
     * @return a map containing only the preconditions considered worth retaining
     */

    private Map<Precondition, List<RuleEE>> filterPreconditions(RuleChain chain,
                                                               Map<Precondition, List<RuleEE>> candidates) {
        Map<Precondition, List<RuleEE>> result = new HashMap<>();
        int chainLength = chain.getLength();
        for (Map.Entry<Precondition, List<RuleEE>> entry : candidates.entrySet()) {
            // A shared precondition is kept only if it applies to at least 4 rules and leaves at
            // least 4 out. With 20 rules that means 4 to 16; with 10 rules, 4 to 6.
            if (entry.getKey().isShared()) {
                // worth keeping only if they are neither rarely matched, nor common.
                int numRules = entry.getValue().size();
                if (numRules >= 4 && numRules <= chainLength - 4) {
                    result.put(entry.getKey(), entry.getValue());
                }
            } else {
                // unshared preconditions are always kept
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;

    }

    /**
     * Allocate slot numbers to the distinct preconditions
     * @param preconditions a map of all the distinct preconditions to the rules they apply to
     */

    private void allocatePreconditionSlots(Map<Precondition, List<RuleEE>> preconditions) {
        int slot = 0;
        for (Map.Entry<Precondition, List<RuleEE>> entry : preconditions.entrySet()) {
            // Slots are numbered 0 to n-1 in HashMap iteration order. They are meaningful only
            // together with this chain's optimization data.
            entry.getKey().setSlotNumber(slot++);
            for (RuleEE rule : entry.getValue()) {
                // Rules get their preconditions only here, so rules in chains that are not
                // optimized have none.
                rule.addPrecondition(entry.getKey());
            }
        }
    }

    private void allocateCharacteristicSlots(Map<Characteristic, Characteristic> characteristics) {
        int slot = 0;
        for (Characteristic chic : characteristics.keySet()) {
            // Numbered 0 to n-1, independently of the precondition slots.
            chic.setSlotNumber(slot++);
        }
    }

    @Override
    public void exportTemplateRules(ExpressionPresenter out) throws XPathException {
        super.exportTemplateRules(out);
    }

    public static List<Rule> listRules(RuleChain chain) {
        // A null chain gives an empty list.
        Rule r = chain == null ? null : chain.head();
        ArrayList<Rule> result = new ArrayList<Rule>();
        while (r != null) {
            result.add(r);
            r = r.getNext();
        }
        return result;
    }

    /**
     * Method to combine two rule chains into a combined list of rules
     * @param rules1 the first list of rules, in descending order of rank and priority
     * @param rules2 the second list of rules, in descending order of rank and priority
     * @return the combined list of rules, in the order in which they will be tried
     */

    public static List<Rule> orderRules(List<Rule> rules1, List<Rule> rules2) {

        ArrayList<Rule> result = new ArrayList<Rule>();
        Iterator<Rule> ir1 = rules1.iterator();
        Iterator<Rule> ir2 = rules2.iterator();

        Rule rule1 = ir1.hasNext() ? ir1.next() : null;
        Rule rule2 = ir2.hasNext() ? ir2.next() : null;

        // A merge step: the higher rank goes first. At equal rank the higher sequence number wins,
        // and equal sequence numbers favour the first list.
        while (rule1 != null || rule2 != null) {
            boolean useFirst;
            if (rule1 == null) {
                useFirst = false;
            } else if (rule2 == null) {
                useFirst = true;
            } else {
                // Neither list is exhausted
                int rank = rule1.compareRank(rule2);
                if (rank > 0) {
                    useFirst = true;
                } else if (rank == 0) {
                    // Example: at equal rank, sequences 7 and 3 take the first list; 3 and 7 take
                    // the second; 5 and 5 take the first.
                    useFirst = rule1.getSequence() >= rule2.getSequence();
                } else {
                    useFirst = false;
                }
            }
            if (useFirst) {
                result.add(rule1);
                rule1 = ir1.hasNext() ? ir1.next() : null;
            } else {
                result.add(rule2);
                rule2 = ir2.hasNext() ? ir2.next() : null;
            }
        }

        return result;
    }

    /**
     * Method to combine two rule chains into a combined list of rules
     * @param chain1 the first chain of rules
     * @param chain2 the second chain of rules
     * @return the combined list of rules, in the order in which they will be tried
     */

    public static List<Rule> orderRules(RuleChain chain1, RuleChain chain2) {

        // The same merge walks the linked chains directly. Neither chain may be null, because
        // head() is called on both.
        ArrayList<Rule> result = new ArrayList<Rule>();
        Rule r1 = chain1.head();
        Rule r2 = chain2.head();

        while (r1 != null || r2 != null) {
            boolean useFirst;
            if (r1 == null) {
                useFirst = false;
            } else if (r2 == null) {
                useFirst = true;
            } else {
                // Neither list is exhausted
                int rank = r1.compareRank(r2);
                if (rank > 0) {
                    useFirst = true;
                } else if (rank == 0) {
                    useFirst = r1.getSequence() >= r2.getSequence();
                } else {
                    useFirst = false;
                }
            }
            if (useFirst) {
                result.add(r1);
                r1 = r1.getNext();
            } else {
                result.add(r2);
                r2 = r2.getNext();
            }
        }

        return result;
    }

    @Override
    public void explainTemplateRules(ExpressionPresenter out) throws XPathException {
        super.explainTemplateRules(out);
    }

    @Override
    public void reportAmbiguity(Item item, Rule r1, Rule r2, XPathContext c) throws XPathException {
        super.reportAmbiguity(item, r1, r2, c);
    }

    /**
     * Non-node type codes give the empty string.
     */
    public static String typeName(int type) {
        switch (type) {

            case Type.ELEMENT:
                return "element()";

            case Type.ATTRIBUTE:
                return "attribute()";

            case Type.TEXT:
                return "text()";

            case Type.PROCESSING_INSTRUCTION:
                return "processing-instruction()";

            case Type.COMMENT:
                return "comment()";

            case Type.DOCUMENT:
                return "document-node()";

            case Type.NAMESPACE:
                return "namespace-node()";

            default:
                return "";
        }
    }
}
