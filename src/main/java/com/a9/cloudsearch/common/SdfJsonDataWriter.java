/*
 * Streams SDF documents as one JSON array. The constructor opens the array and flushes it, so the
 * stream is started before any document. Each write appends one object and flushes it, and close
 * ends the array. A field with exactly one value is written as a plain string, and any other count
 * as an array of strings.
 */
package com.a9.cloudsearch.common;

import com.a9.cloudsearch.csimport.CSImportConnectionException;
import com.a9.cloudsearch.sdf.SdfConstants;
import com.a9.cloudsearch.sdf.SdfDocument;
import com.a9.cloudsearch.service.util.ApiVersion;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Writes a JSON batch. Version and lang are written for the 2011 API only.
 */
public class SdfJsonDataWriter extends SdfDataWriter {

    private static final JsonFactory JSON = new JsonFactory();

    private JsonGenerator gen;

    public SdfJsonDataWriter(OutputStream stream) throws CSImportConnectionException {
        super(stream);
        try {
            gen = JSON.createGenerator(out);
            gen.writeStartArray();
            gen.flush();
        } catch (IOException e) {
            throw new CSImportConnectionException(e);
        }
    }

    @Override
    public void write(SdfDocument doc) throws IOException {
        // The API version is taken from each document, not from the batch, so whether version and
        // lang appear is decided one document at a time.
        boolean v2011 = doc.getApiVersion() == ApiVersion.V2011;
        gen.writeStartObject();
        gen.writeStringField("type", doc.getDocType().toString());
        gen.writeStringField("id", doc.getDocId());
        if (v2011) {
            gen.writeNumberField("version", doc.getVersion());
        }
        if (doc.getDocType() == SdfConstants.DocType.add) {
            if (v2011) {
                gen.writeStringField("lang", doc.getLanguage());
            }
            gen.writeObjectFieldStart("fields");
            for (Map.Entry<String, List<String>> field : doc.getFields().entrySet()) {
                // Example: a title with the values [a] is written as "title": "a", while [a, b]
                // gives "title": ["a", "b"] and an empty list gives "title": [].
                if (field.getValue().size() == 1) {
                    gen.writeStringField(field.getKey(), field.getValue().get(0));
                } else {
                    gen.writeArrayFieldStart(field.getKey());
                    for (String value : field.getValue()) {
                        gen.writeString(value);
                    }
                    gen.writeEndArray();
                }
            }
            gen.writeEndObject();
        }
        gen.writeEndObject();
        gen.flush();
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // The flag is set before the array is ended, so a second call after a failed close returns
        // at once instead of writing again.
        closed = true;
        gen.writeEndArray();
        // With Jackson's default auto-close, closing the generator also closes the counting stream
        // under it, so no separate close of the stream is needed here.
        gen.close();
    }
}
