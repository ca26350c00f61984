/*
 * Implements a filter of the form B[A=S] by looking up the base items whose use value equals a
 * search value in an index, instead of testing the predicate on each item. The constructor splits
 * an equality comparison into use and search operands and flags a global base variable as indexed.
 * At run time, iterate turns the base value into an IndexedValue, stores it back into the variable
 * where it can, and asks it for the matching items. If optimize finds the base is not a variable
 * reference, it rewrites the expression as an ordinary FilterExpression with a GeneralComparisonEE
 * predicate.
 */
package com.welromex.ee.optim;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.EmptySequence;

public final class IndexedFilterExpression extends Expression {

    /**
     * The sequence being filtered; its FOCUS_CONTROLLING_SELECT role makes its items the focus of
     * the use operand.
     */
    Operand baseOp;
    // Use and search come from an = comparison. With indexFirstOperand set to true the expression is B[A=S]
    // (A indexed, S searched); with indexFirstOperand set to false it is B[S=A] (again A indexed).
    // The use expression is evaluated with each item of the base sequence as the context item.
    Operand useOp;
    Operand searchOp;

    /**
     * Comparer taken from the original comparison; iterate binds it to the dynamic context before
     * each use.
     */
    AtomicComparer comparer;
    /**
     * Passed on to findItems to decide whether untyped atomic values are converted to the type of
     * the other side.
     */
    boolean convertUntypedToOther;

    /**
     * The constructor's indexFirstOperand argument picks which side of the comparison is indexed;
     * the other side becomes the search operand, evaluated with the outer focus.
     */
    public IndexedFilterExpression(VariableReference start, ComparisonExpression filter, boolean indexFirstOperand) {
        baseOp = new Operand(this, start, OperandRole.FOCUS_CONTROLLING_SELECT);
        if (indexFirstOperand) {
            useOp = new Operand(this, filter.getLhsExpression(), FilterExpression.FILTER_PREDICATE);
            searchOp = new Operand(this, filter.getRhsExpression(), OperandRole.ATOMIC_SEQUENCE);
        } else {
            useOp = new Operand(this, filter.getRhsExpression(), FilterExpression.FILTER_PREDICATE);
            searchOp = new Operand(this, filter.getLhsExpression(), OperandRole.ATOMIC_SEQUENCE);
        }
        comparer = filter.getAtomicComparer();
        convertUntypedToOther = filter.convertsUntypedToOther();

        // Mark an associated global variable as eligible for indexing

        if (start.getBinding() instanceof GlobalVariable && !((GlobalVariable) start.getBinding()).isIndexedVariable()) {
            ((GlobalVariable) start.getBinding()).setIndexedVariable();
        }
    }

    /**
     * Used by copy; unlike the first constructor it does not mark any global variable as indexed.
     */
    public IndexedFilterExpression(Expression base, Expression use, Expression search,
                                   AtomicComparer comparer, boolean convertUntypedToOther) {
        this.baseOp = new Operand(this, base, OperandRole.FOCUS_CONTROLLING_SELECT);
        this.useOp = new Operand(this, use, FilterExpression.FILTER_PREDICATE);
        this.searchOp = new Operand(this, search, OperandRole.ATOMIC_SEQUENCE);
        this.comparer = comparer;
        this.convertUntypedToOther = convertUntypedToOther;
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(baseOp, useOp, searchOp);
    }

    @Override
    public ItemType getItemType() {
        return getBaseExpression().getItemType();
    }

    public Expression getBaseExpression() {
        return baseOp.getChildExpression();
    }

    public Expression getUseExpression() {
        return useOp.getChildExpression();
    }

    public Expression getSearchExpression() {
        return searchOp.getChildExpression();
    }

    public boolean isConvertUntypedToOther() {
        return convertUntypedToOther;
    }

    public AtomicComparer getComparer() {
        return comparer;
    }

    /**
     * The base is checked first because its item type becomes the static context item for the use
     * operand, matching the per-item evaluation; the search operand keeps the outer context.
     */
    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        baseOp.typeCheck(visitor, contextInfo);
        ItemType type = getBaseExpression().getItemType();
        ContextItemStaticInfo cisi = visitor.getConfiguration().makeContextItemStaticInfo(type, false);
        useOp.typeCheck(visitor, cisi);
        searchOp.typeCheck(visitor, contextInfo);
        return this;
    }

    @Override
    public Expression optimize(ExpressionVisitor visitor, ContextItemStaticInfo contextItemType) throws XPathException {
        // Only a variable reference as the base can hold an index; otherwise revert to an ordinary filter.
        if (getBaseExpression() instanceof VariableReference) {
            return this;
        } else if (ExpressionTool.dependsOnFocus(getSearchExpression())) {
            // the search expression depends on the focus - for example B[A=$v/key] or perhaps B[A=*[key]]
            // so it is bound to a variable outside the filter.
            LetExpression let = new LetExpression();
            // The name is made unique by appending this expression's hash code, so a hash of 12345
            // gives the local name vv12345.
            let.setVariableQName(new StructuredQName("vv", NamespaceConstant.SAXON_GENERATED_VARIABLE,
                                                        "vv" + this.hashCode()));
            let.setSequence(getSearchExpression());
            // Comparing against the let variable means the focus-dependent search value is
            // evaluated once, with the outer focus, rather than inside the predicate where the
            // focus is each base item.
            Expression filter = new GeneralComparisonEE(getUseExpression(), Token.EQUALS, new LocalVariableReference(let));
            filter = filter.typeCheck(visitor, contextItemType);
            let.setAction(new FilterExpression(getBaseExpression(), filter));
            ExpressionTool.copyLocationInfo(this, let);
            return let.optimize(visitor, contextItemType);
        } else {
            // The search operand is independent of the focus, so it can sit directly in the
            // predicate.
            Expression filter = new GeneralComparisonEE(getUseExpression(), Token.EQUALS, getSearchExpression());
            filter = filter.typeCheck(visitor, contextItemType);
            Expression e2 = new FilterExpression(getBaseExpression(), filter);
            return e2.optimize(visitor, contextItemType);
        }
    }


    /**
     * Results are only produced by iterate; no single-item evaluation is provided.
     */
    @Override
    public int getImplementationMethod() {
        return Expression.ITERATE_METHOD;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        // The comparer and flag are passed to the copy unchanged, while all three operands are
        // copied under the rebinding map.
        IndexedFilterExpression ife = new IndexedFilterExpression(
                getBaseExpression().copy(rebindings), getUseExpression().copy(rebindings),
                getSearchExpression().copy(rebindings), comparer, convertUntypedToOther);

        ExpressionTool.copyLocationInfo(this, ife);
        return ife;
    }

    @Override
    public int computeCardinality() {
        // Any number of base items may match, including none.
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    @Override
    public int computeSpecialProperties() {
        // The result items are drawn from the base sequence, so the base's special properties are
        // reported as they stand.
        return getBaseExpression().getSpecialProperties();
    }

    @Override
    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet pathMapNodeSet) {
        // The use expression is mapped from the nodes reached by the base, and the search
        // expression from the outer node set; the base's target set is the result.
        PathMap.PathMapNodeSet target = getBaseExpression().addToPathMap(pathMap, pathMapNodeSet);
        getUseExpression().addToPathMap(pathMap, target);
        getSearchExpression().addToPathMap(pathMap, pathMapNodeSet);
        return target;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof IndexedFilterExpression) {
            IndexedFilterExpression f = (IndexedFilterExpression) other;
            return (getBaseExpression().equals(f.getBaseExpression()) && getUseExpression().equals(f.getUseExpression()) &&
                     getSearchExpression().equals(f.getSearchExpression()) && comparer.equals(f.comparer) &&
                    convertUntypedToOther == f.convertUntypedToOther);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Operator precedence makes this (name hash + base hash) ^ use hash ^ search hash; the
        // comparer and flag are left out, which stays consistent with equals because equal objects
        // still hash alike.
        return "IndexedFilterExpression".hashCode() +
                getBaseExpression().hashCode() ^
                getUseExpression().hashCode() ^
                getSearchExpression().hashCode();
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {

        Expression baseExp = getBaseExpression();
        IndexedValue indexedValue;

        if (baseExp instanceof VariableReference) {
            // If the base expression is a variable reference, and that variable has previously been evaluated, then
            // we can cache information about the base value indexed on the context node.

            Sequence base = ((VariableReference)baseExp).evaluateVariable(context);
            // An empty variable value returns at once without building an index.
            if (base instanceof EmptySequence) {
                return EmptyIterator.emptyIterator();
            } else if (base instanceof IndexedValue) {
                // A value indexed by an earlier evaluation is reused together with any indexes it
                // already holds.
                indexedValue = (IndexedValue)base;
            } else {
                // The plain value is materialised into an IndexedValue and, for local or global
                // bindings, written back so that later evaluations reach the branch above.
                indexedValue = new IndexedValue(base.iterate());
                // Write back the indexed value to the variable if possible
                Binding binding = ((VariableReference)baseExp).getBinding();
                if (binding instanceof LocalBinding) {
                    context.setLocalVariable(((LocalBinding)binding).getLocalSlotNumber(), indexedValue);
                } else if (binding instanceof GlobalVariable) {
                    context.getController().getBindery(((GlobalVariable) binding).getPackageData()).setGlobalVariable((GlobalVariable) binding, indexedValue);
                }
            }
        } else {
            // A base that is not a variable reference gets an index built on every call, which is
            // then discarded.
            indexedValue = new IndexedValue(baseExp.iterate(context));
        }
        // The materialised sequence can still be empty, in which case no lookup is needed.
        if (indexedValue.getLength() == 0) {
            return EmptyIterator.emptyIterator();
        }

        // provideContext gives a comparer bound to this evaluation's dynamic context, leaving the
        // stored one unchanged.
        AtomicComparer comparer = this.comparer.provideContext(context);
        SequenceIterator values = getSearchExpression().iterate(context);
        // firstOnly is false here, so every matching base item is returned.
        return indexedValue.findItems(getUseExpression(), values, convertUntypedToOther, false, comparer, context);

    }

    @Override
    public int computeDependencies() {
        int b = getBaseExpression().getDependencies() | getSearchExpression().getDependencies();
        int f = getUseExpression().getDependencies();
        // Only the bits in mask 0x3e1 are taken from the use dependencies, as the use expression
        // has each base item as its focus. The base's and the search's dependencies are kept in
        // full, since both are evaluated with the outer focus.
        return b | (f & 0x3e1);
    }

    @Override
    public String getExpressionName() {
        return "indexedFilter";
    }

    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        // The exported element records the comparer in comp and adds flags="u" only when untyped
        // values convert to the other type; the three children are labelled base, use and search.
        out.startElement("indexedFilter2", this);
        out.emitAttribute("comp", comparer.save());
        if (convertUntypedToOther) {
            out.emitAttribute("flags", "u");
        }
        out.setChildRole("base");
        getBaseExpression().export(out);
        out.setChildRole("use");
        getUseExpression().export(out);
        out.setChildRole("search");
        getSearchExpression().export(out);
        out.endElement();
    }

    @Override
    public String toShortString() {
        // For example, a base $v, use @id and search $k render as $v[(:indexed:)@id=$k].
        return getBaseExpression().toShortString() + "[(:indexed:)" + getUseExpression().toShortString() + "=" + getSearchExpression().toShortString() + "]";
    }

}
