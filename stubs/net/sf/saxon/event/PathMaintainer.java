/* Stand-in for the host engine's PathMaintainer, with only the members this project calls. */
package net.sf.saxon.event;

import net.sf.saxon.om.AbsolutePath;

public interface PathMaintainer {

    /** The path to the element currently open in the pipeline. */
    AbsolutePath getAbsolutePath();
}
