package com.welromex.ee.validate;

import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PathMaintainer;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.number.Numberer_en;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.lib.InvalidityHandlerWrappingErrorListener;
import net.sf.saxon.om.AbsolutePath;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.AttributeLocation;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;

/**
 * A ValidatingFilter is a ProxyReceiver used as a component of a validation pipeline. It holds the
 * validation context and provides common facilities for reporting validation errors.
 */

public class ValidatingFilter extends ProxyReceiver {

    /**
     * The validation context in use
     */

    private ValidationContext validationContext;

    protected boolean locallyInvalid = false;

    public ValidatingFilter(Receiver next) {
        super(next);
    }

    /**
     * Get the validation context in use
     * @return the validation context
     */

    public  ValidationContext getValidationContext() {
        return validationContext;
    }

    /**
     * Set a validation context to be used by this filter
     *
     * @param validationContext the validation context
     */

    public void setValidationContext(ValidationContext validationContext) {
        this.validationContext = validationContext;
    }

    /**
     * Set a ConstraintChecker to be used to check assertions and id/idref constraints
     *
     * @param checker the constraint checker to be used
     */
    public void setConstraintChecker(ConstraintChecker checker) {
        // All of these accessors delegate to the validation context, so setValidationContext must
        // have been called first; otherwise they throw NullPointerException.
        validationContext.setConstraintChecker(checker);
    }

    /**
     * Get a ConstraintChecker to be used to check assertions and id/idref constraints
     */
    protected ConstraintChecker getConstraintChecker() {
        return  validationContext.getConstraintChecker();
    }

    /**
     * Set a start tag buffer to be used. This is typically only needed locally
     *
     * @param startTag the start tag buffer to be used
     */
    public void setStartTagBuffer(StartTagBufferEE startTag) {
        validationContext.setStartTagBuffer(startTag);
    }

    /**
     * Get the start tag buffer. This is typically only needed locally
     */
    public StartTagBufferEE getStartTagBuffer() {
        return validationContext.getStartTagBuffer();
    }

    @Override
    public boolean usesTypeAnnotations() {
        return false;
    }

    /**
     * Append an arbitrary item (node or atomic value) to the output. Not supported: items must
     * already have been decomposed.
     */

    @Override
    public void append(Item item, Location locationId, int copyNamespaces) throws XPathException {
        // Input must reach this filter as events, never as whole items.
        throw new IllegalStateException("Items must be decomposed using a TreeReceiver before passing to a ValidatingFilter");
    }

    /**
     * Report a validation error to the InvalidityHandler, supplying additional information
     * that wasn't available when the failure was originally detected.
     *
     * @param err          the validation failure to be reported
     * @param issueComment True if an XML comment is to appear in the output describing the error
     * @param locationId   The location of the instruction or other construct that is the cause
     *                     of the validation failure, if known
     * @throws net.sf.saxon.trans.XPathException if the error limit is reached or the error is to be thrown
     */

    protected void reportValidationError(ValidationFailure err, boolean issueComment,Location locationId) throws XPathException {
        // Each failure is reported at most once. The flag set after reporting also keeps the error
        // count from being incremented twice for the same failure.
        if (err.hasBeenReported()) {
            return;
        }

        PipelineConfiguration pipe = getPipelineConfiguration();
        
        // Supply the location of the construct that initiated the validation in the absence of anything more specific
        if (ExplicitLocation.isUnknown(locationId)) {
            err.setSourceLocator(validationContext.getInitiatingLocation());
        } else {
            err.setSourceLocator(locationId);
        }
        // An error code already on the failure takes precedence. The context's code, which may
        // itself be null, is only a default.
        if (err.getErrorCodeQName() == null) {
            err.setErrorCode(validationContext.getErrorCode());
        }
        
        // If there is a PathMaintainer on the pipeline, use it to construct a path expression to the location of the error
        PathMaintainer pm = (PathMaintainer)pipe.getComponent(PathMaintainer.class.getName());
        if (pm != null) {
            AbsolutePath path = pm.getAbsolutePath();
            // For an attribute error, the attribute step is appended to the element's path so the
            // path points at the attribute itself.
            if (locationId instanceof AttributeLocation) {
                NodeName attName = new FingerprintedQName(((AttributeLocation)locationId).getAttributeName(), getNamePool());
                path.appendAttributeName(attName);
            }
            err.setPath(path);
        } else if (locationId instanceof AttributeLocation) {
            // if not, but the error is on an attribute, include details of both the element and the attribute as part of the message
            String attLoc = "@" + ((AttributeLocation)locationId).getAttributeName().getDisplayName();
            StructuredQName elName = ((AttributeLocation)locationId).getElementName();
            if (elName != null) {
                // For example, attribute id on element item gives "At item/@id: ..."; with no
                // element name the message starts "At @id: ...".
                attLoc = elName.getDisplayName() + "/" + attLoc;
            }
            String message = "At " + attLoc + ": " + err.getMessage();
            err.setMessage(message);
        }

        // Set the context path. This is derived from the context node being processed at the time the filter is invoked
        Stack<Item> inputStack = pipe.getAppliedItemStack();
        if (inputStack != null) {
            // The stack is searched from the top, so the innermost node is used. Atomic items are
            // skipped, and if no node is found no context path is set.
            for (int i=inputStack.size()-1; i>=0; i--) {
                if (inputStack.get(i) instanceof NodeInfo) {
                    err.setContextPath(Navigator.getAbsolutePath((NodeInfo)inputStack.get(i)));
                    break;
                }
            }
        }

        InvalidityHandler handler = validationContext.getInvalidityHandler();
        if (handler == null) {
            // The fallback is to report it to the pipeline's error listener
            handler = new InvalidityHandlerWrappingErrorListener(pipe.getErrorListener());
        }
        // The handler sees the failure before the error count is incremented, so the error that
        // reaches the limit is still reported before the fatal exception.
        handler.reportInvalidity(err);

        err.setHasBeenReported(true);

        // if the validation error count limit is reached, stop validation by throwing a fatal error
        if (validationContext.incrementErrorCount()) {
            // This throw happens before the comment below, so no comment is written for the error
            // that hits the limit.
            throw new XPathException("Validation terminated - too many errors");
        }

        // A comment needs both the caller's request and the parse option to be set.
        if (issueComment && pipe.getParseOptions().isAddCommentsAfterValidationErrors()) {
            comment("\nVALIDATION ERROR: " + err.getMessage() + '\n', locationId, 0);
        }
    }

    /**
     * Report validation failures if any occurred.
     *
     * @throws net.sf.saxon.type.ValidationException if there have been validation failures and
     * recovery from validation errors is not enabled
     */

    protected void reportIfInvalid() throws ValidationException {
        // Nothing is thrown when there is no context, no error was counted, or recovery from
        // validation errors is enabled.
        if (validationContext != null && validationContext.getErrorCount() > 0 && !getPipelineConfiguration().isRecoverFromValidationErrors()) {
            String message;
            if (validationContext.getErrorCount() == 1) {
                message = "One validation error was reported";
            } else {
                // The count is spelled out in English words here, and the singular wording is used
                // for exactly one error.
                message = new Numberer_en().toWords(validationContext.getErrorCount()) + " validation errors were reported";
            }
            ValidationFailure err = new ValidationFailure(message);
            // A code set on the context wins. Otherwise the code depends on the host language, and
            // for any other host language no code is set.
            if (validationContext.getErrorCode() != null) {
                err.setErrorCode(validationContext.getErrorCode());
            } else {
                int lang = getPipelineConfiguration().getHostLanguage();
                if (lang == Configuration.XSLT) {
                    err.setErrorCode("XTTE1510");
                } else if (lang == Configuration.XQUERY) {
                    err.setErrorCode("XQDY0027");
                }
            }
            ValidationException ve = err.makeException();
            // Fetching the error object calls endReporting on the handler, so reporting is
            // finished at this point.
            ve.setErrorObject(validationContext.getValidationErrorObject());
            throw ve;
        }
    }
}
