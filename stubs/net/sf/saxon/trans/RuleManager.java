/* Stand-in for the host engine's RuleManager: the modes of a package, by name. */
package net.sf.saxon.trans;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.expr.Component;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;

public class RuleManager {

    private final Map<StructuredQName, SimpleMode> modes = new HashMap<>();

    /** The mode with the given name, made with its component if it is new and create is set; else null. */
    public SimpleMode obtainMode(StructuredQName name, boolean create) {
        SimpleMode mode = modes.get(name);
        if (mode == null && create) {
            // A new mode gets a null built-in rule set here, where Saxon gives it a default one.
            mode = new SimpleMode(null);
            mode.setSymbolicName(new SymbolicName(StandardNames.XSL_MODE, name));
            new Component.M(mode);
            modes.put(name, mode);
        }
        return mode;
    }
}
