package com.welromex.ee.trans;

import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.functions.Contains;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternWithPredicate;

/**
 * A pattern optimizer for patterns of the form P[contains(X, ' token ')], where the
 * second argument is a string literal consisting of a single token surrounded by spaces
 */


public class ContainsTokenPatternOptimizer extends PatternOptimizer {

    /**
     * A single shared instance; the optimizer holds no per-use state.
     */
    private static ContainsTokenPatternOptimizer THE_INSTANCE = new ContainsTokenPatternOptimizer();

    public static ContainsTokenPatternOptimizer getInstance() {
        return THE_INSTANCE;
    }

    @Override
    public boolean appliesTo(Pattern pattern) {
        if (pattern instanceof PatternWithPredicate) {
            Expression exp = ((PatternWithPredicate) pattern).getPredicate();
            if (exp.isCallOn(Contains.class)) {
                SystemFunctionCall call = (SystemFunctionCall) exp;
                if (call.getArity() == 2 && call.getArg(1) instanceof StringLiteral) {
                    String contained = ((StringLiteral) call.getArg(1)).getStringValue();
                    // Only one space-free token with exactly one space on each side qualifies: "
                    // red " does, "red" and " a b " do not. process relies on this check having
                    // passed.
                    if (contained.matches(" [^ ]+ ")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void process(RuleEE rule, Pattern pattern,
                        Map<Precondition, List<RuleEE>> preconditions,
                        Map<Characteristic, Characteristic> characteristics) {

        // These casts assume appliesTo has already accepted the pattern.
        SystemFunctionCall call = (SystemFunctionCall) ((PatternWithPredicate) pattern).getPredicate();
        String contained = ((StringLiteral)call.getArg(1)).getStringValue();
        // Strips the surrounding spaces, so " red " becomes "red".
        String token = contained.trim();

        // Construct the characteristic representing the sequence of tokens in the test string
        TokenMatchOperand chic = new TokenMatchOperand(call.getArg(0));
        // Reassigned because the characteristics map may already hold an equal operand. Using the
        // returned instance lets rules that test the same operand share it.
        chic = (TokenMatchOperand)allocateCharacteristic(characteristics, chic);

        // Construct the precondition testing whether any of those tokens match the specified string
        StringCollator collator = CodepointCollator.getInstance();
        // Codepoint collation, so the key compares tokens by exact codepoints.
        AtomicMatchKey key = collator.getCollationKey(token);

        Precondition.StringHashPrecondition p = new Precondition.StringHashPrecondition(chic, key, collator);
        addPrecondition(rule, preconditions, p);
    }
}
