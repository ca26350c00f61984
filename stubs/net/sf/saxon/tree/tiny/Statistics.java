/* Stand-in for the host engine's tree Statistics, with only the members this project calls. */
package net.sf.saxon.tree.tiny;

public class Statistics {

    public static final Statistics RESULT_TREE_STATISTICS = new Statistics();
    public static final Statistics ASSERTION_TREE_STATISTICS = new Statistics();
}
