package com.a9.cloudsearch.csimport;

import java.util.Iterator;

/**
 * Yields the documents of one source.
 */
public interface SourceReader extends Iterator<SourceDocument> {

    public String getId();
}
