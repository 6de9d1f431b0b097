package com.a9.cloudsearch.sdf.handlers;

import com.a9.cloudsearch.sdf.SdfDocument;

/**
 * Receives each document of a batch as soon as the parser has read it whole.
 */
public interface SdfDocumentHandler {

    public void add(SdfDocument doc);
}
