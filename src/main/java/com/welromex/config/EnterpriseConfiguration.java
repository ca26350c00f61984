package com.welromex.config;

/**
 * The configuration of the enterprise edition, on which the schema-aware parts rely.
 */
public class EnterpriseConfiguration extends ProfessionalConfiguration {
}
