/*
 * Feeds SDF batches, given as strings, to the reader that SdfParserFactory picks for API version
 * V2011 and collects each parsed document in docs. The tests check that JSON and XML batches give
 * the same per-field value lists. They also check that a bad document ends parsing with an error
 * once the documents before it have been delivered, and that input which is no batch is rejected
 * before any document is delivered.
 */
package com.a9.cloudsearch.sdf.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.a9.cloudsearch.exception.CSSdfParseException;
import com.a9.cloudsearch.sdf.SdfConstants;
import com.a9.cloudsearch.sdf.SdfDocument;
import com.a9.cloudsearch.service.util.ApiVersion;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SdfParserTest {

    /**
     * docs builds up across parse calls in a test; jsonAndXmlBatchesAreRead counts three documents
     * from two batches.
     */
    private final List<SdfDocument> docs = new ArrayList<>();

    private void parse(String batch) throws Exception {
        SdfParserFactory.createSdfReader(new ByteArrayInputStream(batch.getBytes(StandardCharsets.UTF_8)),
                ApiVersion.V2011).withDocumentHandler(docs::add).parse();
    }

    /**
     * delivered is the number of documents the handler must have received before parsing failed;
     * both CSSdfParseException and IOException count as a rejection.
     */
    private void assertRejected(String batch, int delivered) throws Exception {
        docs.clear();
        try {
            parse(batch);
            fail(batch);
        } catch (CSSdfParseException | java.io.IOException e) {
            assertEquals(batch, delivered, docs.size());
        }
    }

    @Test
    public void jsonAndXmlBatchesAreRead() throws Exception {
        // Leading whitespace and newlines before the JSON array are allowed.
        parse(" \n[{\"type\":\"add\",\"id\":\"d1\",\"version\":1,\"lang\":\"en\",\"fields\":{\"title\":\"T\",\"tag\":[\"a\",\"b\"],\"n\":5}},"
                + "{\"type\":\"delete\",\"id\":\"d0\",\"version\":2}]");
        parse("<batch><add id=\"d2\" version=\"3\"><field name=\"tag\">a</field><field name=\"tag\">b</field></add></batch>");

        assertEquals(3, docs.size());
        assertEquals(Arrays.asList("a", "b"), docs.get(0).getFields().get("tag"));
        // A number field value comes back as its string form.
        assertEquals(Arrays.asList("5"), docs.get(0).getFields().get("n"));
        assertEquals("en", docs.get(0).getLanguage());
        assertEquals(SdfConstants.DocType.delete, docs.get(1).getDocType());
        assertEquals(2, docs.get(1).getVersion());
        assertEquals(Arrays.asList("a", "b"), docs.get(2).getFields().get("tag"));
        assertEquals(3, docs.get(2).getVersion());
    }

    @Test
    public void badDocumentsStopTheBatchAfterTheGoodPart() throws Exception {
        String good = "{\"type\":\"add\",\"id\":\"ok\",\"fields\":{\"f\":\"v\"}}";
        // The rejected second documents are, in turn: an add without id, type update, an add
        // without fields, a field whose value is an object, and an unclosed array.
        assertRejected("[" + good + ",{\"type\":\"add\",\"fields\":{\"f\":\"v\"}}]", 1);
        assertRejected("[" + good + ",{\"type\":\"update\",\"id\":\"x\",\"fields\":{\"f\":\"v\"}}]", 1);
        assertRejected("[" + good + ",{\"type\":\"add\",\"id\":\"x\"}]", 1);
        assertRejected("[" + good + ",{\"type\":\"add\",\"id\":\"x\",\"fields\":{\"f\":{\"g\":1}}}]", 1);
        assertRejected("[" + good + ",", 1);
        // In XML, an add without any field element is rejected, as is a batch cut off inside a
        // field.
        assertRejected("<batch><add id=\"a\"><field name=\"f\">v</field></add><add id=\"b\"></add></batch>", 1);
        assertRejected("<batch><add id=\"a\"><field name=\"f\">v</field></add><add id=\"b\"><field name=\"f\">v", 1);
    }

    @Test
    public void otherInputIsNoBatch() throws Exception {
        assertRejected("Just some text", 0);
        assertRejected("{\"type\":\"add\"}", 0);
        assertRejected("<html><body>page</body></html>", 0);
        // Empty input is rejected like the other non-batch input.
        assertRejected("", 0);
    }
}
