/* Stand-in for the host engine's Bindery: holds the values of global variables. */
package net.sf.saxon.expr.instruct;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.saxon.om.Sequence;

public class Bindery {

    private final Map<GlobalVariable, Sequence> values = new ConcurrentHashMap<>();

    public void setGlobalVariable(GlobalVariable binding, Sequence value) {
        values.put(binding, value);
    }

    public Sequence getGlobalVariableValue(GlobalVariable binding) {
        return values.get(binding);
    }
}
