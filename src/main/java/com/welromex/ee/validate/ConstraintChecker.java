/*
 * Keeps identity-checking state across one validation: a table of recorded values per constraint,
 * shared by key, unique and keyref watches, and the declaration of the top-level element.
 * Violations are routed to the validation context's handler. Tables are created on first request
 * and are never cleared here.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.IdentityConstraint;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationFailure;

/**
 * A ConstraintChecker checks the constraints that span a document, such as identity constraints, and
 * reports their violations through the validation context.
 */
public class ConstraintChecker extends Checker {

    private final ValidationContext context;
    private final Map<IdentityConstraint, Map<ValueEntry, Integer>> tables = new HashMap<>();
    private ElementDecl elementDeclaration;

    public ConstraintChecker(ValidationContext context) {
        this.context = context;
    }

    /**
     * Say which element declaration the top-level element is validated against
     */
    public void setElementDeclaration(ElementDecl decl) {
        elementDeclaration = decl;
    }

    /**
     * Get the table of the values of a key or unique constraint, shared by the watches of the
     * constraint and of the keyrefs that refer to it
     */
    Map<ValueEntry, Integer> getTable(IdentityConstraint constraint) {
        return tables.computeIfAbsent(constraint, c -> new HashMap<>());
    }

    /**
     * Report a violation to the validation context's invalidity handler, or throw it if there is none
     */
    void reportValidationError(ValidationFailure failure, Location location) throws XPathException {
        failure.setSourceLocator(location);
        InvalidityHandler handler = context.getInvalidityHandler();
        if (handler == null) {
            // With no handler, the first violation ends validation by being thrown.
            throw failure.makeException();
        }
        handler.reportInvalidity(failure);
        // Each reported failure is counted by the context; once incrementErrorCount returns true,
        // validation is stopped with this exception.
        if (context.incrementErrorCount()) {
            throw new XPathException("Validation terminated - too many errors");
        }
    }
}
