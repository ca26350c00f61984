/* Stand-in for the host engine's KeyDefinitionSet: the xsl:key declarations that share a name. */
package net.sf.saxon.trans;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.StructuredQName;

public class KeyDefinitionSet {

    private final StructuredQName keyName;
    private final List<KeyDefinition> definitions = new ArrayList<>();

    public KeyDefinitionSet(StructuredQName keyName) {
        this.keyName = keyName;
    }

    public StructuredQName getKeyName() {
        return keyName;
    }

    public void addKeyDefinition(KeyDefinition definition) {
        // Adds the definition with none of the checks Saxon makes, such as that definitions of one
        // name use one collation.
        definitions.add(definition);
    }

    public List<KeyDefinition> getKeyDefinitions() {
        return definitions;
    }
}
