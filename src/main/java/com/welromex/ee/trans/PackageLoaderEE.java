/*
 * Registers loaders that turn export-file elements into Saxon-EE expressions, and picks a
 * streamable user function where the flags call for one. The static block adds one loader per
 * element name to the inherited eMap: general comparison, three indexed forms, streaming and
 * switch. Each loader reads attributes and child expressions through the PackageLoaderPE it is
 * handed. The stream loader also registers completion actions, because the package's
 * space-stripping rule and accumulators are only read when those actions run.
 */
package com.welromex.ee.trans;

import com.welromex.ee.optim.GeneralComparisonEE;
import com.welromex.ee.optim.IndexedFilterExpression;
import com.welromex.ee.optim.IndexedLookupExpression;
import com.welromex.ee.optim.SwitchExpression;
import com.welromex.ee.stream.StreamInstr;
import com.welromex.ee.stream.StreamableUserFunction;
import com.welromex.trans.PackageLoaderPE;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;

/**
 * Loads an enterprise Edition stylesheet from an export file
 */
public class PackageLoaderEE extends PackageLoaderPE {

    static {
        // The op attribute is turned into an operator code by getOperator, and the comp attribute
        // into the comparer set on the new GeneralComparisonEE.
        eMap.put("gcEE", new ExpressionLoader() {
            // Load a Saxon-EE GeneralComparison
            public Expression loadFrom(PackageLoaderPE loader, NodeInfo element) throws XPathException {
                String opAtt = element.getAttributeValue("", "op");
                int op = getOperator(opAtt);
                Expression lhs = loader.getFirstChildExpression(element);
                Expression rhs = loader.getSecondChildExpression(element);
                String compAtt = element.getAttributeValue("", "comp");
                AtomicComparer comp = loader.makeAtomicComparer(compAtt, element);
                GeneralComparison gc = new GeneralComparisonEE(lhs, op, rhs);
                gc.setAtomicComparer(comp);
                return gc;
            }
        });

        eMap.put("indexedFilter", new ExpressionLoader() {
            // indexed equality filter
            public Expression loadFrom(PackageLoaderPE loader, NodeInfo element) throws XPathException {
                Expression lhs = loader.getFirstChildExpression(element);
                Expression rhs = loader.getSecondChildExpression(element);
                String useAtt = element.getAttributeValue("", "use");
                // The first child must be a VariableReference and the second a
                // ComparisonExpression, or the casts throw; only a use attribute of exactly "left"
                // passes true.
                return new IndexedFilterExpression((VariableReference)lhs, (ComparisonExpression)rhs, "left".equals(useAtt));
            }});

        eMap.put("indexedFilter2", new ExpressionLoader() {
            // indexed equality filter
            public Expression loadFrom(PackageLoaderPE loader, NodeInfo element) throws XPathException {
                Expression base = loader.getExpressionWithRole(element, "base");
                Expression use = loader.getExpressionWithRole(element, "use");
                Expression search = loader.getExpressionWithRole(element, "search");
                String compAtt = element.getAttributeValue("", "comp");
                AtomicComparer comp = loader.makeAtomicComparer(compAtt, element);
                String flags = element.getAttributeValue("", "flags");
                // A missing flags attribute, or one without the letter "u", leaves convertUntyped
                // false.
                boolean convertUntyped = flags != null && flags.contains("u");
                return new IndexedFilterExpression(base, use, search, comp, convertUntyped);
            }});

        eMap.put("indexedLookup", new ExpressionLoader() {
            // indexed lookup expression
            public Expression loadFrom(PackageLoaderPE loader, NodeInfo element) throws XPathException {
                String compAtt = element.getAttributeValue("", "comp");
                AtomicComparer comp = loader.makeAtomicComparer(compAtt, element);
                Expression base = loader.getFirstChildExpression(element);
                final Expression lookup = loader.getSecondChildExpression(element);
                // The base child is cast to VariableReference, so any other expression there makes
                // the cast throw.
                return new IndexedLookupExpression((VariableReference)base, lookup, comp);
            }});

        eMap.put("stream", new ExpressionLoader() {
            // Streaming instruction
            public Expression loadFrom(final PackageLoaderPE loader, final NodeInfo element) throws XPathException {
                // The EE licence check comes before any attribute is read.
                loader.needsEELicense("streaming");
                int valSpecified = loader.getIntegerAttribute(element, "validation");
                // Integer.MIN_VALUE is taken to mean no validation attribute, and then
                // Validation.STRIP is used.
                int validation = valSpecified == Integer.MIN_VALUE ? Validation.STRIP : valSpecified;
                SchemaType schemaType = null;
                final StructuredQName typeAtt = loader.getQNameAttribute(element, "schemaType");
                // When a schemaType is given, it overrides any validation attribute with BY_TYPE,
                // and its type becomes the top-level type.
                if (typeAtt != null) {
                    schemaType = loader.getConfiguration().getSchemaType(typeAtt);
                    validation = Validation.BY_TYPE;
                }
                // A new ParseOptions is built from the configuration's parse options, and only
                // this object receives the validation mode and type set below.
                final ParseOptions options = new ParseOptions(loader.getConfiguration().getParseOptions());
                options.setSchemaValidationMode(validation);
                options.setTopLevelType(schemaType);
                String flags = element.getAttributeValue("", "flags");
                if (flags != null && flags.contains("s")) {
                    // The space-stripping rule is set on the options only when the completion
                    // action runs, because the same options object is passed to the StreamInstr
                    // below and picks up the rule then.
                    loader.addCompletionAction(new Action() {
                        public void perform() throws XPathException {
                            options.setSpaceStrippingRule(loader.getPackage().getSpaceStrippingRule());
                        }
                    });
                }
                Expression body = loader.getExpressionWithRole(element, "body");
                Expression href = loader.getExpressionWithRole(element, "href");
                final StreamInstr inst = new StreamInstr(href, body, options);
                String accumulatorNames = element.getAttributeValue("", "accum");
                if (accumulatorNames != null) {
                    final List<StructuredQName> accNameList = new ArrayList<>();
                    // Tokens are split on whitespace and each is parsed as an EQName, so "accum"
                    // holds a space-separated list of names.
                    StringTokenizer tokenizer = new StringTokenizer(accumulatorNames);
                    while (tokenizer.hasMoreTokens()) {
                        String token = tokenizer.nextToken();
                        StructuredQName name = StructuredQName.fromEQName(token);
                        accNameList.add(name);
                    }
                    loader.addCompletionAction(new Action() {
                        // The package is taken from the top of the stack when this action object
                        // is created during loading, not when perform runs.
                        final StylesheetPackage pack = loader.getPackStack().peek();

                        public void perform() throws XPathException {
                            Set<Accumulator> accumulators = new HashSet<>();
                            for (StructuredQName sn : accNameList) {
                                // Every accumulator in the registry is compared with every listed
                                // name. A name with no match adds nothing, and a repeated name
                                // adds nothing new to the set.
                                for (Accumulator a : pack.getAccumulatorRegistry().getAllAccumulators()) {
                                    if (a.getAccumulatorName().equals(sn)) {
                                        accumulators.add(a);
                                    }
                                }
                            }
                            inst.setUsedAccumulators(accumulators);
                        }
                    });
                }
                loader.addCompletionAction(new Action() {
                    public void perform() throws XPathException {
                        // Here the package is read from the top of the stack at completion time.
                        inst.prepareForStreaming(loader.getPackStack().peek());
                    }
                });
                return inst;
            }
        });

        eMap.put("switch", new ExpressionLoader() {
            public Expression loadFrom(PackageLoaderPE loader, NodeInfo element) throws XPathException {
                SwitchExpression.SwitchCaseInfo info = new SwitchExpression.SwitchCaseInfo();
                info.collation = loader.getConfiguration().getCollation(element.getAttributeValue("", "coll"));
                info.commonlhs = loader.getExpressionWithRole(element, "value");
                info.defaultAction = loader.getExpressionWithRole(element, "default");
                // Each case child in the export namespace holds a literal value as its first child
                // and an action as its second.
                AxisIterator cases = element.iterateAxis(AxisInfo.CHILD,
                        new NameTest(Type.ELEMENT, "http://ns.welromex.com/xslt/export", "case", loader.getConfiguration().getNamePool()));
                NodeInfo aCase;
                while ((aCase = cases.next()) != null) {
                    Expression val = loader.getFirstChildExpression(aCase);
                    // A first child that is not a Literal with an atomic value makes this cast
                    // throw.
                    AtomicValue av = (AtomicValue) ((Literal)val).getValue();
                    info.values.add(av);
                    info.actions.add(loader.getSecondChildExpression(aCase));
                }
                // The index is built only after every case value has been added to info.
                info.makeIndex();
                return new SwitchExpression(info);
            }
        });

    }

    public PackageLoaderEE(Configuration config) {
        super(config);
    }

    @Override
    protected UserFunction makeFunction(String flags) {

        // The regex is true when flags contains any one of the six letters. For example, "pS"
        // gives a StreamableUserFunction, while "p" defers to the superclass.
        if (flags.matches(".*[AIFSDC].*")) {
            return new StreamableUserFunction();
        } else {
            return super.makeFunction(flags);
        }

    }

}
