/*
 * Represents the streaming instruction as an href operand and an optional body operand, with parse
 * options and the set of accumulators the body uses. prepareForStreaming inverts the body through
 * Inversion and keeps the result. operands and copy treat an instance built from the href alone as
 * having no body.
 */
package com.welromex.ee.stream;

import java.util.Collections;
import java.util.Set;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;

/**
 * The instruction that reads a document named by its href and streams it through its body.
 */
public class StreamInstr extends Instruction {

    private final Operand href;
    private Operand body;
    private ParseOptions options;
    /**
     * Starts empty, so an instruction whose accumulators are never set uses none.
     */
    private Set<Accumulator> usedAccumulators = Collections.emptySet();
    private Inversion inversion;

    public StreamInstr(Expression href) {
        // The href operand is given the absorption usage, while the body operand is given a
        // focus-controlled action role.
        this.href = new Operand(this, href, new OperandRole(0, OperandUsage.ABSORPTION));
    }

    /**
     * @param options how the document is to be parsed and validated
     */
    public StreamInstr(Expression href, Expression body, ParseOptions options) {
        this(href);
        this.body = new Operand(this, body, OperandRole.FOCUS_CONTROLLED_ACTION);
        this.options = options;
    }

    public Expression getHref() {
        return href.getChildExpression();
    }

    /** The accumulators that the body may use, whose values are kept while the document streams. */
    public void setUsedAccumulators(Set<Accumulator> accumulators) {
        usedAccumulators = accumulators;
    }

    /**
     * Invert the body into the watches and feeds that the events of the streamed document drive,
     * once the package that holds the instruction is complete.
     */
    public void prepareForStreaming(PackageData pack) throws XPathException {
        // The package argument is not used. Because Inversion always throws, the error propagates
        // and inversion keeps its previous value.
        inversion = Inversion.invertExpression(body.getChildExpression(), false);
    }

    @Override
    public Iterable<Operand> operands() {
        return body == null ? operandList(href) : operandList(href, body);
    }

    @Override
    public ItemType getItemType() {
        return AnyItemType.getInstance();
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        if (body == null) {
            return new StreamInstr(getHref().copy(rebindings));
        }
        // The copy gets copied href and body expressions plus the same options object and
        // accumulator set, but not the inversion, so prepareForStreaming must run again on it.
        StreamInstr copy = new StreamInstr(getHref().copy(rebindings), body.getChildExpression().copy(rebindings), options);
        copy.setUsedAccumulators(usedAccumulators);
        return copy;
    }
}
