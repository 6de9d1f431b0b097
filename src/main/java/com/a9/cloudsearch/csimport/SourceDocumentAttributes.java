/*
 * Exposes a record's attributes as a map from attribute name to its list of string values.
 */
package com.a9.cloudsearch.csimport;

import java.util.List;
import java.util.Map;

/**
 * The Interface SourceDocumentAttributes.
 */
public interface SourceDocumentAttributes {
    
    public Map<String,List<String>> getAttributes();
}
