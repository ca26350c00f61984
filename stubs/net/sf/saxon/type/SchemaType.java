/* Stand-in for the host engine's SchemaType, with only the members this project calls. */
package net.sf.saxon.type;

import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

public interface SchemaType extends SchemaComponent {

    /** The fingerprint of the type's name, or -1 for an anonymous type. */
    default int getFingerprint() {
        return -1;
    }

    default String getName() {
        return null;
    }

    default String getTargetNamespace() {
        return null;
    }

    default String getDescription() {
        return getName();
    }

    default boolean isComplexType() {
        return false;
    }

    default boolean isIdType() {
        return false;
    }

    /** The type this one is derived from, or null at the top of the hierarchy. */
    default SchemaType getBaseType() {
        return null;
    }

    /** Answers "class" and "name". */
    default Function getComponentAsFunction() {
        return new CallableFunction(1, (context, args) -> {
            String key = args[0].head().getStringValue();
            if (key.equals("class")) {
                return new StringValue(isComplexType() ? "Complex Type Definition" : "Simple Type Definition");
            }
            // Any other property name gives an empty sequence, whereas Saxon also answers
            // properties such as the base type.
            return key.equals("name") && getName() != null ? new StringValue(getName()) : EmptySequence.getInstance();
        }, COMPONENT_FUNCTION_TYPE);
    }

    /** The typed value of a node of this type; the stand-in validates nothing, so it is untyped. */
    default AtomicSequence atomize(NodeInfo node) throws XPathException {
        return new UntypedAtomicValue(node.getStringValueCS());
    }
}
