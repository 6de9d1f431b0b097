package com.a9.cloudsearch.csimport;

import java.io.IOException;

/**
 * What is known of a source document besides its content.
 */
public interface SourceDocumentMetadata {

    public String getId();

    public String getName();

    /**
     * Milliseconds since the epoch.
     */
    public long getModifiedTime();

    public long size();

    public String getContentType() throws IOException;

    public String getLocation();
}
