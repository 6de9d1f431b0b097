/*
 * Base for the format-specific batch readers. A subclass implements parseBatch to read from in and
 * calls deliver for each finished document, and the docType and version helpers turn key or
 * attribute text into typed values. Callers set the handler with withDocumentHandler before
 * calling parse, which runs parseBatch and closes the stream whether it ends normally or by an
 * exception. Without a handler, documents are still checked and then dropped.
 */
package com.a9.cloudsearch.sdf.parsers;

import com.a9.cloudsearch.exception.CSSdfParseException;
import com.a9.cloudsearch.sdf.SdfConstants;
import com.a9.cloudsearch.sdf.SdfDocument;
import com.a9.cloudsearch.sdf.handlers.SdfDocumentHandler;
import com.a9.cloudsearch.service.util.ApiVersion;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an SDF batch and hands each document to the handler as soon as it is complete, so a batch
 * that breaks midway has delivered its good part.
 */
public abstract class SdfParser {

    protected final InputStream in;
    protected final ApiVersion apiVersion;
    /**
     * Null until withDocumentHandler sets it; deliver reads it at each document.
     */
    private SdfDocumentHandler handler;

    protected SdfParser(InputStream in, ApiVersion apiVersion) {
        this.in = in;
        this.apiVersion = apiVersion;
    }

    /**
     * Returns this so creation and handler setup chain in one expression; it must come before
     * parse to receive any document.
     */
    public SdfParser withDocumentHandler(SdfDocumentHandler handler) {
        this.handler = handler;
        return this;
    }

    /**
     * Reads the whole batch and closes the input.
     */
    public void parse() throws CSSdfParseException, IOException {
        try {
            parseBatch();
        } finally {
            in.close();
        }
    }

    protected abstract void parseBatch() throws CSSdfParseException, IOException;

    /**
     * Matches the constant name exactly and case-sensitively, so "add" resolves but "Add" fails. A
     * null type matches nothing and fails too.
     */
    protected static SdfConstants.DocType docType(String type) throws CSSdfParseException {
        for (SdfConstants.DocType t : SdfConstants.DocType.values()) {
            if (t.name().equals(type)) {
                return t;
            }
        }
        throw new CSSdfParseException("Invalid document type: " + type);
    }

    /**
     * "7" gives 7. "3.0", empty text, null, or a number beyond the int range throws
     * NumberFormatException, which is reported as an invalid version.
     */
    protected static int version(String version) throws CSSdfParseException {
        try {
            return Integer.parseInt(version);
        } catch (NumberFormatException e) {
            throw new CSSdfParseException("Invalid version: " + version);
        }
    }

    /**
     * Checks a complete document and hands it on.
     */
    protected void deliver(SdfDocument doc) throws CSSdfParseException {
        // The id is checked first because the later messages quote it. Only an add needs at least
        // one field, so a delete with no fields passes.
        if (doc.getDocId() == null || doc.getDocId().isEmpty()) {
            throw new CSSdfParseException("Document without id");
        }
        if (doc.getDocType() == null) {
            throw new CSSdfParseException("Document " + doc.getDocId() + " without type");
        }
        if (doc.getDocType() == SdfConstants.DocType.add && doc.getFields().isEmpty()) {
            throw new CSSdfParseException("Add of " + doc.getDocId() + " without fields");
        }
        if (handler != null) {
            handler.add(doc);
        }
    }
}
