/*
 * Tests whether any item of a variable's value, once atomized, equals any value of the lookup
 * expression, using an index on the variable's value. The use key is fixed to the atomized context
 * item, built in the constructor rather than held as an operand. effectiveBooleanValue turns the
 * variable's value into an IndexedValue if it is not one already, storing it back only for
 * function parameters. It then calls findItems with firstOnly set and checks for one hit;
 * evaluateItem wraps the result as a boolean.
 */
package com.welromex.ee.optim;

import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.BooleanValue;

public final class IndexedLookupExpression extends Expression {

    private Operand baseOp;
    private Operand lookupOp;
    /**
     * Not among the operands, so operand traversal never visits it; copy gets a fresh one by
     * calling the constructor.
     */
    private Expression use;
    private AtomicComparer comparer;

    /**
     * Create a lookup expression
     *
     * @param base   expression that identifies the sequence being indexed
     * @param lookup expression that identifies the value being looked up
     * @param comparer comparer (collation etc) used to compare values for equality
     */

    public IndexedLookupExpression(VariableReference base, Expression lookup, AtomicComparer comparer) {
        this.baseOp = new Operand(this, base, OperandRole.SINGLE_ATOMIC);
        this.lookupOp = new Operand(this, lookup, OperandRole.SINGLE_ATOMIC);
        // Atomizing the context item keys the index on each base item's typed value.
        use = new Atomizer(new ContextItemExpression());
        // Gives the generated use expression the lookup's location for error reporting.
        ExpressionTool.copyLocationInfo(lookup, use);
        this.comparer = comparer;

        // Mark an associated global variable as eligible for indexing

        if (base.getBinding() instanceof GlobalVariable && !((GlobalVariable) base.getBinding()).isIndexedVariable()) {
            ((GlobalVariable) base.getBinding()).setIndexedVariable();
        }
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(baseOp, lookupOp);
    }

    public VariableReference getBase() {
        return (VariableReference) baseOp.getChildExpression();
    }

    public void setBase(VariableReference base) {
        baseOp.setChildExpression(base);
    }

    public void setLookup(Expression lookup) {
        lookupOp.setChildExpression(lookup);
    }

    public Expression getLookup() {
        return lookupOp.getChildExpression();
    }

    @Override
    public ItemType getItemType() {
        return BuiltInAtomicType.BOOLEAN;
    }

    public VariableReference getBaseExpression() {
        return getBase();
    }

    public Expression getUseExpression() {
        return use;
    }

    public AtomicComparer getAtomicComparer() {
        return comparer;
    }

    /**
     * Returns this unchanged; neither operand is type-checked here.
     */
    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) {
        return this;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        // The use expression is not copied, because the constructor builds a new one along with
        // the global-variable marking.
        IndexedLookupExpression ile = new IndexedLookupExpression(
                (VariableReference) getBase().copy(rebindings), getLookup().copy(rebindings),
                comparer);
        ExpressionTool.copyLocationInfo(this, ile);
        return ile;
    }

    @Override
    public int computeCardinality() {
        // The result is always a single boolean.
        return StaticProperty.EXACTLY_ONE;
    }

    @Override
    public int computeSpecialProperties() {
        return getBase().getSpecialProperties();
    }

    @Override
    public int getImplementationMethod() {
        return Expression.EVALUATE_METHOD;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof IndexedLookupExpression) {
            IndexedLookupExpression f = (IndexedLookupExpression) other;
            // Only the base and lookup are compared; the comparer plays no part in equality.
            return (getBase().equals(f.getBase()) && getLookup().equals(f.getLookup()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        return "IndexedLookupExpression".hashCode() + getBase().hashCode() + getLookup().hashCode();
    }

    @Override
    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        Sequence base = getBase().evaluateVariable(context);
        // A value already indexed, such as one written back by an earlier call, skips the rebuild.
        if (!(base instanceof IndexedValue)) {
            Binding binding = getBase().getBinding();
            if (binding instanceof UserFunctionParameter) {
                // write the indexed value back to the parameter so later lookups in this call reuse it
                IndexedValue iv = new IndexedValue(base.iterate());
                context.setLocalVariable(((UserFunctionParameter) binding).getLocalSlotNumber(), iv);
                base = iv;
            } else {
                // For any other binding the index is built for this evaluation only and then
                // discarded.
                base = new IndexedValue(base.iterate());
            }
        }
        IndexedValue startValue = (IndexedValue) base;
        SequenceIterator values = getLookup().iterate(context);
        // Untyped values are converted to the other operand's type, and the search stops at the
        // first match.
        SequenceIterator result = startValue.findItems(use, values, true, true, comparer.provideContext(context), context);
        // True as soon as one base item matches; an empty lookup sequence gives no matches and so
        // false.
        return result.next() != null;
    }

    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        return BooleanValue.get(effectiveBooleanValue(context));
    }

    @Override
    public int computeDependencies() {
        // Both dependency sets are kept in full, since the use expression is not an operand and
        // adds none.
        return getBase().getDependencies() | getLookup().getDependencies();
    }

    @Override
    public String getExpressionName() {
        return "indexedLookup";
    }

    @Override
    public void export(ExpressionPresenter destination) throws XPathException {
        destination.startElement("indexedLookup", this);
        // Unlike the filter export, the children are written without child roles.
        destination.emitAttribute("comp", comparer.save());
        getBase().export(destination);
        getLookup().export(destination);
        destination.endElement();
    }

}
