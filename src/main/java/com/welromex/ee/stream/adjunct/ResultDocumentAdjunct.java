/*
 * Streams an xsl:result-document whose content consumes the input, opening the destination
 * serializer before the content arrives and finishing it afterwards. getFeedMaker picks
 * ResultDocumentFeed only for consuming content and defers to the parent constructor rules
 * otherwise. In ResultDocumentFeed, processLeft resolves the output, builds and opens the receiver
 * chain and installs it with setReceiver. processRight ends and closes that receiver and the URI
 * resolver, so it must run after processLeft on the same instance, sharing the resolver and result
 * fields.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.ComplexNodeEventFeed;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ResultDocument;
import net.sf.saxon.lib.OutputURIResolver;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.trans.XPathException;

/**
 * A streaming adjunct for an xsl:result-document instruction with streamable content
 *
 */
public class ResultDocumentAdjunct extends ParentConstructorAdjunct {

     @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        ResultDocument inst = (ResultDocument) getExpression();
        Expression content = inst.getContentExpression();
        // Content that does not consume the stream uses the superclass feed maker.
        if (Streamability.getSweep(content) == Sweep.CONSUMING) {
            return new FeedMaker() {
                @Override
                public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                    return new ResultDocumentFeed(getExpression(), out, context);
                }
            };
        } else {
            return super.getFeedMaker(arg);
        }
    }

    public static class ResultDocumentFeed extends ComplexNodeEventFeed {

        /**
         * Set by processLeft and used by processRight; resolver is null when the instruction has
         * no href.
         */
        private OutputURIResolver resolver;
        private Result result;

        public ResultDocumentFeed(Expression exp, Feed result, XPathContext context) {
            super(exp, result, context);
        }

        @Override
        protected void processLeft(XPathContext context) throws XPathException {
            ResultDocument instr = (ResultDocument) getExpression();
            // A non-zero temporary output state is a name code for another instruction still being
            // evaluated. The XTDE1480 error names that instruction from the name pool and carries
            // this instruction's location.
            if (context.getTemporaryOutputState() != 0) {
                XPathException err = new XPathException("Cannot execute xsl:result-document while evaluating xsl:" +
                        context.getNamePool().getLocalName(context.getTemporaryOutputState()));
                err.setErrorCode("XTDE1480");
                err.setLocator(instr.getLocation());
                throw err;
            }

            Controller controller = context.getController();
            assert controller != null;
            // The minor context c2 receives the new receiver, leaving the receiver of the caller's
            // context as it was.
            XPathContext c2 = context.newMinorContext();

            Expression href = instr.getHref();
            // A fresh resolver instance per execution, kept so that processRight can close the
            // result through it.
            resolver = href == null ? null : controller.getOutputURIResolver().newInstance();
            result =
                    ResultDocument.getResult(
                            href,
                            instr.getStaticBaseURIString(),
                            context,
                            resolver,
                            instr.isResolveAgainstStaticBase());

            // Wrap the serialization receiver with a ComplexContentOutputter
            SerializerFactory sf = c2.getConfiguration().getSerializerFactory();
            // Output properties are computed with the dynamic context and passed to the serializer
            // factory along with a pipeline configured for XSLT.
            Properties computedLocalProps = instr.gatherOutputProperties(context);
            PipelineConfiguration pipe = controller.makePipelineConfiguration();
            pipe.setHostLanguage(Configuration.XSLT);
            SequenceReceiver out = sf.getReceiver(result, pipe, computedLocalProps);
            // Wrapping in a ComplexContentOutputter applies the instruction's validation options
            // to the output.
            out = ComplexContentOutputter.makeComplexContentReceiver(out, instr.getValidationOptions());
            c2.setReceiver(out);
            // Opening the receiver and starting the document here lets content events stream
            // straight into the serializer as they arrive.
            out.open();
            out.startDocument(0);
            setReceiver(out);
        }

        @Override
        protected void processRight(XPathContext context) throws XPathException {
            // This is the receiver installed by processLeft.
            SequenceReceiver out = getReceiver();
            try {
                // An error at end of document gets the dynamic context attached before being
                // rethrown. The receiver and the resolver are closed in either case.
                out.endDocument();
            } catch (XPathException err) {
                err.setXPathContext(context);
                throw err;
            } finally {
                out.close();
                // The resolver is closed even when endDocument fails, and a TransformerException
                // from it is rethrown as an XPathException.
                if (resolver != null) {
                    try {
                        resolver.close(result);
                    } catch (TransformerException e) {
                        throw XPathException.makeXPathException(e);
                    }
                }
            }
        }
    }

}
