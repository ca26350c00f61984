/* Stand-in for the host engine's ComponentDeclaration: a top-level declaration of a stylesheet module. */
package net.sf.saxon.style;

public class ComponentDeclaration {

    private final StyleElement sourceElement;

    public ComponentDeclaration(StyleElement sourceElement) {
        this.sourceElement = sourceElement;
    }

    public StyleElement getSourceElement() {
        return sourceElement;
    }
}
