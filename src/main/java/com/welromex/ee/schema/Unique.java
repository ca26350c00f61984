package com.welromex.ee.schema;

/**
 * This class represents a unique identity constraint
 */

public class Unique extends IdentityConstraint {

}
