/*
 * Keeps an accumulator's value up to date while streamed nodes go past in document order. open
 * evaluates the initial value. A parent node's start applies a matching pre-descent rule and its
 * end applies a post-descent rule; a leaf gets both at once in processItem. currentValue holds the
 * running value, and preDescentStack records the value seen at each open depth, indexed by
 * nodeStack's size. A failed evaluation is stored as an ObjectValue wrapping the XPathException
 * and is thrown only when a getter reads it.
 */
package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import java.util.Stack;

import net.sf.saxon.Controller;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.accum.AccumulatorRule;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.ObjectValue;

/**
 * A watch that maintains the value of an accumulator.
 */
public class AccumulatorWatch extends PatternWatch {

    private Accumulator accumulator;

    private SimpleMode preDescentMode;
    private SimpleMode postDescentMode;
    /**
     * Slot d holds the pre-descent value recorded for the latest node at depth d; slots are
     * overwritten by later nodes at that depth, never popped.
     */
    private Stack<Sequence> preDescentStack = new Stack<Sequence>();
    /**
     * Parent nodes whose start has been seen and whose end has not; its size is the depth given to
     * the next node.
     */
    private Stack<FleetingNode> nodeStack = new Stack<FleetingNode>();
    /**
     * Value after the latest rule, or an ObjectValue wrapping the XPathException that stopped
     * evaluation.
     */
    private Sequence currentValue;
    private boolean donePostDescent = false;
    /**
     * Repeat offers are detected by comparing node numbers with this node, so the same node is not
     * processed twice in a row.
     */
    private FleetingNode lastPredescentNode = null;
    /**
     * Non-null only while startSelectedParentNode is matching and applying its pre-descent rule;
     * it is reset to null before that method returns.
     */
    private FleetingNode currentPredescentNode = null;
    private XPathContextMajor context;
    private WatchManager watchManager;

    /**
     * Create a watch for a given accumulator
     *
     * @param accumulator the accumulator
     */

    public AccumulatorWatch(Accumulator accumulator) {
        this.accumulator = accumulator;
        preDescentMode = accumulator.getPreDescentRules();
        postDescentMode = accumulator.getPostDescentRules();
        // Matching any node means every node is offered to this watch, so the value follows the
        // whole document.
        setSelection(new NodeTestPattern(AnyNodeTest.getInstance()));
    }

    /**
     * Get the accumulator to which this accumulator watch relates
     *
     * @return the accumulator
     */

    public Accumulator getAccumulator() {
        return accumulator;
    }

    public XPathContext getContext() {
        return context;
    }

    /**
     * Get the last node that was the anchor for evaluating the accumulator's pre-descent rules
     *
     * @return the last node
     */

    public FleetingNode getLastPredescentNode() {
        return lastPredescentNode;
    }

    /**
     * Begin watching: set up the context and evaluate the initial value
     */

    @Override
    public void open(Terminator terminator) throws XPathException {
        // watchManager is dereferenced here, so setWatchManager must be called before open.
        context = watchManager.getXPathContext().newCleanContext();
        context.setCurrentComponent(accumulator.getDeclaringComponent());
        SlotManager slotManager = accumulator.getSlotManagerForInitialValueExpression();
        context.setStackFrame(slotManager, new Sequence[slotManager.getNumberOfVariables()]);
        // This ManualIterator is reused for every later node, and each node advances its position
        // by one.
        context.setCurrentIterator(new ManualIterator());
        try {
            currentValue = ExpressionTool.eagerEvaluate(accumulator.getInitialValueExpression(), getContext());
        } catch (XPathException err) {
            // The error is stored instead of thrown, so it surfaces only when a value is read;
            // applyRule then keeps returning it.
            currentValue = new ObjectValue<XPathException>(err);
        }
    }

    public void setWatchManager(WatchManager watchManager) {
        this.watchManager = watchManager;
    }

    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        int nodeNr = node.getNodeNumber();
        if (lastPredescentNode != null && nodeNr == lastPredescentNode.getNodeNumber()) {
            // This node has already been processed
            return null;
        }
        lastPredescentNode = node;
        currentPredescentNode = node;
        // Focus moves to the node and position advances before matching, so the rule's pattern
        // sees this node as context item.
        ManualIterator iter = (ManualIterator) context.getCurrentIterator();
        iter.setContextItem(node);
        iter.incrementPosition();
        Rule rule = preDescentMode.getRule(node, context);
        // With no matching rule the previous value is carried over and still recorded for this
        // depth.
        Sequence value = currentValue;
        if (rule != null) {
            value = applyRule(node, rule);
            currentValue = value;
        }
        // Depth is taken before the push: with two parents open it is 2, so this node becomes the
        // third stack entry and its value goes to slot 2.
        int depth = nodeStack.size();
        nodeStack.push(node);
        setAtDepth(preDescentStack, depth, value);

        // A parent's post-descent rule waits for endSelectedParentNode.
        donePostDescent = false;
        currentPredescentNode = null;
        return null;
    }

    /**
     * Evaluates the rule's new-value expression with node as focus in a fresh context, passing the
     * current value in local slot 0. A stored error is returned unchanged, and a new evaluation
     * error is wrapped in an ObjectValue rather than thrown.
     */
    private Sequence applyRule(FleetingNode node, Rule rule) throws XPathException {
        if (currentValue instanceof ObjectValue && ((ObjectValue) currentValue).getObject() instanceof XPathException) {
            return currentValue;
        }
        AccumulatorRule accumulatorRule = (AccumulatorRule) rule.getAction();
        Expression delta = accumulatorRule.getNewValueExpression();
        XPathContextMajor c2 = context.newCleanContext();
        Controller controller = c2.getController();
        assert controller != null;
        c2.setCurrentIterator(new ManualIterator(node));
        c2.openStackFrame(accumulatorRule.getStackFrameMap());
        c2.setLocalVariable(0, currentValue);
        c2.setCurrentComponent(accumulator.getDeclaringComponent());
        c2.setTemporaryOutputState(130);
        try {
            return ExpressionTool.evaluate(delta, 8, c2, 100);
        } catch (XPathException e) {
            return new ObjectValue(e);
        }
    }

    /**
     * Appends when depth is at or past the end, otherwise overwrites: with size 3, depth 1
     * replaces slot 1 and depth 3 pushes a fourth entry.
     */
    private static void setAtDepth(Stack<Sequence> stack, int depth, Sequence value) {
        if (depth >= stack.size()) {
            stack.push(value);
        } else {
            stack.set(depth, value);
        }
    }

    public FleetingNode getCurrentPredescentNode() {
        return currentPredescentNode;
    }

    /**
     * The watch has been offered an item. Attribute nodes are ignored.
     *
     * @param item          The item offered to the watch
     */

    @Override
    public void processItem(Item item) throws XPathException {
        FleetingNode node = (FleetingNode)item;
        // Attribute nodes return before the iterator advances, so they change neither position nor
        // value.
        if (node.getNodeKind() == Type.ATTRIBUTE) {
            return;
        }
        ManualIterator iter = (ManualIterator) context.getCurrentIterator();
        iter.setContextItem(item);
        iter.incrementPosition();
        int nodeNr = node.getNodeNumber();
        if (lastPredescentNode != null && nodeNr == lastPredescentNode.getNodeNumber()) {
            // This node has already been processed
            return;
        }
        lastPredescentNode = node;
        Rule rule = preDescentMode.getRule(item, context);
        if (rule != null) {
            currentValue = applyRule(node, rule);
        }
        // A leaf is never pushed onto nodeStack because no end event follows; its value goes to
        // the slot a child of the innermost open parent uses.
        int depth = nodeStack.size();
        setAtDepth(preDescentStack, depth, currentValue);
        // The post-descent rule runs immediately, as a leaf has no content to wait for.
        rule = postDescentMode.getRule(item, context);
        if (rule != null) {
            currentValue = applyRule(node, rule);
        }
        donePostDescent = true;

    }

    public void endSelectedParentNode(Location locationId) throws XPathException {
        // Pops the parent pushed by the matching start, so start and end calls must pair up; that
        // depth's pre-descent slot stays as it was.
        FleetingNode node = nodeStack.pop();
        Rule rule = postDescentMode.getRule(node, context);
        if (rule != null) {
            currentValue = applyRule(node, rule);
        }
        donePostDescent = true;
    }

    @Override
    public void close() throws XPathException {
    }

    public Sequence getPreDescentValue(FleetingNode node) throws XPathException {
        // Catches up when asked about a node beyond the last one processed, processing it now so
        // its slot is filled; lastPredescentNode must already be non-null.
        if (node.getNodeNumber() > lastPredescentNode.getNodeNumber()) {
            if (node instanceof FleetingParentNode) {
                startSelectedParentNode((FleetingParentNode) node, ExplicitLocation.UNKNOWN_LOCATION);
            } else {
                processItem(node);
            }
        }
        // Only the value stored for the node's depth is checked, so a failure at a later node
        // does not hide the value of an ancestor that is still open.
        // Assumes getDepth counts from 0, as nodeStack size does.
        Sequence value = preDescentStack.get(node.getDepth());
        detectErrorValue(value);
        return value;
    }

    /**
     * Rethrows a stored error, so the failure reaches whoever reads the value.
     */
    private void detectErrorValue(Sequence value) throws XPathException {
        if (value instanceof ObjectValue && ((ObjectValue)value).getObject() instanceof XPathException) {
            throw (XPathException)((ObjectValue)value).getObject();
        }
    }

    /**
     * Reads the slot directly with no catch-up; depth must be below the stack's size or Stack.get
     * throws.
     */
    public Sequence getPreDescentValueAtDepth(int depth) throws XPathException {
        Sequence value = preDescentStack.get(depth);
        if (value instanceof ObjectValue && ((ObjectValue)value).getObject() instanceof XPathException) {
            throw (XPathException)((ObjectValue)value).getObject();
        }
        return value;
    }

    /**
     * Running value, which includes post-descent rules once endSelectedParentNode or a leaf's
     * processItem has run.
     */
    public Sequence getPostDescentValue() throws XPathException {
        Sequence value = currentValue;
        if (value instanceof ObjectValue && ((ObjectValue)value).getObject() instanceof XPathException) {
            throw (XPathException)((ObjectValue)value).getObject();
        }
        return value;
    }

    /**
     * Cleared by each parent start and set by every post-descent step, whether from a leaf or from
     * a parent's end.
     */
    public boolean isDonePostDescent() {
        return donePostDescent;
    }
}
