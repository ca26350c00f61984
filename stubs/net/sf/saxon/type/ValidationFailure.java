/* Stand-in for the host engine's ValidationFailure: the details of one invalidity. */
package net.sf.saxon.type;

import javax.xml.transform.SourceLocator;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.Invalidity;
import net.sf.saxon.om.AbsolutePath;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

public class ValidationFailure implements ConversionResult, Invalidity {

    private String message;
    private String systemId;
    private int lineNumber = -1;
    private int columnNumber = -1;
    private int schemaPart = -1;
    private String constraintName;
    private String constraintClause;
    private SchemaType schemaType;
    private String errorCode;
    private AbsolutePath path;
    private AbsolutePath contextPath;
    private boolean reported;
    private final List<NodeInfo> offendingNodes = new ArrayList<>();
    private String publicId;
    private NodeInfo invalidNode;

    public ValidationFailure(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** Names the rule broken: the part of the XSD specification, the constraint and its clause. */
    public void setConstraintReference(int schemaPart, String constraintName, String clause) {
        this.schemaPart = schemaPart;
        this.constraintName = constraintName;
        this.constraintClause = clause;
    }

    public int getSchemaPart() {
        return schemaPart;
    }

    public String getConstraintName() {
        return constraintName;
    }

    /** The constraint and clause, as in cvc-complex-type.3, or null if none was set. */
    public String getConstraintReference() {
        return constraintName == null ? null : constraintName + '.' + constraintClause;
    }

    public void setSchemaType(SchemaType schemaType) {
        this.schemaType = schemaType;
    }

    public void setSourceLocator(SourceLocator locator) {
        if (locator != null) {
            systemId = locator.getSystemId();
            publicId = locator.getPublicId();
            lineNumber = locator.getLineNumber();
            columnNumber = locator.getColumnNumber();
        }
    }

    public void setLocator(Location locator) {
        setSourceLocator(locator);
    }

    public String getSystemId() {
        return systemId;
    }

    public String getPublicId() {
        return publicId;
    }

    /** The clause of the constraint broken, or null. */
    public String getConstraintClauseNumber() {
        return constraintClause;
    }

    public void setInvalidNode(NodeInfo node) {
        invalidNode = node;
    }

    public NodeInfo getInvalidNode() {
        return invalidNode;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public StructuredQName getErrorCodeQName() {
        return errorCode == null ? null : new StructuredQName("err", XPathException.ERROR_NAMESPACE, errorCode);
    }

    public void setPath(AbsolutePath path) {
        this.path = path;
    }

    public AbsolutePath getPath() {
        return path;
    }

    public void setContextPath(AbsolutePath contextPath) {
        this.contextPath = contextPath;
    }

    public AbsolutePath getContextPath() {
        return contextPath;
    }

    public boolean hasBeenReported() {
        return reported;
    }

    public void setHasBeenReported(boolean reported) {
        this.reported = reported;
    }

    public void addOffendingNode(NodeInfo node) {
        offendingNodes.add(node);
    }

    public List<NodeInfo> getOffendingNodes() {
        return offendingNodes;
    }

    public ValidationException makeException() {
        ValidationException e = new ValidationException(this);
        e.setErrorCode(errorCode);
        return e;
    }
}
