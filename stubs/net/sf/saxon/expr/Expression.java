/* Stand-in for the host engine's Expression: the node of an expression tree, with the members this project calls. */
package net.sf.saxon.expr;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.Configuration;

import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.UType;

public abstract class Expression {

    public static final int EVALUATE_METHOD = 1;
    public static final int ITERATE_METHOD = 2;
    public static final int PROCESS_METHOD = 4;

    private Expression parentExpression;
    private Location location = ExplicitLocation.UNKNOWN_LOCATION;
    private int cardinality = -1;
    private int specialProperties = -1;
    private int dependencies = -1;
    private RetainedStaticContext staticContext;
    private Map<String, Object> extraProperties;

    public Iterable<Operand> operands() {
        return Collections.emptyList();
    }

    protected Iterable<Operand> operandList(Operand... operands) {
        return Arrays.asList(operands);
    }

    public abstract ItemType getItemType();

    public abstract Expression copy(RebindingMap rebindings);

    /** The expression that this one was compiled from, or this one if it is not compiled. */
    public Expression getInterpretedExpression() {
        return this;
    }

    public Expression getParentExpression() {
        return parentExpression;
    }

    public void setParentExpression(Expression parent) {
        this.parentExpression = parent;
    }

    public Location getLocation() {
        return location == null ? ExplicitLocation.UNKNOWN_LOCATION : location;
    }

    public void setRetainedStaticContext(RetainedStaticContext staticContext) {
        this.staticContext = staticContext;
    }

    /** The static context of the expression, or else that of its parent. */
    public RetainedStaticContext getRetainedStaticContext() {
        return staticContext != null || parentExpression == null ? staticContext : parentExpression.getRetainedStaticContext();
    }

    public Configuration getConfiguration() {
        return getRetainedStaticContext().getConfiguration();
    }

    /** A property that other components keep on the expression, such as its streamability. */
    public Object getExtraProperty(String name) {
        return extraProperties == null ? null : extraProperties.get(name);
    }

    public void setExtraProperty(String name, Object value) {
        if (extraProperties == null) {
            extraProperties = new HashMap<>();
        }
        extraProperties.put(name, value);
    }

    /** The name under which the streaming adjunct of this kind of expression is registered, or null. */
    public String getStreamerName() {
        return null;
    }

    public boolean isCallOn(Class<?> function) {
        return false;
    }

    public boolean isInstruction() {
        return false;
    }

    /** The kinds of item the expression can deliver when the context item is of the given kinds. */
    public UType getStaticUType(UType contextItemType) {
        return getItemType().getUType();
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /** Type-checks the operands; the host's type checker is not part of this stand-in. */
    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        for (Operand o : operands()) {
            o.typeCheck(visitor, contextInfo);
        }
        return this;
    }

    /** Optimizes the operands; the host's optimizer is not part of this stand-in. */
    public Expression optimize(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        for (Operand o : operands()) {
            o.optimize(visitor, contextInfo);
        }
        return this;
    }

    public int getImplementationMethod() {
        return ITERATE_METHOD;
    }

    public int computeCardinality() {
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    public int computeSpecialProperties() {
        return 0;
    }

    public int computeDependencies() {
        int d = 0;
        for (Operand o : operands()) {
            d |= o.getChildExpression().getDependencies();
        }
        return d;
    }

    public final int getCardinality() {
        if (cardinality == -1) {
            cardinality = computeCardinality();
        }
        return cardinality;
    }

    public final int getSpecialProperties() {
        if (specialProperties == -1) {
            specialProperties = computeSpecialProperties();
        }
        return specialProperties;
    }

    public final int getDependencies() {
        if (dependencies == -1) {
            dependencies = computeDependencies();
        }
        return dependencies;
    }

    public String getExpressionName() {
        return getClass().getSimpleName();
    }

    public String toShortString() {
        return getExpressionName();
    }

    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet pathMapNodeSet) {
        for (Operand o : operands()) {
            o.getChildExpression().addToPathMap(pathMap, pathMapNodeSet);
        }
        return pathMapNodeSet;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return SingletonIterator.makeIterator(evaluateItem(context));
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        return iterate(context).next();
    }

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        return ExpressionTool.effectiveBooleanValue(iterate(context));
    }

    /** Appends the items of the expression to the context's receiver. */
    public void process(XPathContext context) throws XPathException {
        SequenceIterator iter = iterate(context);
        for (Item item; (item = iter.next()) != null; ) {
            context.getReceiver().append(item);
        }
    }

    public CharSequence evaluateAsString(XPathContext context) throws XPathException {
        Item item = evaluateItem(context);
        return item == null ? "" : item.getStringValueCS();
    }

    @Override
    public String toString() {
        return toShortString();
    }

    /** Writes the expression as an element named after it, with its operands as children. */
    public void export(ExpressionPresenter out) throws XPathException {
        // Saxon leaves export to each expression class, which writes its own attributes and
        // children; this default writes only the name and the operands.
        out.startElement(getExpressionName(), this);
        for (Operand o : operands()) {
            o.getChildExpression().export(out);
        }
        out.endElement();
    }
}
