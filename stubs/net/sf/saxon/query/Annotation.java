/* Stand-in for the host engine's Annotation: a function annotation, its name and parameters. */
package net.sf.saxon.query;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.AtomicValue;

public class Annotation {

    private final StructuredQName qName;
    private final List<AtomicValue> parameters = new ArrayList<>();

    public Annotation(StructuredQName name) {
        this.qName = name;
    }

    public StructuredQName getAnnotationQName() {
        return qName;
    }

    public void addAnnotationParameter(AtomicValue value) {
        parameters.add(value);
    }

    public List<AtomicValue> getAnnotationParameters() {
        return parameters;
    }
}
