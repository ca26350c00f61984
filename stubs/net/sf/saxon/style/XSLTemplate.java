/* Stand-in for the host engine's XSLTemplate: an xsl:template declaration. */
package net.sf.saxon.style;

import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.instruct.NamedTemplate;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.SymbolicName;

public class XSLTemplate extends StyleElement implements StylesheetComponent {

    private NamedTemplate template;

    /** The name of a named template, or null. */
    public StructuredQName getTemplateName() {
        return getObjectName();
    }

    /** The named template, with the component that declares it, made when first asked for. */
    public NamedTemplate getActor() {
        if (template == null) {
            template = new NamedTemplate();
            template.setSymbolicName(new SymbolicName(StandardNames.XSL_TEMPLATE, getTemplateName()));
            new Component(template);
        }
        return template;
    }
}
