/* Stand-in for the host engine's RuleChain: the rules of a mode for one kind of item, best first. */
package net.sf.saxon.trans.rules;

public class RuleChain {

    /** Data that a mode keeps with the chain to match its rules faster. */
    public Object optimizationData;

    private Rule head;

    public Rule head() {
        return head;
    }

    public void setHead(Rule head) {
        this.head = head;
    }

    public int getLength() {
        int n = 0;
        for (Rule r = head; r != null; r = r.getNext()) {
            n++;
        }
        return n;
    }
}
