package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.StreamInstr;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamerMap;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.BufferingFeed;
import com.welromex.ee.stream.feed.CallableFeed;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.ConsumingOperand;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.StaticFunctionCall;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.sort.DocumentSorter;
import net.sf.saxon.functions.ContextItemAccessorFunction;
import net.sf.saxon.functions.IntegratedFunctionCall;
import net.sf.saxon.functions.Reverse;
import net.sf.saxon.om.Function;
import net.sf.saxon.pattern.NodeSetPattern;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.Cardinality;

/**
 * This class provides streaming capabilities for an expression.
 */
public class StreamingAdjunct {

    /*@NotNull*/ private static Map<String, Class<? extends StreamingAdjunct>> adjunctMap = new HashMap<String, Class<? extends StreamingAdjunct>>(50);

    static {
        // Keys must equal the names returned by getStreamerName(). If an expression reaches the
        // table lookup in createStreamingAdjunct with a name missing here, an AssertionError is
        // thrown, so every streamable expression class needs an entry.
        map("AdjacentTextNodeMerger", com.welromex.ee.stream.adjunct.AdjacentTextNodeMergerAdjunct.class);
        map("ApplyImports", com.welromex.ee.stream.adjunct.ApplyImportsAdjunct.class);
        map("ApplyTemplates", com.welromex.ee.stream.adjunct.ApplyTemplatesAdjunct.class);
        map("ArrayBlock", com.welromex.ee.stream.adjunct.ArrayBlockAdjunct.class);
        map("AtomicSequenceConverter", com.welromex.ee.stream.adjunct.AtomicSequenceConverterAdjunct.class);
        map("Atomizer", com.welromex.ee.stream.adjunct.AtomizerAdjunct.class);
        map("AxisExpression", com.welromex.ee.stream.adjunct.AxisExpressionAdjunct.class);
        map("Block", com.welromex.ee.stream.adjunct.BlockAdjunct.class);
        map("CallTemplate", com.welromex.ee.stream.adjunct.CallTemplateAdjunct.class);
        map("CardinalityChecker", com.welromex.ee.stream.adjunct.CardinalityCheckerAdjunct.class);
        map("Choose", com.welromex.ee.stream.adjunct.ChooseAdjunct.class);
        map("ConditionalBlock", com.welromex.ee.stream.adjunct.ConditionalBlockAdjunct.class);
        map("ContextItemExpr", com.welromex.ee.stream.adjunct.ContextItemExprAdjunct.class);
        map("Copy", com.welromex.ee.stream.adjunct.CopyAdjunct.class);
        map("CopyOf", com.welromex.ee.stream.adjunct.CopyOfAdjunct.class);
        map("CurrentGroup", com.welromex.ee.stream.adjunct.CurrentGroupStreamer.class);
        map("DocumentInstr", com.welromex.ee.stream.adjunct.DocumentInstrAdjunct.class);
        map("DocumentSorterAdjunct", com.welromex.ee.stream.adjunct.DocumentSorterAdjunct.class);
        map("ElementCreator", com.welromex.ee.stream.adjunct.ElementCreatorAdjunct.class);
        map("EmptyTextNodeRemover", com.welromex.ee.stream.adjunct.EmptyTextNodeRemoverAdjunct.class);
        map("FilterExpression", com.welromex.ee.stream.adjunct.FilterExpressionAdjunct.class);
        map("FirstItemExpression", com.welromex.ee.stream.adjunct.FirstItemExpressionAdjunct.class);
        map("ForEach", com.welromex.ee.stream.adjunct.ForEachAdjunct.class);
        map("ForEachGroup", com.welromex.ee.stream.adjunct.ForEachGroupAdjunct.class);
        map("ForExpression", com.welromex.ee.stream.adjunct.ForExpressionAdjunct.class);
        map("Fork", com.welromex.ee.stream.adjunct.ForkAdjunct.class);
        map("GeneralComparison", com.welromex.ee.stream.adjunct.GeneralComparisonAdjunct.class);
        map("InstanceOf", com.welromex.ee.stream.adjunct.InstanceOfAdjunct.class);
        // If an expression reaches the table lookup with this name, the class found is null and an
        // AssertionError follows. Such expressions must therefore be settled by the type checks in
        // createStreamingAdjunct before the lookup.
        map("IntegratedFunctionCall", null); // null because of special treatment
        map("IsLastExpr", com.welromex.ee.stream.adjunct.IsLastExprAdjunct.class);
        map("ItemChecker", com.welromex.ee.stream.adjunct.ItemCheckerAdjunct.class);
        map("Iterate", com.welromex.ee.stream.adjunct.IterateAdjunct.class);
        map("LetExpression", null); // null because of special treatment
        map("Literal", com.welromex.ee.stream.adjunct.LiteralAdjunct.class);
        map("MergeInstr", com.welromex.ee.stream.adjunct.MergeInstrAdjunct.class);
        map("NextIteration", com.welromex.ee.stream.adjunct.NextIterationAdjunct.class);
        map("NextMatch", com.welromex.ee.stream.adjunct.NextMatchAdjunct.class);
        map("OnEmpty", com.welromex.ee.stream.adjunct.OnEmptyAdjunct.class);
        map("OnNonEmpty", com.welromex.ee.stream.adjunct.OnNonEmptyAdjunct.class);
        map("RootExpression", com.welromex.ee.stream.adjunct.RootExpressionAdjunct.class);
        map("ResultDocument", com.welromex.ee.stream.adjunct.ResultDocumentAdjunct.class);
        map("SequenceInstr", com.welromex.ee.stream.adjunct.SequenceInstrAdjunct.class);
        map("SimpleNodeConstructor", com.welromex.ee.stream.adjunct.SimpleNodeConstructorAdjunct.class);
        map("SingletonAtomizer", com.welromex.ee.stream.adjunct.SingletonAtomizerAdjunct.class);
        // A path expression E1/E2 is streamed by the same adjunct class as xsl:for-each.
        map("SlashExpression", com.welromex.ee.stream.adjunct.ForEachAdjunct.class);
        map("SortExpression", com.welromex.ee.stream.adjunct.SortExpressionAdjunct.class);
        map("SubscriptExpression", com.welromex.ee.stream.adjunct.SubscriptExpressionAdjunct.class);
        map("TailExpression", com.welromex.ee.stream.adjunct.TailExpressionAdjunct.class);
        map("TryCatch", com.welromex.ee.stream.adjunct.TryCatchAdjunct.class);
        map("UseAttributeSet", com.welromex.ee.stream.adjunct.UseAttributeSetAdjunct.class);
        map("VariableReference", com.welromex.ee.stream.adjunct.VariableReferenceAdjunct.class);
        map("VennExpression", com.welromex.ee.stream.adjunct.VennExpressionAdjunct.class);
        map("WherePopulated", com.welromex.ee.stream.adjunct.WherePopulatedAdjunct.class);

    }

    /**
     * HashMap.put means a later registration of the same name replaces the earlier one.
     */
    private static void map(/*@NotNull*/ String name, Class<? extends StreamingAdjunct> adjunctClass) {
        adjunctMap.put(name, adjunctClass);
    }


    /**
     * Create the streaming adjunct for a given expression, allowing subclassing to
     * customize (specialize) the kinds of adjuncts created
     *
     * @param config the Saxon Configuration
     * @param exp the expression for which a streaming adjunct is wanted
     * @return the streaming adjunct, initialized with the configuration and the expression
     */

    public static StreamingAdjunct makeStreamingAdjunct(Configuration config, Expression exp) {
        // The configuration and expression are set here for every branch. This includes an adjunct
        // taken from StreamerMap or from an integrated function's streaming implementation.
        StreamingAdjunct adj = createStreamingAdjunct(config, exp);
        adj.setConfiguration(config);
        adj.setExpression(exp);
        return adj;
    }

    /**
     * Create an adjunct for a given expression
     * @param config the Saxon Configuration
     * @param exp the expression for which a streaming adjunct is wanted
     * @return the relevant StreamingAdjunct
     */

    private static StreamingAdjunct createStreamingAdjunct(Configuration config, Expression exp) {
        // This branch rewrites the operand tree in place. Creating an adjunct is therefore not
        // free of side effects on the expression.
        if (exp instanceof DocumentSorter) {
            Expression operand = ((DocumentSorter) exp).getBaseExpression();
            if (operand instanceof SlashExpression && ((SlashExpression)operand).getActionExpression().isCallOn(Reverse.class)) {
                // the sorter restores document order, so the reverse() call on the step can be dropped
                ((SlashExpression)operand).setStep(((SystemFunctionCall) ((SlashExpression)operand).getActionExpression()).getArg(0));
            }
            return new DocumentSorterAdjunct();
        } else if (exp instanceof IntegratedFunctionCall) {
            // If the integrated function offers no StreamingAdjunct, the general streamability
            // rules apply.
            Object adjunct = ((IntegratedFunctionCall) exp).getFunction().getStreamingImplementation();
            if (adjunct instanceof StreamingAdjunct) {
                return (StreamingAdjunct) adjunct;
            }
            return new StreamingAdjunct();
        } else if (exp instanceof LetExpression) {
            Expression action = ((LetExpression) exp).getAction();
            // LetExpressionAdjunctB is chosen only when the action's posture and sweep are already
            // known and the sweep is consuming. An action not yet analysed gets the plain
            // LetExpressionAdjunct.
            if (Streamability.getPostureAndSweepIfKnown(action) != null && Streamability.getSweep(action) == Sweep.CONSUMING) {
                return new LetExpressionAdjunctB();
            } else {
                return new LetExpressionAdjunct();
            }
        } else if (exp instanceof StreamInstr) {
            final StreamInstr stream = (StreamInstr) exp;
            // Only the href operand is analysed, and its reasons go into the caller's list. The
            // posture is always GROUNDED and the sweep is the one recorded for href.
            return new StreamingAdjunct() {
                @Override
                public PostureAndSweep computeStreamability(ContextItemStaticInfo contextInfo, List<String> reasons) {
                    Streamability.getStreamability(stream.getHref(), contextInfo, reasons);
                    return new PostureAndSweep(Posture.GROUNDED, Streamability.getSweep(stream.getHref()));
                }
            };
        } else if (exp instanceof SystemFunctionCall) {
            SystemFunctionCall call = (SystemFunctionCall) exp;
            String streamerName = call.getTargetFunction().getStreamerName();
            // Built-in functions look up their adjunct by streamer name. Null means StreamerMap
            // has no entry for that name.
            StreamingAdjunct sa = StreamerMap.getStreamingAdjunct(streamerName);
            if (sa == null) {
                if (call.getTargetFunction() instanceof ContextItemAccessorFunction) {
                    // probably calling on node(), replace the system function call
                    // by an explicit reference to the context item, and analyse that
                    Expression e2 = ((ContextItemAccessorFunction) call.getTargetFunction()).makeContextItemExplicit();
                    // The adjunct is chosen by the type of the explicit context-item expression.
                    // The outer makeStreamingAdjunct call then sets the expression back to the
                    // original call.
                    return makeStreamingAdjunct(config, e2);
                }
                // With no registered streamer, the base class applies the general streamability
                // rules.
                return new StreamingAdjunct();
            }
            return sa;
        } else if (exp instanceof UserFunctionCall) {
            UserFunctionCall ufc = (UserFunctionCall)exp;
            // UNCLASSIFIED functions skip this block and reach the table lookup by streamer name.
            FunctionStreamability ability = ufc.getFunction().getDeclaredStreamability ();
            if(ability != FunctionStreamability.UNCLASSIFIED){
                if(ability == FunctionStreamability.FILTER){
                    return new FilterFunctionCallAdjunct();
                }else if(ability == FunctionStreamability.ABSORBING){
                    // For this and the descent and ascent categories below, a first argument
                    // already known to be GROUNDED needs no special adjunct. An argument whose
                    // posture is not yet known is not treated as grounded.
                    if(Streamability.getPostureAndSweepIfKnown(ufc.getArg(0)) != null && Streamability.getPosture(ufc.getArg(0)) == Posture.GROUNDED){
                        return new StreamingAdjunct();
                    }else{
                        return new AbsorbingFunctionCallAdjunct();
                    }
                }else if(ability == FunctionStreamability.SHALLOW_DESCENT){
                    if(Streamability.getPostureAndSweepIfKnown(ufc.getArg(0)) != null && Streamability.getPosture(ufc.getArg(0)) == Posture.GROUNDED){
                        return new StreamingAdjunct();
                    }else{
                        return new ShallowDescentFunctionCallAdjunct();
                    }
                }else if(ability == FunctionStreamability.DEEP_DESCENT){
                    if(Streamability.getPostureAndSweepIfKnown(ufc.getArg(0)) != null && Streamability.getPosture(ufc.getArg(0)) == Posture.GROUNDED){
                        return new StreamingAdjunct();
                    }else{
                        return new DeepDescentFunctionCallAdjunct();
                    }
                }else if(ability == FunctionStreamability.ASCENT){
                    if(Streamability.getPostureAndSweepIfKnown(ufc.getArg(0)) != null && Streamability.getPosture(ufc.getArg(0)) == Posture.GROUNDED){
                        return new StreamingAdjunct();
                    }else{
                        return new AscentFunctionCallAdjunct();
                    }
                }else{
                    // This covers any other declared streamability category.
                    return new UserFunctionCallAdjunct();
                }
            }
        }

        // An expression with no streamer name gets the general-rules adjunct. A name that is
        // present but not registered is an internal error.
        if (exp.getStreamerName() != null) {
            Class<? extends StreamingAdjunct> aClass = adjunctMap.get(exp.getStreamerName());
            if (aClass == null) {
                throw new AssertionError("No streaming support for " + exp.getStreamerName());
            }
            try {
                // Each registered class needs an accessible no-argument constructor. Failure to
                // instantiate is reported as an AssertionError.
                return aClass.newInstance();
            } catch (InstantiationException e) {
                throw new AssertionError(e);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        } else {
            return new StreamingAdjunct();
        }
    }

    /*@Nullable*/ private Configuration config;
    /*@Nullable*/ private Expression expression;

    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    /*@Nullable*/ public Configuration getConfiguration() {
        return config;
    }

    public void setExpression(/*@Nullable*/ Expression expression) {
        this.expression = expression;
    }

    /*@Nullable*/ public Expression getExpression() {
        return expression;
    }

    /*@NotNull*/
    public PostureAndSweep computeStreamability(ContextItemStaticInfo contextInfo, /*@NotNull*/ List<String> reasons) {
        /*@NotNull*/ Expression exp = getExpression();
        // The default applies the general streamability rules to every operand. setExpression must
        // have been called first.
        return Streamability.generalStreamabilityRules(exp, exp.operands(), contextInfo, reasons);
    }

    /**
     * Coerce the expression into a streaming match pattern.
     *
     * @param config the Saxon Configuration
     * @return the streaming match pattern, or null if the expression depends on other parts of
     *         the context or does not select nodes
     */

    public /*@Nullable*/ Pattern toStreamingPattern(Configuration config) {
        // Returns null when the expression has any dependency in the mask, or when its item type
        // is not a NodeTest and it is not a variable reference.
        Expression exp = getExpression();
        ItemType type = exp.getItemType();
        int dep = 623;
            // can't use this function anyway if expression is dependent on other parts of the context

        if ((exp.getDependencies() & dep) != 0  || !(type instanceof NodeTest || exp instanceof VariableReference)) {
            return null;
        }

        // The pattern matches nodes by evaluating the expression itself.
        return new NodeSetPattern(exp);
    }

    /**
     * Make a watch to support processing of a consuming operand of this expression. A watch responds to a defined
     * set of nodes appearing in the input
     *
     * @param forGrouping is set to true to indicate that an open watch is needed to support xsl:for-each-group,
     *                    or xsl:merge, or regex-group(). set to false for other requirements, such as supplying data to
     *                    a function.
     *
     * @return the watch defined by this operand
     * @throws XPathException if the watch cannot be constructed
     */

    /*@Nullable*/
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // The base adjunct cannot build a watch. A striding or crawling posture would need one, so
        // it raises SXST0067; any other posture returns null, meaning no watch.
        Posture posture = Streamability.getPosture(getExpression());
        if (posture == Posture.STRIDING || posture == Posture.CRAWLING) {
            throw new XPathException("No watch implemented for " + getExpression().getExpressionName(),
                    "SXST0067", getExpression().getLocation());
        }
        return null;
    }

    /**
     * Make a feed preprocessor to support processing an operand of this expression.
     *
     * @param arg the operand (zero-based), in the case that multiple operands of the same expression
     * consume a parent node
     * @return the feed preprocessor for the relevant operand of this expression
     * @throws XPathException if no preprocessor is available
     */

    /*@Nullable*/
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        // An adjunct that is itself a FeedMaker serves every operand index. Others get the
        // default.
        if (this instanceof FeedMaker) {
            return (FeedMaker) this;
        }
        return getDefaultFeedMaker(arg);
    }


    /*@NotNull*/
    protected FeedMaker getDefaultFeedMaker(final int arg) throws XPathException {
        // arg is zero-based and counted in operands() order.
        int index = 0;
        boolean allowsMany = false;
        /*@Nullable*/ Operand streamingOp = null;

        for(Operand o : getExpression().operands()){
            if (index++ == arg) {
                allowsMany = Cardinality.allowsMany(o.getRequiredType().getCardinality());
                streamingOp = o;
                break;
            }
        }

        // A static function call whose chosen operand takes at most one item is fed through a
        // CallableFeed built from the target function and all its arguments.
        if (getExpression() instanceof StaticFunctionCall && !allowsMany) {
            final Function fn = ((StaticFunctionCall)getExpression()).getTargetFunction();
            final Expression[] args = ((StaticFunctionCall)getExpression()).getArguments();
            return new FeedMaker() {
                @Override
                public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                    return new CallableFeed(fn, out, context, args);
                }
            };
        }
         else {
            /*@NotNull*/ Expression proxy = streamingOp.getChildExpression();
            /*@NotNull*/ ConsumingOperand consuming = new ConsumingOperand(proxy);
            // Otherwise the operand's child is wrapped in a ConsumingOperand, and the expression
            // is evaluated over buffered input. This changes the expression tree itself.
            streamingOp.setChildExpression(consuming);
            consuming.getOperand().setOperandRole(new OperandRole(0, streamingOp.getUsage()));
            // The wrapper takes the original child's posture and sweep, which may be null if not
            // yet computed. Later streamability queries therefore see the same values.
            Streamability.setPostureAndSweep(consuming,  Streamability.getPostureAndSweepIfKnown(proxy));

            return new FeedMaker() {
                @Override
                public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) {
                    // The expression is read when the feed is made, so it already contains the
                    // ConsumingOperand wrapper.
                    return new BufferingFeed(StreamingAdjunct.this.getExpression(), out, context);
                }
            };
        }
    }
}
