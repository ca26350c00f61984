/* Stand-in for the host engine's ITemplateCall: an instruction that calls templates with parameters. */
package net.sf.saxon.expr.instruct;

public interface ITemplateCall {

    WithParam[] getActualParams();

    WithParam[] getTunnelParams();
}
