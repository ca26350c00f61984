/* Stand-in for the host engine's ResultDocument: xsl:result-document. */
package net.sf.saxon.expr.instruct;

import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.lib.OutputURIResolver;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.trans.XPathException;

public class ResultDocument extends Instruction {

    private final Operand href;
    private final Operand content;
    private final String baseURI;
    private final Properties outputProperties;

    public ResultDocument(Expression href, Expression content, String baseURI, Properties outputProperties) {
        this.href = new Operand(this, href, new OperandRole(0, OperandUsage.ABSORPTION));
        this.content = new Operand(this, content, new OperandRole(0, OperandUsage.ABSORPTION));
        this.baseURI = baseURI;
        this.outputProperties = outputProperties;
    }

    public Expression getHref() {
        return href.getChildExpression();
    }

    public Expression getContentExpression() {
        return content.getChildExpression();
    }

    public String getStaticBaseURIString() {
        return baseURI;
    }

    public boolean isResolveAgainstStaticBase() {
        return false;
    }

    public Properties gatherOutputProperties(XPathContext context) {
        // Only the compiled properties are given, as defaults of the new object; Saxon also
        // evaluates the instruction's serialization attribute value templates into the result.
        return new Properties(outputProperties);
    }

    public ParseOptions getValidationOptions() {
        // A fresh default ParseOptions is returned; Saxon gives the validation options the
        // instruction was compiled with.
        return new ParseOptions();
    }

    /** The destination that the resolver gives for the href; the stand-in has no principal result to write to. */
    public static Result getResult(Expression href, String baseURI, XPathContext context, OutputURIResolver resolver,
                                   boolean resolveAgainstStaticBase) throws XPathException {
        if (href == null) {
            throw new XPathException("The host stand-in has no principal result for xsl:result-document without href");
        }
        try {
            return resolver.resolve(href.evaluateAsString(context).toString(), baseURI);
        } catch (TransformerException e) {
            throw XPathException.makeXPathException(e);
        }
    }

    public Iterable<Operand> operands() {
        return operandList(href, content);
    }

    public Expression copy(RebindingMap rebindings) {
        return new ResultDocument(getHref().copy(rebindings), getContentExpression().copy(rebindings), baseURI, outputProperties);
    }

    public String getStreamerName() {
        return "ResultDocument";
    }
}
