package com.a9.cloudsearch.csimport;

/**
 * Runs on each source document before records are generated.
 */
public interface SourcePreprocessor {

    /**
     * Returns the document to go on with, or null to drop it.
     */
    public SourceDocument process(SourceDocument doc);
}
