package com.a9.cloudsearch.csimport;

import java.util.Iterator;

/**
 * Turns a source document into the records to index.
 */
public interface RecordGenerator {

    public Iterator<IndexableRecord> generate(SourceDocument doc) throws CSImportParseException;
}
