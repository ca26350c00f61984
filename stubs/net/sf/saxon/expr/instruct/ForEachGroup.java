/* Stand-in for the host engine's ForEachGroup: xsl:for-each-group. */
package net.sf.saxon.expr.instruct;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.value.AtomicValue;

public class ForEachGroup extends Instruction {

    private final Operand select;
    private final Operand key;
    private final Operand action;
    private final int algorithm;
    private final boolean inFork;

    /**
     * @param algorithm 0 group-by, 1 group-adjacent, 2 group-starting-with, 3 group-ending-with
     * @param key the grouping key, or for starting-with and ending-with the pattern
     */
    public ForEachGroup(Expression select, Expression action, int algorithm, Expression key, boolean inFork) {
        this.select = new Operand(this, select, OperandRole.FOCUS_CONTROLLING_SELECT);
        this.key = new Operand(this, key, new OperandRole(OperandRole.USES_NEW_FOCUS | OperandRole.HIGHER_ORDER, OperandUsage.ABSORPTION));
        this.action = new Operand(this, action, OperandRole.FOCUS_CONTROLLED_ACTION);
        this.algorithm = algorithm;
        this.inFork = inFork;
    }

    public Expression getSelectExpression() {
        return select.getChildExpression();
    }

    public Expression getActionExpression() {
        return action.getChildExpression();
    }

    public Expression getGroupingKey() {
        return key.getChildExpression();
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public boolean isInFork() {
        return inFork;
    }

    /** The stand-in builds no xsl:sort children. */
    public Object getSortKeyDefinitions() {
        return null;
    }

    public Iterable<Operand> operands() {
        return operandList(select, key, action);
    }

    /** The groups of the population by the grouping key (group-by), in order of first appearance. */
    public GroupIterator getGroupIterator(Expression population, XPathContext context) throws XPathException {
        // Always group-by with codepoint comparison in this stub, whatever the algorithm value,
        // collation or sort keys, whereas Saxon chooses adjacent, starting-with or ending-with
        // grouping from the algorithm and applies the collation.
        Map<AtomicMatchKey, AtomicValue> keys = new LinkedHashMap<>();
        Map<AtomicMatchKey, List<Item>> groups = new LinkedHashMap<>();
        XPathContext c2 = context.newMinorContext();
        FocusTrackingIterator focus = new FocusTrackingIterator(population.iterate(context));
        c2.setCurrentIterator(focus);
        for (Item item; (item = focus.next()) != null; ) {
            SequenceIterator values = getGroupingKey().iterate(c2);
            for (Item value; (value = values.next()) != null; ) {
                for (AtomicValue k : value.atomize()) {
                    AtomicMatchKey mk = k.getXPathComparable(false, CodepointCollator.getInstance(), 0);
                    keys.putIfAbsent(mk, k);
                    List<Item> group = groups.computeIfAbsent(mk, x -> new ArrayList<>());
                    if (group.isEmpty() || group.get(group.size() - 1) != item) {
                        group.add(item);
                    }
                }
            }
        }
        List<AtomicValue> keyList = new ArrayList<>(keys.values());
        List<List<Item>> groupList = new ArrayList<>(groups.values());
        return new GroupIterator() {
            private int current = -1;

            public Item next() {
                return ++current < groupList.size() ? groupList.get(current).get(0) : null;
            }

            public AtomicSequence getCurrentGroupingKey() {
                return keyList.get(current);
            }

            public SequenceIterator iterateCurrentGroup() {
                return new ListIterator(groupList.get(current));
            }
        };
    }

    public Expression copy(RebindingMap rebindings) {
        return new ForEachGroup(getSelectExpression().copy(rebindings), getActionExpression().copy(rebindings), algorithm,
                getGroupingKey().copy(rebindings), inFork);
    }

    public String getStreamerName() {
        return "ForEachGroup";
    }
}
