package com.a9.cloudsearch.csimport;

import com.a9.cloudsearch.service.util.ApiVersion;

import java.util.Map;

/**
 * Representation of a Record that can be processed by the SDF Generator
 */

public interface IndexableRecord {
    
    /**
     * Each field maps to an array, so one field name can carry several values.
     */
    public ApiVersion getApiVersion();
    public SourceDocumentMetadata getSourceMetadata();
    public Map<String, String[]> getIndexableFields();
    public SdfHeader getSdfheader();
}
