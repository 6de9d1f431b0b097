package com.a9.cloudsearch.fs;

import com.a9.cloudsearch.csimport.SourceDocument;
import com.a9.cloudsearch.csimport.SourceReader;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Yields one FSSourceDocument for each file listed at each location.
 */
public class FSSourceReader implements SourceReader {

    private static final String FS = "fs";

    private FSSourceConfig config;
    private Iterator<Object> locations;
    private FSListFiles files;

    public FSSourceReader(FSSourceConfig sourceConfig) {
        this.config = sourceConfig;
        locations = Arrays.asList(sourceConfig.getLocations()).iterator();
    }

    /**
     * Moves on to the next location until one has a file left.
     */
    public boolean hasNext() {
        while ((files == null || !files.hasNext()) && locations.hasNext()) {
            files = new FSListFiles(locations.next().toString());
        }
        return files != null && files.hasNext();
    }

    public SourceDocument next() {
        hasNext();
        return new FSSourceDocument(files.next(), config);
    }

    public String getId() {
        return FS;
    }
}
