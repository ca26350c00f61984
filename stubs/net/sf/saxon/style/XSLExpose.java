/* Stand-in for the host engine's XSLExpose: an xsl:expose declaration, read from its component, names and
 * visibility attributes. Names are EQNames, a function's with #arity; * and Q{uri}* are wildcards. */
package net.sf.saxon.style;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NamespaceTest;
import net.sf.saxon.trans.ComponentTest;
import net.sf.saxon.trans.Visibility;
import net.sf.saxon.type.Type;

public class XSLExpose extends StyleElement {

    private static final Map<String, Integer> KINDS = Map.of("function", StandardNames.XSL_FUNCTION,
            "template", StandardNames.XSL_TEMPLATE, "variable", StandardNames.XSL_VARIABLE,
            "attribute-set", StandardNames.XSL_ATTRIBUTE_SET, "mode", StandardNames.XSL_MODE, "*", -1);

    public Set<ComponentTest> getExplicitComponentTests() {
        return new HashSet<>(getComponentTests(false));
    }

    public List<ComponentTest> getWildcardComponentTests() {
        return getComponentTests(true);
    }

    public Visibility getVisibility() {
        return Visibility.valueOf(getAttributeValue("", "visibility").toUpperCase());
    }

    private List<ComponentTest> getComponentTests(boolean wildcards) {
        int kind = KINDS.get(getAttributeValue("", "component"));
        NamePool pool = getConfiguration().getNamePool();
        List<ComponentTest> tests = new ArrayList<>();
        for (String name : getAttributeValue("", "names").trim().split("\\s+")) {
            if (name.equals("*") || name.endsWith("}*")) {
                if (wildcards) {
                    tests.add(new ComponentTest(kind, name.equals("*") ? AnyNodeTest.getInstance()
                            : new NamespaceTest(name.substring(2, name.length() - 2)), -1));
                }
            } else if (!wildcards) {
                int hash = name.indexOf('#', name.indexOf('}') + 1);
                StructuredQName qName = StructuredQName.fromEQName(hash < 0 ? name : name.substring(0, hash));
                tests.add(new ComponentTest(kind, new NameTest(Type.ELEMENT, new FingerprintedQName(qName, pool), pool),
                        hash < 0 ? -1 : Integer.parseInt(name.substring(hash + 1))));
            }
        }
        return tests;
    }
}
