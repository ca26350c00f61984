/* Stand-in for the host engine's ComponentTest: a test of components by kind, name and, for a function, arity, as in xsl:expose. */
package net.sf.saxon.trans;

import java.util.Objects;

import net.sf.saxon.expr.instruct.Actor;
import net.sf.saxon.pattern.NamespaceTest;
import net.sf.saxon.pattern.QNameTest;

public class ComponentTest {

    private final int componentKind;
    private final QNameTest nameTest;
    private final int arity;

    /**
     * @param componentKind the fingerprint of the declaration, such as StandardNames.XSL_FUNCTION, or -1 for any
     * @param arity the number of arguments of a function, or -1 for any
     */
    public ComponentTest(int componentKind, QNameTest nameTest, int arity) {
        this.componentKind = componentKind;
        this.nameTest = nameTest;
        this.arity = arity;
    }

    /** A wildcard that fixes part of the name, such as Q{uri}*. */
    public boolean isPartialWildcard() {
        // Only a namespace test counts here; Saxon's also counts a local-name test such as *:name.
        return nameTest instanceof NamespaceTest;
    }

    public boolean matches(Actor component) {
        SymbolicName name = component.getSymbolicName();
        return (componentKind == -1 || componentKind == name.getComponentKind()) && nameTest.matches(name.getComponentName())
                && (arity == -1 || name instanceof SymbolicName.F && ((SymbolicName.F) name).getArity() == arity);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ComponentTest && ((ComponentTest) other).componentKind == componentKind
                && ((ComponentTest) other).nameTest.equals(nameTest) && ((ComponentTest) other).arity == arity;
    }

    @Override
    public int hashCode() {
        return Objects.hash(componentKind, nameTest, arity);
    }
}
