/* Stand-in for the host engine's BuiltInFunctionSet: a catalogue of functions registered by name and arity. */
package net.sf.saxon.functions.registry;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.EmptySequence;

public abstract class BuiltInFunctionSet {

    /** Marks an argument for which an empty value makes the result empty. */
    public static final Sequence EMPTY = EmptySequence.getInstance();

    private final Map<String, Entry> functionTable = new HashMap<>();

    /** The registration of one function at one arity. */
    public static class Entry {
        public StructuredQName name;
        public Class<? extends SystemFunction> implementationClass;
        public int arity;
        public ItemType itemType;
        public int cardinality;
        public int properties;
        public ItemType[] argumentTypes;
        public int[] argumentCardinality;
        public Sequence[] resultIfEmpty;

        public Entry arg(int a, ItemType type, int card, Sequence resultIfEmpty) {
            argumentTypes[a] = type;
            argumentCardinality[a] = card;
            this.resultIfEmpty[a] = resultIfEmpty;
            return this;
        }

        Entry copy(int newArity) {
            Entry e = new Entry();
            e.name = name;
            e.implementationClass = implementationClass;
            e.arity = newArity;
            e.itemType = itemType;
            e.cardinality = cardinality;
            e.properties = properties;
            e.argumentTypes = Arrays.copyOf(argumentTypes, newArity);
            e.argumentCardinality = Arrays.copyOf(argumentCardinality, newArity);
            e.resultIfEmpty = Arrays.copyOf(resultIfEmpty, newArity);
            return e;
        }
    }

    /**
     * The applicability argument is ignored and kept nowhere in this stub, unlike Saxon, whose
     * Entry records it alongside the other registration details.
     */
    public Entry register(String name, int arity, Class<? extends SystemFunction> implementationClass,
                          ItemType itemType, int cardinality, int applicability, int properties) {
        Entry e = new Entry();
        e.name = new StructuredQName(getConventionalPrefix(), getNamespace(), name);
        e.implementationClass = implementationClass;
        e.arity = arity;
        e.itemType = itemType;
        e.cardinality = cardinality;
        e.properties = properties;
        e.argumentTypes = new ItemType[arity];
        e.argumentCardinality = new int[arity];
        e.resultIfEmpty = new Sequence[arity];
        functionTable.put(name + "#" + arity, e);
        return e;
    }

    /** Registers the entry named by key ("name#arity") again at each arity from min to max, with its leading arguments. */
    public void registerReducedArityVariants(String key, int min, int max) {
        Entry master = functionTable.get(key);
        String name = key.substring(0, key.indexOf('#'));
        for (int arity = min; arity <= max; arity++) {
            functionTable.put(name + "#" + arity, master.copy(arity));
        }
    }

    public void importFunctionSet(BuiltInFunctionSet importee) {
        functionTable.putAll(importee.functionTable);
    }

    public Entry getFunctionDetails(String name, int arity) {
        return functionTable.get(name + "#" + arity);
    }

    /** A new instance of the function registered under the name and arity, carrying its registration. */
    public SystemFunction makeFunction(String name, int arity) throws XPathException {
        Entry entry = getFunctionDetails(name, arity);
        if (entry == null) {
            throw new XPathException("Function " + getConventionalPrefix() + ":" + name + "#" + arity + " not found",
                    "XPST0017");
        }
        try {
            SystemFunction f = entry.implementationClass.getDeclaredConstructor().newInstance();
            f.setDetails(entry);
            return f;
        } catch (ReflectiveOperationException e) {
            throw new XPathException("Failed to instantiate " + name, e);
        }
    }

    public String getNamespace() {
        return "http://www.w3.org/2005/xpath-functions";
    }

    public String getConventionalPrefix() {
        return "fn";
    }
}
