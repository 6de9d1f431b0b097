package com.a9.cloudsearch.csimport;

import java.io.IOException;
import java.io.InputStream;

/**
 * The body of a source document.
 */
public interface SourceDocumentContent {

    /**
     * Opens a new stream, which the caller closes.
     */
    public InputStream getContent() throws IOException;
}
