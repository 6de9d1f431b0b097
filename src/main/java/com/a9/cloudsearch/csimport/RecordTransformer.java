package com.a9.cloudsearch.csimport;

/**
 * Interface for User Defined Transformers for the import tools.
 */
public interface RecordTransformer {
    
    /**
     * Returns the record to index in place of the input, or reports a parse failure.
     */
    public IndexableRecord transform(IndexableRecord record) throws CSImportParseException;
}
