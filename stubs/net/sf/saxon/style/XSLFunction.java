/* Stand-in for the host engine's XSLFunction: an xsl:function declaration. */
package net.sf.saxon.style;

import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.Type;

public class XSLFunction extends StyleElement implements StylesheetComponent {

    private UserFunction function;

    /** The number of xsl:param children. */
    public int getNumberOfArguments() {
        AxisIterator params = iterateAxis(AxisInfo.CHILD, new NameTest(Type.ELEMENT, StandardNames.XSL, "param",
                getConfiguration().getNamePool()));
        int n = 0;
        while (params.next() != null) {
            n++;
        }
        return n;
    }

    /** The function, with the component that declares it, made when first asked for. */
    public UserFunction getActor() {
        if (function == null) {
            function = new UserFunction();
            function.setSymbolicName(new SymbolicName.F(getObjectName(), getNumberOfArguments()));
            new Component(function);
        }
        return function;
    }
}
