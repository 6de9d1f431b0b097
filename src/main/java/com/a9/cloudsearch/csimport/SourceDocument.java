package com.a9.cloudsearch.csimport;

/**
 * Interface that represents the data source record  
 */

public interface SourceDocument {
    
    /**
     * Implementations may return null content when a record has no body.
     */
    public SourceDocumentMetadata getSourceMetadata();
    public SourceDocumentContent getSourceContent(); 
    public SourceDocumentAttributes getSourceAttributes();
}
