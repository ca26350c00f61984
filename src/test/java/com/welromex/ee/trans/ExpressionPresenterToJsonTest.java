/*
 * Tests ExpressionPresenterToJson, which turns presenter events into JSON. Each element becomes a
 * map with its name under "N" and one entry per attribute. Children are collected in a "C" array,
 * and character data is dropped. A processing instruction that follows the root adds an entry to
 * the outermost map. The JSON writer escapes the quote inside an attribute value.
 */
package com.welromex.ee.trans;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringWriter;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.serialize.JSONWriter;

import org.junit.jupiter.api.Test;

class ExpressionPresenterToJsonTest {

    @Test
    void elementsBecomeNestedMapsAndATrailingInstructionClosesTheOutermost() throws Exception {
        StringWriter out = new StringWriter();
        ExpressionPresenterToJson p = new ExpressionPresenterToJson(new JSONWriter(out),
                new PipelineConfiguration(new Configuration()));
        p.startElement(name("let"), null, null, 0);
        p.attribute(name("var"), null, "x", null, 0);
        p.startContent();
        p.startElement(name("int"), null, null, 0);
        p.attribute(name("val"), null, "1", null, 0);
        p.endElement();
        // Text between children has no place in the maps and does not appear in the output.
        p.characters("dropped", null, 0);
        p.startElement(name("str"), null, null, 0);
        p.attribute(name("val"), null, "a\"b", null, 0);
        p.endElement();
        p.endElement();
        // After the root has ended, this becomes a "sum" entry in the outermost map. Close then
        // finishes the map.
        p.processingInstruction("sum", "abc", null, 0);
        p.close();
        assertEquals("{\"N\":\"let\",\"var\":\"x\",\"C\":[{\"N\":\"int\",\"val\":\"1\"},{\"N\":\"str\",\"val\":\"a\\\"b\"}],"
                + "\"sum\":\"abc\"}", out.toString());
    }

    private static FingerprintedQName name(String local) {
        return new FingerprintedQName("", "", local);
    }
}
