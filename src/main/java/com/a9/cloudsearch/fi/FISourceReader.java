/*
 * Walks the uploaded FileItems in the order the config holds them, wrapping each one in an
 * FISourceDocument only when it is asked for. Every document comes from the same reader id, "fi".
 */
package com.a9.cloudsearch.fi;

import com.a9.cloudsearch.csimport.SourceDocument;
import com.a9.cloudsearch.csimport.SourceReader;

import java.util.Arrays;
import java.util.Iterator;

import org.apache.commons.fileupload.FileItem;

/**
 * Yields one FISourceDocument for each uploaded file.
 */
public class FISourceReader implements SourceReader {

    private static final String FI = "fi";

    private Iterator<Object> items;

    public FISourceReader(FISourceConfig sourceConfig) {
        // The locations are typed as Object, so a config holding anything other than FileItems
        // fails with ClassCastException only when next reaches that item.
        items = Arrays.asList(sourceConfig.getLocations()).iterator();
    }

    public boolean hasNext() {
        return items.hasNext();
    }

    public SourceDocument next() {
        // Once the items run out, this throws NoSuchElementException, as the list iterator does;
        // unlike the filesystem reader, there is no look-ahead.
        return new FISourceDocument((FileItem) items.next());
    }

    public String getId() {
        return FI;
    }
}
