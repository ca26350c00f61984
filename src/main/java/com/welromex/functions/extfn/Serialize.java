/*
 * Turns a node into a string under serialization parameters taken from the function's second
 * argument. call builds a Properties object from either a map's entries or an element's
 * attributes. It then hands these, with the node, to serialize, which drives a serializer receiver
 * from the configuration and collects its output in memory.
 */
package com.welromex.functions.extfn;

import java.io.StringWriter;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.StringValue;

/**
 * Implements serialize(): the node serialized as a string, under the serialization parameters given
 * by the second argument: the attributes of an element, such as an xsl:output element, or the
 * entries of a map (a boolean value stands for "yes" or "no").
 */
public class Serialize extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Properties props = new Properties();
        // Only the first item of the second argument is read. If it is neither a map nor a node,
        // such as an empty sequence, no properties are set and the serializer's defaults apply.
        Item options = arguments[1].head();
        if (options instanceof MapItem) {
            for (KeyValuePair pair : (MapItem) options) {
                Item v = pair.value.head();
                // Each key is used by its string value. A boolean becomes yes or no, and anything
                // else its string value, so indent: true() gives indent=yes. Only the first item
                // of each value is kept.
                props.setProperty(pair.key.getStringValue(), v instanceof BooleanValue
                        ? (((BooleanValue) v).getBooleanValue() ? "yes" : "no") : v.getStringValue());
            }
        } else if (options instanceof NodeInfo) {
            AxisIterator atts = ((NodeInfo) options).iterateAxis(AxisInfo.ATTRIBUTE);
            for (NodeInfo att; (att = atts.next()) != null; ) {
                // Attributes in a namespace are keyed as {uri}local, so one with URI u and local
                // name x becomes {u}x. Attributes in no namespace are keyed by local name alone.
                props.setProperty(att.getURI().isEmpty() ? att.getLocalPart() : "{" + att.getURI() + "}" + att.getLocalPart(),
                        att.getStringValue());
            }
        }
        return new StringValue(serialize((NodeInfo) arguments[0].head(), props, context.getConfiguration()));
    }

    /**
     * Serialize a node under the given output properties.
     */
    static String serialize(NodeInfo node, Properties props, Configuration config) throws XPathException {
        StringWriter out = new StringWriter();
        Receiver receiver = config.getSerializerFactory().getReceiver(new StreamResult(out),
                new PipelineConfiguration(config), props);
        // The receiver must be opened before the node is copied into it and closed after, so that
        // all output has reached the StringWriter before it is read.
        receiver.open();
        node.copy(receiver, CopyOptions.ALL_NAMESPACES, ExplicitLocation.UNKNOWN_LOCATION);
        receiver.close();
        return out.toString();
    }
}
