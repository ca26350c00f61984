/* Stand-in for the host engine's Invalidity, with only the members this project calls. */
package net.sf.saxon.lib;

import net.sf.saxon.om.AbsolutePath;

public interface Invalidity {

    String getMessage();

    String getSystemId();

    int getLineNumber();

    int getColumnNumber();

    AbsolutePath getPath();

    AbsolutePath getContextPath();

    int getSchemaPart();

    String getConstraintName();

    String getConstraintReference();
}
