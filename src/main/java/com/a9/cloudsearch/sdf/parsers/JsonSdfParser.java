/*
 * Streams a JSON SDF batch token by token with Jackson. It builds one SdfDocument per object in
 * the top-level array and passes it to deliver before reading the next object, so a failure part
 * way through leaves the earlier documents already handed on. parseBatch reads the document keys
 * itself and hands the fields object to parseFields, which unwraps arrays and leaves each single
 * value to addValue. The type and version texts go through the docType and version helpers of
 * SdfParser. A token out of place ends the batch with a CSSdfParseException.
 */
package com.a9.cloudsearch.sdf.parsers;

import com.a9.cloudsearch.exception.CSSdfParseException;
import com.a9.cloudsearch.sdf.SdfDocument;
import com.a9.cloudsearch.service.util.ApiVersion;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parses a JSON batch: an array of {"type", "id", "version", "lang", "fields"} objects.
 */
class JsonSdfParser extends SdfParser {

    private static final JsonFactory JSON = new JsonFactory();

    JsonSdfParser(InputStream in, ApiVersion apiVersion) {
        super(in, apiVersion);
    }

    @Override
    protected void parseBatch() throws CSSdfParseException, IOException {
        JsonParser p = JSON.createParser(in);
        // The batch must open with '['. Empty input also fails here, because nextToken returns
        // null at the end of input.
        expect(p.nextToken(), JsonToken.START_ARRAY);
        JsonToken token;
        // Loops while each element starts an object. The first other token, normally ']', ends the
        // loop and is checked after it, so a scalar element or truncated input (null) fails there.
        while ((token = p.nextToken()) == JsonToken.START_OBJECT) {
            SdfDocument doc = new SdfDocument(apiVersion);
            // Keys may come in any order, because the document is only checked once its object
            // closes.
            while (p.nextToken() == JsonToken.FIELD_NAME) {
                String key = p.getCurrentName();
                JsonToken value = p.nextToken();
                // fields is tested before the scalar check because its value is an object; every
                // other key must hold a scalar.
                if (key.equals("fields")) {
                    parseFields(p, value, doc);
                } else if (!value.isScalarValue()) {
                    throw new CSSdfParseException("Invalid value of " + key);
                } else if (key.equals("type")) {
                    doc.setDocType(docType(p.getText()));
                } else if (key.equals("id")) {
                    doc.setDocId(p.getText());
                } else if (key.equals("version")) {
                    // "version":3 arrives as a number token whose text "3" is parsed back to 3;
                    // the JSON string "3" gives the same.
                    doc.setVersion(version(p.getText()));
                } else if (key.equals("lang")) {
                    doc.setLanguage(p.getText());
                } else {
                    throw new CSSdfParseException("Unknown key: " + key);
                }
            }
            deliver(doc);
        }
        expect(token, JsonToken.END_ARRAY);
    }

    /**
     * token is the value already read after the fields key, and anything but an object fails. A
     * field holds one scalar or an array of scalars, and an array adds one value per element in
     * order, so {"tag":["a","b"]} adds tag twice.
     */
    private void parseFields(JsonParser p, JsonToken token, SdfDocument doc)
            throws CSSdfParseException, IOException {
        expect(token, JsonToken.START_OBJECT);
        while (p.nextToken() == JsonToken.FIELD_NAME) {
            String name = p.getCurrentName();
            JsonToken value = p.nextToken();
            if (value == JsonToken.START_ARRAY) {
                // An empty array adds nothing. At end of input nextToken returns null, which is
                // not END_ARRAY, so addValue rejects it instead of the loop running on.
                while ((value = p.nextToken()) != JsonToken.END_ARRAY) {
                    addValue(p, value, name, doc);
                }
            } else {
                addValue(p, value, name, doc);
            }
        }
    }

    private void addValue(JsonParser p, JsonToken value, String name, SdfDocument doc)
            throws CSSdfParseException, IOException {
        // Also catches a nested array or object inside a field's array.
        if (value == null || !value.isScalarValue()) {
            throw new CSSdfParseException("Invalid value of field " + name);
        }
        // JSON null is stored as null rather than as the text "null"; numbers and booleans are
        // stored as their text.
        doc.addField(name, value == JsonToken.VALUE_NULL ? null : p.getText());
    }

    private static void expect(JsonToken token, JsonToken expected) throws CSSdfParseException {
        if (token != expected) {
            throw new CSSdfParseException("Expected " + expected + " but found " + token);
        }
    }
}
