/*
 * Walks a rule's whole match pattern recursively, peeling ancestor qualifiers and predicates off
 * toward the base pattern and recording any precondition it recognises at each layer. Each
 * characteristic is interned through allocateCharacteristic, so rules that test the same operand
 * share one computed value. Each precondition is registered against the rule through
 * addPrecondition. Patterns of any other kind add nothing and end the recursion.
 */
package com.welromex.ee.trans;

import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.AncestorQualifiedPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternWithPredicate;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.IntegerValue;

/**
 * The optimizer that the mode applies to the whole pattern of each rule. Each precondition it
 * finds is necessary for the pattern to match, so a rule needs all of them:
 * <ul>
 * <li>A/B or A//B: the parent, or the node or one of its ancestors, matches A;</li>
 * <li>P[X = 'literal']: some item of X has the collation key of the literal;</li>
 * <li>P[X = n], with X a single numeric value and n an integer: X equals n;</li>
 * <li>P[contains(X, ' token ')]: the optimizer for that form.</li>
 * </ul>
 */
public class GeneralPatternOptimizer extends PatternOptimizer {

    /**
     * The class has no instance state, so this one shared instance can serve every mode.
     */
    private static final GeneralPatternOptimizer THE_INSTANCE = new GeneralPatternOptimizer();

    public static GeneralPatternOptimizer getInstance() {
        return THE_INSTANCE;
    }

    @Override
    public boolean appliesTo(Pattern pattern) {
        // Always applies: a pattern it cannot analyse simply yields no preconditions.
        return true;
    }

    @Override
    public void process(RuleEE rule, Pattern pattern,
                        Map<Precondition, List<RuleEE>> preconditions,
                        Map<Characteristic, Characteristic> characteristics) {
        if (pattern instanceof AncestorQualifiedPattern) {
            AncestorQualifiedPattern p = (AncestorQualifiedPattern) pattern;
            // The boolean flag is true only for the PARENT axis, which distinguishes A/B (parent
            // must match A) from A//B (some ancestor must match A).
            Characteristic chic = allocateCharacteristic(characteristics,
                    new AncestorCharacteristic(p.getUpperPattern(), p.getUpwardsAxis() == AxisInfo.PARENT));
            addPrecondition(rule, preconditions, new Precondition.BooleanPrecondition(chic));
            // Recurse into B so that conditions inside it, such as its own predicates, are also
            // recorded for the same rule.
            process(rule, p.getBasePattern(), preconditions, characteristics);
        } else if (pattern instanceof PatternWithPredicate) {
            Expression predicate = ((PatternWithPredicate) pattern).getPredicate();
            PatternOptimizer containsToken = ContainsTokenPatternOptimizer.getInstance();
            // The contains-token form is checked first; when it applies, the comparison branch is
            // skipped for this predicate.
            if (containsToken.appliesTo(pattern)) {
                containsToken.process(rule, pattern, preconditions, characteristics);
            } else if (predicate instanceof GeneralComparison && ((GeneralComparison) predicate).getOperator() == Token.EQUALS) {
                GeneralComparison gc = (GeneralComparison) predicate;
                StringCollator collator = gc.getAtomicComparer().getCollator();
                // The literal-on-the-right form (X = 'a') is tried first, and the mirrored form
                // ('a' = X) only if that recorded nothing, so one comparison yields at most one
                // precondition.
                if (!processComparison(rule, gc.getLhsExpression(), gc.getRhsExpression(), collator, preconditions, characteristics)) {
                    processComparison(rule, gc.getRhsExpression(), gc.getLhsExpression(), collator, preconditions, characteristics);
                }
            }
            // The base pattern is processed whether or not the predicate yielded a precondition.
            process(rule, ((PatternWithPredicate) pattern).getBasePattern(), preconditions, characteristics);
        }
    }

    /**
     * Record the precondition of X = literal, if the literal is a string, or an integer compared
     * with a single numeric value
     * @return true if a precondition was recorded
     */
    private boolean processComparison(RuleEE rule, Expression operand, Expression literal, StringCollator collator,
                                      Map<Precondition, List<RuleEE>> preconditions,
                                      Map<Characteristic, Characteristic> characteristics) {
        // The comparison's own collator decides equality, so the literal's collation key is
        // computed once here rather than for every item matched.
        if (literal instanceof StringLiteral) {
            Characteristic chic = allocateCharacteristic(characteristics, new GeneralComparisonOperand(collator, operand));
            addPrecondition(rule, preconditions, new Precondition.StringHashPrecondition(chic,
                    collator.getCollationKey(((StringLiteral) literal).getStringValue()), collator));
            return true;
        }
        ItemType type = operand.getItemType();
        // The numeric case needs a one-item literal, a numeric built-in operand type and at most
        // one operand item; for example, X = 3 with X a single xs:integer qualifies.
        if (literal instanceof Literal && ((Literal) literal).getValue().getLength() == 1
                && type instanceof BuiltInAtomicType && ((BuiltInAtomicType) type).isNumeric()
                && !Cardinality.allowsMany(operand.getCardinality())) {
            Item value = ((Literal) literal).getValue().itemAt(0);
            // Only an integer literal becomes a precondition; X = 3.5, for example, falls through
            // and returns false.
            if (value instanceof IntegerValue) {
                Characteristic chic = allocateCharacteristic(characteristics, new NumericComparisonOperand(operand));
                addPrecondition(rule, preconditions,
                        new Precondition.NumericComparisonPrecondition(chic, ((IntegerValue) value).longValue()));
                return true;
            }
        }
        return false;
    }
}
