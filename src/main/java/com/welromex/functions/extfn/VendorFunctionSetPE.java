/*
 * Builds the table of XPath extension functions in the Saxon namespace. It first imports the HE
 * vendor functions, then adds further entries, each mapping a local name and arity to an
 * implementation class, a result type with cardinality, and typed argument slots. One shared
 * instance is created when the class loads, and its constructor runs the whole registration, so
 * getInstance hands out the finished table. Callers identify the functions by the namespace and
 * prefix returned by the two overrides.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.Configuration;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.functions.registry.VendorFunctionSetHE;
import net.sf.saxon.ma.map.MapType;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.JavaExternalObjectType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.SequenceType;

/**
 * This class defines the Professional Edition extension functions available
 * in the Saxon namespace
 */
public class VendorFunctionSetPE extends BuiltInFunctionSet {

    protected Configuration config;

    /**
     * Created eagerly during class initialisation, so init has finished before getInstance can
     * return it, and all callers share this one table.
     */
    private static VendorFunctionSetPE THE_INSTANCE = new VendorFunctionSetPE();

    /**
     * Get the singleton instance of this class
     * @return the singleton instance
     */

    public static VendorFunctionSetPE getInstance() {
        // Returns the same object on every call, because the private field is assigned only at its
        // declaration.
        return THE_INSTANCE;
    }

    /**
     * Private constructor
     */

    private VendorFunctionSetPE() {
        // The constructor is private and called once, from the static field, so each registration
        // below runs exactly once.
        init();
    }

    /**
     * Initialisation routine: imports the HE vendor functions and registers the PE extension functions.
     */

    private void init() {
        // The HE vendor entries are copied in before any entry below is registered, so the
        // resulting table holds both sets.
        importFunctionSet(VendorFunctionSetHE.getInstance());

        // Function type with one single-item parameter and a single atomic result, used as the
        // type of the second argument of highest#2 and lowest#2.
        final SpecificFunctionType orderKey = new SpecificFunctionType(
                new SequenceType[]{ SequenceType.SINGLE_ITEM },
                SequenceType.SINGLE_ATOMIC);

        // Each register call returns an entry whose arg calls fill argument slots by zero-based
        // index with an item type, a cardinality, and the value used when that argument is empty
        // (null where none is given). The trailing integers of register are passed as written and
        // differ between functions.
        register("array-member", 1, ArrayMember.class, new JavaExternalObjectType(Evaluate.PreparedExpression.class),
                 StaticProperty.EXACTLY_ONE, 0, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null);

        register("compile-query", 1, CompileQuery.class, new JavaExternalObjectType(XQueryExpression.class),
                 StaticProperty.EXACTLY_ONE, 0, 0)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);

        register("compile-stylesheet", 1, CompileStylesheet.class, new JavaExternalObjectType(PreparedStylesheet.class),
                 StaticProperty.EXACTLY_ONE, 0, 0)
                .arg(0, NodeKindTest.DOCUMENT, StaticProperty.EXACTLY_ONE, null);

        // Arguments 0 and 1 are unrestricted sequences; argument 2 may be empty, while argument 3
        // must be exactly one string.
        register("deep-equal", 4, DeepEqual.class, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE, 0, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(1, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(2, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null)
                .arg(3, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);

        // Both decimal operands give EMPTY as their empty-argument value, and the result may be
        // empty. A call with an empty first operand, such as decimal-divide((), 2.0, 5), therefore
        // takes the EMPTY value given for argument 0. The third argument must be exactly one
        // integer.
        register("decimal-divide", 3, DecimalDivide.class, BuiltInAtomicType.DECIMAL, StaticProperty.ALLOWS_ZERO_OR_ONE, 0, 0)
                .arg(0, BuiltInAtomicType.DECIMAL, StaticProperty.ALLOWS_ZERO_OR_ONE, EMPTY)
                .arg(1, BuiltInAtomicType.DECIMAL, StaticProperty.ALLOWS_ZERO_OR_ONE, EMPTY)
                .arg(2, BuiltInAtomicType.INTEGER, StaticProperty.EXACTLY_ONE, null);

        // Registered at the maximum arity of ten. Argument 0 is a prepared-expression object, the
        // type that expression and array-member return, and arguments 1 to 9 accept any sequence.
        register("eval", 10, Eval.class, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 0, 4)
                .arg(0, new JavaExternalObjectType(Evaluate.PreparedExpression.class), StaticProperty.EXACTLY_ONE, null)
                .arg(1, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(2, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(3, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(4, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(5, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(6, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(7, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(8, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(9, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null);
        // Derives entries for arities 1 to 9 from the "eval#10" entry just registered, so it has
        // to follow that register call; eval with one argument keeps only the prepared-expression
        // slot.
        registerReducedArityVariants("eval#10", 1, 9);

        // Same shape as eval, except that argument 0 is an expression string rather than a
        // prepared object.
        register("evaluate", 10, Evaluate.class, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 0, 4)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null)
                .arg(1, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(2, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(3, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(4, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(5, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(6, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(7, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(8, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null)
                .arg(9, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null);
        // As for eval, the derived arities 1 to 9 depend on the ten-argument entry registered
        // directly above.
        registerReducedArityVariants("evaluate#10", 1, 9);

        // Takes at most one node; an empty argument takes the EMPTY value.
        register("evaluate-node", 1, EvaluateNode.class, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 0, 0)
                .arg(0, AnyNodeTest.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, EMPTY);

        // expression is registered at arities 1 and 2 by separate calls, and both return the
        // prepared-expression object that eval consumes. The two-argument form adds a required
        // element node.
        register("expression", 1, ExpressionFn.class, new JavaExternalObjectType(Evaluate.PreparedExpression.class),
                 StaticProperty.EXACTLY_ONE, 0, 0)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);

        register("expression", 2, ExpressionFn.class, new JavaExternalObjectType(Evaluate.PreparedExpression.class),
                 StaticProperty.EXACTLY_ONE, 0, 0)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null)
                .arg(1, NodeKindTest.ELEMENT, StaticProperty.EXACTLY_ONE, null);

        register("function-annotations", 1, FunctionAnnotations.class, FunctionAnnotations.RETURN_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, 0, 0)
                .arg(0, AnyFunctionType.getInstance(), StaticProperty.EXACTLY_ONE, null);

        // Result is a map from strings to node sequences. The first two arguments are required,
        // and arguments 2 and 3 are optional strings.
        register("key-map", 4, KeyMap.class, new MapType(BuiltInAtomicType.STRING, SequenceType.NODE_SEQUENCE), StaticProperty.EXACTLY_ONE, 0, 0)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null)
                .arg(1, AnyNodeTest.getInstance(), StaticProperty.EXACTLY_ONE, null)
                .arg(2, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null)
                .arg(3, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);

        // highest and lowest at both arities share HighestOrLowest, so that class backs four
        // entries; the one-argument forms take no key function.
        register("highest", 1, HighestOrLowest.class, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 0, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, EMPTY);

        register("highest", 2, HighestOrLowest.class, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 0, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, EMPTY)
                .arg(1, orderKey, StaticProperty.EXACTLY_ONE, null);

        register("index", 2, Index.class, MapType.getInstance(), StaticProperty.EXACTLY_ONE, 0, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, EMPTY)
                .arg(1, AnyItemType.getInstance(), StaticProperty.EXACTLY_ONE, EMPTY);

        register("last-modified", 1, LastModified.class, BuiltInAtomicType.DATE_TIME, StaticProperty.ALLOWS_ZERO_OR_ONE, 0, 8)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, EMPTY);

        // leading#2 accepts any function item as its second argument, not the narrower orderKey
        // type used by highest and lowest.
        register("leading", 1, Leading.class, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 0, 0)
               .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, EMPTY);

        register("leading", 2, Leading.class, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 0, 0)
               .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, EMPTY)
               .arg(1, AnyFunctionType.getInstance(), StaticProperty.EXACTLY_ONE, null);

        register("lowest", 1, HighestOrLowest.class, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 0, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, EMPTY);

        register("lowest", 2, HighestOrLowest.class, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 0, 0)
                .arg(0, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, EMPTY)
                .arg(1, orderKey, StaticProperty.EXACTLY_ONE, null);

        // The optional QName argument has no EMPTY value, unlike most optional arguments in this
        // table.
        register("message-count", 1, MessageCount.class, BuiltInAtomicType.INTEGER,
                 StaticProperty.EXACTLY_ONE, 0, 8704)
                .arg(0, BuiltInAtomicType.QNAME, StaticProperty.ALLOWS_ZERO_OR_ONE, null);

        // parse and parse-html have identical signatures: an optional string with EMPTY as its
        // empty value, and a single document node as the result.
        register("parse", 1, Parse.class, NodeKindTest.DOCUMENT, StaticProperty.EXACTLY_ONE, 0, 512)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, EMPTY);

        register("parse-html", 1, ParseHtml.class, NodeKindTest.DOCUMENT, StaticProperty.EXACTLY_ONE, 0, 512)
                .arg(0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, EMPTY);

        // The three query entries share argument 0, an optional compiled XQuery expression of the
        // type compile-query returns; arity 1 differs from arities 2 and 3 in its trailing value.
        register("query", 1, QueryFn.class, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 0, 516)
                .arg(0, new JavaExternalObjectType(XQueryExpression.class), StaticProperty.ALLOWS_ZERO_OR_ONE, EMPTY);

        register("query", 2, QueryFn.class, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 0, 512)
                .arg(0, new JavaExternalObjectType(XQueryExpression.class), StaticProperty.ALLOWS_ZERO_OR_ONE, EMPTY)
                .arg(1, AnyItemType.getInstance(), StaticProperty.EXACTLY_ONE, null);

        register("query", 3, QueryFn.class, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, 0, 512)
                .arg(0, new JavaExternalObjectType(XQueryExpression.class), StaticProperty.ALLOWS_ZERO_OR_ONE, EMPTY)
                .arg(1, AnyItemType.getInstance(), StaticProperty.EXACTLY_ONE, null)
                .arg(2, AnyNodeTest.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null);

        // The first argument is a single map with EMPTY as its empty value; the four-argument form
        // repeats this signature and adds an unrestricted fourth argument.
        register("send-mail", 3, SendMail.class, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE, 0, 0)
                .arg(0, MapType.getInstance(), StaticProperty.EXACTLY_ONE, EMPTY)
                .arg(1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null)
                .arg(2, AnyItemType.getInstance(), StaticProperty.EXACTLY_ONE, null);

        register("send-mail", 4, SendMail.class, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE, 0, 0)
                .arg(0, MapType.getInstance(), StaticProperty.EXACTLY_ONE, EMPTY)
                .arg(1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null)
                .arg(2, AnyItemType.getInstance(), StaticProperty.EXACTLY_ONE, null)
                .arg(3, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null);

        // Takes exactly one node plus one item of any type, and returns a single string.
        register("serialize", 2, Serialize.class, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, 0, 0)
                .arg(0, AnyNodeTest.getInstance(), StaticProperty.EXACTLY_ONE, null)
                .arg(1, AnyItemType.getInstance(), StaticProperty.EXACTLY_ONE, null);

        // Zero-argument entry, so no arg calls follow.
        register("timestamp", 0, TimestampFn.class, BuiltInAtomicType.DATE_TIME, StaticProperty.EXACTLY_ONE, 0,
                 8704);

        // Takes a stylesheet object of the type compile-stylesheet returns, plus one node; the
        // three-argument form adds an unrestricted sequence.
        register("transform", 2, TransformFn.class, NodeKindTest.DOCUMENT, StaticProperty.EXACTLY_ONE, 0, 0)
                .arg(0, new JavaExternalObjectType(PreparedStylesheet.class), StaticProperty.EXACTLY_ONE, null)
                .arg(1, AnyNodeTest.getInstance(), StaticProperty.EXACTLY_ONE, null);

        register("transform", 3, TransformFn.class, NodeKindTest.DOCUMENT, StaticProperty.EXACTLY_ONE, 0, 0)
                .arg(0, new JavaExternalObjectType(PreparedStylesheet.class), StaticProperty.EXACTLY_ONE, null)
                .arg(1, AnyNodeTest.getInstance(), StaticProperty.EXACTLY_ONE, null)
                .arg(2, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, null);

        // Both XPath entries return a document node. Their first argument is a required string
        // with EMPTY as its empty value, and the other two are optional.
        register("parse-XPath", 3, ParseXPath.class, NodeKindTest.DOCUMENT, StaticProperty.EXACTLY_ONE, 0, 512)
                    .arg(0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, EMPTY)
                    .arg(1, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null)
                    .arg(2, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, null);

        // Differs from parse-XPath only in its second argument, which here accepts any single item
        // rather than a string.
        register("compile-XPath", 3, CompileXPath.class, NodeKindTest.DOCUMENT, StaticProperty.EXACTLY_ONE, 0, 512)
                    .arg(0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, EMPTY)
                    .arg(1, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, null)
                    .arg(2, AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE, null);
    }

    /**
     * Get the namespace for this function library
     */

    @Override
    public String getNamespace() {
        // Namespace URI used to qualify the function names registered in this table.
        return "http://saxon.sf.net/";
    }

    /**
     * Get a conventional prefix to be used for this namespace
     */

    @Override
    public String getConventionalPrefix() {
        // Prefix conventionally bound to that namespace, as in saxon:evaluate.
        return "saxon";
    }
}
