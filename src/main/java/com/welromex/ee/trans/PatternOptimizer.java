/*
 * Base for pattern analysers. process reads a rule's pattern and writes into two maps that the
 * caller owns and shares across rules: one collects the rules for each precondition, the other
 * interns characteristics. GeneralPatternOptimizer calls appliesTo before delegating to process.
 */
package com.welromex.ee.trans;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.saxon.pattern.Pattern;

/**
 * An analyser of match patterns that finds cheap necessary conditions (preconditions) for a rule
 * to match, over characteristics of the item being matched.
 */
public abstract class PatternOptimizer {

    public abstract boolean appliesTo(Pattern pattern);

    /**
     * Record the preconditions that the pattern implies for the rule
     * @param preconditions (output) each precondition with the rules it applies to
     * @param characteristics (output) the distinct characteristics, each mapped to itself
     */
    public abstract void process(RuleEE rule, Pattern pattern,
                                 Map<Precondition, List<RuleEE>> preconditions,
                                 Map<Characteristic, Characteristic> characteristics);

    /**
     * Return the characteristic already known that equals the given one, registering the given one
     * if there is none.
     */
    protected Characteristic allocateCharacteristic(Map<Characteristic, Characteristic> characteristics,
                                                    Characteristic chic) {
        // putIfAbsent returns the earlier equal key, so interning relies on each characteristic's
        // equals and hashCode; for example, two TokenMatchOperand instances on equal expressions
        // both resolve to the first one registered.
        Characteristic existing = characteristics.putIfAbsent(chic, chic);
        return existing == null ? chic : existing;
    }

    /**
     * Note that the rule is subject to the precondition. The rule itself is told only once the
     * mode has chosen the preconditions worth testing.
     */
    protected void addPrecondition(RuleEE rule, Map<Precondition, List<RuleEE>> preconditions, Precondition condition) {
        // The list is created on first use, and equal preconditions from different rules share one
        // entry holding all of those rules.
        preconditions.computeIfAbsent(condition, c -> new ArrayList<>()).add(rule);
    }
}
