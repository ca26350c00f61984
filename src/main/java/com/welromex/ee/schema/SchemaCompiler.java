/*
 * Carries what schema checking needs: the configuration, the schema being prepared, and a growing
 * list of error messages. Components report problems through error, which only records them, so
 * checking can go on. Callers read getErrors at the end.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.type.SchemaException;

/**
 * The schema compiler's state during the checking of components: the schema being prepared, the XSD
 * version, and the errors found so far. Reading schema documents is the host engine's part.
 */
public class SchemaCompiler {

    private final EnterpriseConfiguration config;
    private final PreparedSchema preparedSchema;
    private final List<String> errors = new ArrayList<>();

    public SchemaCompiler(EnterpriseConfiguration config, PreparedSchema preparedSchema) {
        this.config = config;
        this.preparedSchema = preparedSchema;
    }

    public EnterpriseConfiguration getConfiguration() {
        return config;
    }

    public PreparedSchema getPreparedSchema() {
        return preparedSchema;
    }

    /**
     * Get the XSD version, the configuration's: 10 for 1.0, 11 for 1.1
     */
    public int getLanguageVersion() {
        // Always the configuration's setting; no per-schema override is kept.
        return config.getXsdVersion();
    }

    /**
     * Record an error in a component. Compilation goes on, so that every error is found.
     *
     * @param message the error message
     * @param component the component in error
     */
    public void error(String message, SchemaStructure component) throws SchemaException {
        errors.add(component == null || component.getLineNumber() <= 0 ? message
                : message + " (line " + component.getLineNumber() + ")");
    }

    public List<String> getErrors() {
        return errors;
    }
}
