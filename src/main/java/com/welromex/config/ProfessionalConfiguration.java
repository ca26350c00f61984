package com.welromex.config;

import net.sf.saxon.Configuration;

/**
 * The configuration of the professional edition. It adds nothing to the host configuration yet.
 */
public class ProfessionalConfiguration extends Configuration {
}
