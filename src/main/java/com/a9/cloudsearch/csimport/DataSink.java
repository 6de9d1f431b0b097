/*
 * Receives SDF documents either one at a time, returning a long for each write, or by draining an
 * iterator, and is released with close.
 */
package com.a9.cloudsearch.csimport;

import com.a9.cloudsearch.sdf.SdfDocument;

import java.io.IOException;
import java.util.Iterator;

public interface DataSink {

    public long write(SdfDocument sdf) throws IOException, CSImportConnectionException;
    
    public void write(Iterator<SdfDocument> it) throws IOException, CSImportConnectionException;
    
    public void close() throws IOException;
    
}
