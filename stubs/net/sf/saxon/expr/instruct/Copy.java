/* Stand-in for the host engine's Copy: xsl:copy, a shallow copy of the context item around its content. */
package net.sf.saxon.expr.instruct;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;

public class Copy extends Instruction {

    private final Operand content;
    private final int validation;

    /** @param validation one of the ParseOptions validation modes */
    public Copy(Expression content, int validation) {
        this.content = new Operand(this, content, new OperandRole(0, OperandUsage.ABSORPTION));
        this.validation = validation;
    }

    public int getValidationAction() {
        return validation;
    }

    public boolean isPreservingTypes() {
        return validation == ParseOptions.PRESERVE;
    }

    public ParseOptions getValidationOptions() {
        ParseOptions options = new ParseOptions();
        options.setSchemaValidationMode(validation);
        return options;
    }

    public boolean isInheritNamespacesToChildren() {
        // Always true in this stub, whereas Saxon returns the value of the instruction's
        // inherit-namespaces setting.
        return true;
    }

    public String getNewBaseURI(XPathContext context, NodeInfo node) {
        return node.getBaseURI();
    }

    /** Copies the namespaces that the node declares. */
    public void outputNamespaceNodes(XPathContext context, SequenceReceiver receiver, NodeName name, NodeInfo node)
            throws XPathException {
        // Only the node's own declarations are copied here, whatever copy-namespaces says, whereas
        // Saxon copies all in-scope namespaces when copy-namespaces is yes.
        NamespaceBinding[] namespaces = node.getDeclaredNamespaces(null);
        if (namespaces != null) {
            for (NamespaceBinding ns : namespaces) {
                receiver.namespace(ns, 0);
            }
        }
    }

    /** Copies a node that has no content. */
    public TailCall processLeavingTail(XPathContext context, NodeInfo node) throws XPathException {
        node.copy(context.getReceiver(), 0, getLocation());
        return null;
    }

    public Iterable<Operand> operands() {
        return operandList(content);
    }

    public Expression copy(RebindingMap rebindings) {
        return new Copy(content.getChildExpression().copy(rebindings), validation);
    }

    public String getStreamerName() {
        return "Copy";
    }
}
