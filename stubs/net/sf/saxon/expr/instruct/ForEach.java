/* Stand-in for the host engine's ForEach: the instruction xsl:for-each. */
package net.sf.saxon.expr.instruct;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.type.ItemType;

public class ForEach extends Expression {

    private final Operand selectOp;
    private final Operand actionOp;
    private final Operand threadsOp;
    protected boolean containsTailCall;
    private boolean instruction;

    public ForEach(Expression select, Expression action) {
        this(select, action, false, null);
    }

    public ForEach(Expression select, Expression action, boolean containsTailCall, Expression threads) {
        selectOp = new Operand(this, select, OperandRole.FOCUS_CONTROLLING_SELECT);
        actionOp = new Operand(this, action, OperandRole.FOCUS_CONTROLLED_ACTION);
        threadsOp = threads == null ? null : new Operand(this, threads, OperandRole.SINGLE_ATOMIC);
        this.containsTailCall = containsTailCall;
    }

    public Expression getSelect() {
        return selectOp.getChildExpression();
    }

    public Expression getAction() {
        return actionOp.getChildExpression();
    }

    public Expression getThreads() {
        return threadsOp == null ? null : threadsOp.getChildExpression();
    }

    public void setInstruction(boolean instruction) {
        this.instruction = instruction;
    }

    public boolean isInstruction() {
        return instruction;
    }

    public boolean isMultiThreaded(Configuration config) {
        return false;
    }

    public Iterable<Operand> operands() {
        return threadsOp == null ? operandList(selectOp, actionOp) : operandList(selectOp, actionOp, threadsOp);
    }

    public ItemType getItemType() {
        return getAction().getItemType();
    }

    public int getImplementationMethod() {
        return ITERATE_METHOD | PROCESS_METHOD;
    }

    /** Appends the results of the action for each selected item to the context's receiver. */
    public TailCall processLeavingTail(XPathContext context) throws XPathException {
        // Builds the full result list through iterate and then appends it, whereas Saxon pushes
        // the action's output to the receiver as each selected item is processed.
        SequenceIterator results = iterate(context);
        for (Item item; (item = results.next()) != null; ) {
            context.getReceiver().append(item);
        }
        return null;
    }

    /** The results of the action, evaluated with each selected item as the focus, in order. */
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // Eager in this stub: all action results are collected before the iterator is returned,
        // unlike Saxon, which maps the selection lazily and produces results on demand.
        XPathContext c2 = context.newMinorContext();
        FocusTrackingIterator focus = new FocusTrackingIterator(getSelect().iterate(context));
        c2.setCurrentIterator(focus);
        List<Item> results = new ArrayList<>();
        while (focus.next() != null) {
            SequenceIterator r = getAction().iterate(c2);
            for (Item item; (item = r.next()) != null; ) {
                results.add(item);
            }
        }
        return new ListIterator(results);
    }

    public Expression copy(RebindingMap rebindings) {
        ForEach f = new ForEach(getSelect().copy(rebindings), getAction().copy(rebindings), containsTailCall,
                getThreads() == null ? null : getThreads().copy(rebindings));
        f.setInstruction(instruction);
        return f;
    }

    public String getExpressionName() {
        return "forEach";
    }

    public String getStreamerName() {
        return "ForEach";
    }

    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement(getExpressionName(), this);
        getSelect().export(out);
        getAction().export(out);
        if (getThreads() != null) {
            explainThreads(out);
        }
        out.endElement();
    }

    protected void explainThreads(ExpressionPresenter out) throws XPathException {
        getThreads().export(out);
    }
}
