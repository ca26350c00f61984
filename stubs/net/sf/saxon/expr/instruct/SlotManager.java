/* Stand-in for the host engine's SlotManager: the layout of a stack frame. */
package net.sf.saxon.expr.instruct;

/**
 * The count here is fixed at construction; Saxon's SlotManager allocates slots as variables are
 * declared.
 */
public class SlotManager {

    private final int numberOfVariables;

    public SlotManager(int numberOfVariables) {
        this.numberOfVariables = numberOfVariables;
    }

    public int getNumberOfVariables() {
        return numberOfVariables;
    }
}
