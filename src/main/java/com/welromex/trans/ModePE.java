/*
 * Keeps the template rules of one mode and finds the rule to apply to an item. addRule files each
 * rule into a chain chosen by the kind and fingerprint its pattern fixes, keeping every chain
 * sorted best rank first, with later-added rules ahead of equal ones. getRule gathers the chains
 * that can hold rules for an item and walks each until its rules rank below the best match so far,
 * settling ties by order of addition. processRules visits every chain, and export and explain
 * write the rules through it.
 */
package com.welromex.trans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.trans.rules.RuleChain;
import net.sf.saxon.trans.rules.RuleSearchState;
import net.sf.saxon.trans.rules.RuleTarget;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.z.IntHashMap;

/**
 * The mode of the professional edition: its template rules held in chains by the kind, and the
 * name, of the items they match, each chain best rule first. A search tries the chains that
 * apply to an item and takes the best rule that matches. How the chains for a node are chosen is
 * left to the subclass.
 */
public abstract class ModePE extends SimpleMode {

    /** An action applied to each rule of the mode in turn. */
    public interface RuleAction {
        void processRule(Rule r) throws XPathException;
    }

    /**
     * Keyed by the name-pool fingerprint of the element or attribute name a pattern fixes. A chain
     * exists only once a rule for that name has been added.
     */
    protected final IntHashMap<RuleChain> namedElementRuleChains = new IntHashMap<>();
    protected final IntHashMap<RuleChain> namedAttributeRuleChains = new IntHashMap<>();
    protected final RuleChain unnamedElementRuleChain = new RuleChain();
    protected final RuleChain unnamedAttributeRuleChain = new RuleChain();
    protected final RuleChain textRuleChain = new RuleChain();
    protected final RuleChain processingInstructionRuleChain = new RuleChain();
    protected final RuleChain commentRuleChain = new RuleChain();
    protected final RuleChain documentRuleChain = new RuleChain();
    protected final RuleChain namespaceRuleChain = new RuleChain();
    /**
     * Takes rules whose pattern gives no node kind they can be filed under, and is searched for
     * every item.
     */
    protected final RuleChain genericRuleChain = new RuleChain();
    protected final RuleChain atomicValueRuleChain = new RuleChain();
    protected final RuleChain functionItemRuleChain = new RuleChain();

    private final StructuredQName modeName;
    private boolean streamable;
    /**
     * Empty by default; setAccumulators replaces it.
     */
    private Set<? extends Accumulator> accumulators = Collections.emptySet();
    /**
     * Counts rules as they are added, and each rule's sequence number settles ties between rules
     * of equal rank.
     */
    private int sequence;

    public ModePE(StructuredQName modeName) {
        // The superclass is given no name; the mode's name is kept in modeName, which export
        // writes.
        super(null);
        this.modeName = modeName;
    }

    public abstract RuleChain getNamedNodeChain(NodeInfo node, XPathContext context);

    public abstract RuleChain getUnnamedNodeChain(NodeInfo node);

    /**
     * Add a template rule, as the compiler does for each xsl:template with a match. Among rules of
     * equal rank, the one added later is tried first.
     */
    public void addRule(Pattern pattern, RuleTarget action, int precedence, double priority) {
        // The precedence is passed as both the precedence and the minimum import precedence of the
        // rule.
        Rule rule = makeRule(pattern, action, precedence, precedence, priority, sequence++);
        ItemType type = pattern.getItemType();
        RuleChain chain = genericRuleChain;
        if (type instanceof NodeTest) {
            int kind = ((NodeTest) type).getPrimitiveType();
            int fp = ((NodeTest) type).getFingerprint();
            IntHashMap<RuleChain> named = kind == Type.ELEMENT ? namedElementRuleChains
                    : kind == Type.ATTRIBUTE ? namedAttributeRuleChains : null;
            // A fingerprint of -1 means the test fixes no name. So match="*" goes to
            // unnamedElementRuleChain, while match="para" goes to the chain for para, made on
            // first use.
            if (named != null && fp != -1) {
                chain = named.get(fp);
                if (chain == null) {
                    named.put(fp, chain = new RuleChain());
                }
            } else {
                chain = getUnnamedChain(kind);
            }
            // the chain admits only nodes that pass the test, so a plain node test always matches them
            rule.setAlwaysMatches(pattern instanceof NodeTestPattern && chain != genericRuleChain);
        } else if (type instanceof AtomicType) {
            chain = atomicValueRuleChain;
        }
        Rule previous = null;
        Rule r = chain.head();
        // Walks past every rule that outranks the new one and stops at the first of equal or lower
        // rank. With ranks A(2), B(1), adding C of rank 1 stops at B, giving A, C, B.
        while (r != null && rule.compareRank(r) < 0) {
            previous = r;
            r = r.getNext();
        }
        rule.setNext(r);
        if (previous == null) {
            chain.setHead(rule);
        } else {
            previous.setNext(rule);
        }
    }

    /** The chain of the rules for nodes of a kind whose name the pattern does not fix. */
    private RuleChain getUnnamedChain(int kind) {
        switch (kind) {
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
                return genericRuleChain;
        }
    }

    /**
     * The best rule that matches the item, the context's focus being on the item, or null. Where two
     * rules of equal rank match, the ambiguity is reported and the later one is taken.
     */
    @Override
    public Rule getRule(Item item, XPathContext context) throws XPathException {
        // Rule matching needs a major context, so a new one is made when the caller's is not one.
        XPathContextMajor c = context instanceof XPathContextMajor ? (XPathContextMajor) context : context.newContext();
        List<RuleChain> chains = new ArrayList<>();
        if (item instanceof NodeInfo) {
            // Either chain from the subclass may be null, and null chains are skipped below.
            // genericRuleChain is always searched last.
            chains.add(getNamedNodeChain((NodeInfo) item, c));
            chains.add(getUnnamedNodeChain((NodeInfo) item));
        } else {
            chains.add(item instanceof AtomicValue ? atomicValueRuleChain : functionItemRuleChain);
        }
        chains.add(genericRuleChain);
        Rule best = null;
        for (RuleChain chain : chains) {
            if (chain == null) {
                continue;
            }
            // each chain has its own search state, as the state may index data kept with the chain
            RuleSearchState state = makeRuleSearchState(chain, c);
            // Each chain is sorted best first. Once a rule ranks below the best match so far, no
            // later rule of that chain can win, so the walk stops.
            for (Rule r = chain.head(); r != null && (best == null || r.compareRank(best) >= 0); r = r.getNext()) {
                if (ruleMatches(r, item, c, state)) {
                    if (best != null && r.compareRank(best) == 0) {
                        // Equal rank is settled by sequence: of rules added 3rd and 7th, the 7th
                        // is kept. It is passed first to reportAmbiguity as the one used.
                        Rule later = r.getSequence() > best.getSequence() ? r : best;
                        reportAmbiguity(item, later, later == r ? best : r, c);
                        best = later;
                    } else {
                        best = r;
                    }
                }
            }
        }
        return best;
    }

    public RuleChain getNamedRuleChain(XPathContext context, int kind, String uri, String localName) {
        // allocateFingerprint adds the name to the pool if it is absent, so a name no rule has
        // used still gets a lookup, which returns null.
        int fp = context.getNamePool().allocateFingerprint(uri, localName);
        // Any kind other than ELEMENT is looked up among the attribute chains.
        return (kind == Type.ELEMENT ? namedElementRuleChains : namedAttributeRuleChains).get(fp);
    }

    public Rule makeRule(Pattern pattern, RuleTarget action, int precedence, int minImportPrecedence, double priority, int sequence) {
        return new Rule(pattern, action, precedence, minImportPrecedence, priority, sequence);
    }

    protected RuleSearchState makeRuleSearchState(RuleChain chain, XPathContext context) {
        return new RuleSearchState(this);
    }

    protected boolean ruleMatches(Rule r, Item item, XPathContextMajor context, RuleSearchState ruleSearchState)
            throws XPathException {
        // A rule marked always-matching skips evaluating its pattern.
        return r.isAlwaysMatches() || r.matches(item, context);
    }

    /** Warns that two rules of equal rank match the item; the first is the one used. */
    public void reportAmbiguity(Item item, Rule r1, Rule r2, XPathContext c) throws XPathException {
        // Nodes are named by display name and other items by string value. The message goes only
        // to standard error and does not stop the search.
        System.err.println("Warning: ambiguous rule match for " + (item instanceof NodeInfo ? ((NodeInfo) item).getDisplayName()
                : item.getStringValue()) + ": both " + r1.getPattern() + " and " + r2.getPattern() + " match; the first is used");
    }

    /** Apply the action to every rule of every chain. */
    public void processRules(RuleAction action) throws XPathException {
        // Named element chains come first, then named attribute chains in the hash map's own
        // order, then the fixed chains. An exception from the action ends the walk.
        List<RuleChain> chains = new ArrayList<>(namedElementRuleChains.valueSet());
        chains.addAll(namedAttributeRuleChains.valueSet());
        chains.addAll(List.of(unnamedElementRuleChain, unnamedAttributeRuleChain, textRuleChain, processingInstructionRuleChain,
                commentRuleChain, documentRuleChain, namespaceRuleChain, genericRuleChain, atomicValueRuleChain,
                functionItemRuleChain));
        for (RuleChain chain : chains) {
            for (Rule r = chain.head(); r != null; r = r.getNext()) {
                action.processRule(r);
            }
        }
    }

    public boolean isDeclaredStreamable() {
        return streamable;
    }

    public void setStreamable(boolean streamable) {
        this.streamable = streamable;
    }

    public Set<? extends Accumulator> getAccumulators() {
        return accumulators;
    }

    /** Set by the compiler from the use-accumulators attribute of xsl:mode. */
    public void setAccumulators(Set<? extends Accumulator> accumulators) {
        this.accumulators = accumulators;
    }

    // The professional edition neither streams nor indexes rules: these are for the enterprise mode.

    public void computeStreamability() throws XPathException {
    }

    public void invertStreamableTemplates() throws XPathException {
    }

    public void optimizeRules() {
    }

    /** Write the mode as a mode element with its template rules. */
    public void export(ExpressionPresenter presenter) throws XPathException {
        presenter.startElement("mode", null);
        presenter.emitAttribute("name", modeName.getEQName());
        // The streamable attribute appears only when set, with the value 1.
        if (streamable) {
            presenter.emitAttribute("streamable", "1");
        }
        // Accumulators are written before the rules; the hook writes nothing here.
        exportUseAccumulators(presenter);
        exportTemplateRules(presenter);
        presenter.endElement();
    }

    protected void exportUseAccumulators(ExpressionPresenter presenter) {
    }

    public void exportTemplateRules(ExpressionPresenter out) throws XPathException {
        // Each rule exports itself, in the order processRules visits them.
        processRules(r -> r.export(out));
    }

    /** The rules are explained in the form they are exported in. */
    public void explainTemplateRules(ExpressionPresenter out) throws XPathException {
        exportTemplateRules(out);
    }
}
