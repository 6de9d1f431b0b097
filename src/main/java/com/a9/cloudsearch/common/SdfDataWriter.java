package com.a9.cloudsearch.common;

import com.a9.cloudsearch.csimport.CSImportConnectionException;
import com.a9.cloudsearch.sdf.SdfDocument;

import java.io.OutputStream;

import org.apache.commons.io.output.CountingOutputStream;

/**
 * Writes one SDF batch to a stream. A failure of the stream, which may be a connection, is a
 * CSImportConnectionException.
 */
public abstract class SdfDataWriter {

    protected final CountingOutputStream out;

    protected SdfDataWriter(OutputStream out) {
        this.out = new CountingOutputStream(out);
    }

    public abstract void write(SdfDocument doc) throws CSImportConnectionException;

    /**
     * Ends the batch and closes the stream.
     */
    public abstract void close() throws CSImportConnectionException;

    /**
     * Bytes written to the stream so far.
     */
    public long getSize() {
        return out.getByteCount();
    }
}
