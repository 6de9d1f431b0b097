package com.a9.cloudsearch.common;

import com.a9.cloudsearch.csimport.CSImportConnectionException;
import com.a9.cloudsearch.sdf.SdfDocument;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.output.CountingOutputStream;

/**
 * Writes one SDF batch to a stream. A batch that can't be started on its stream, or a failure of
 * the XML writer, is a CSImportConnectionException; the stream's own failures, such as an upload
 * refused when the stream closes, pass as IOException.
 */
public abstract class SdfDataWriter {

    protected final CountingOutputStream out;

    /**
     * Set by close: closing a writer that is already closed has no effect.
     */
    protected boolean closed;

    protected SdfDataWriter(OutputStream out) throws CSImportConnectionException {
        if (out == null) {
            throw new CSImportConnectionException("There is no stream to write the batch to.");
        }
        this.out = new CountingOutputStream(out);
    }

    public abstract void write(SdfDocument doc) throws IOException, CSImportConnectionException;

    /**
     * Ends the batch and closes the stream, once.
     */
    public abstract void close() throws IOException, CSImportConnectionException;

    /**
     * Bytes written to the stream so far.
     */
    public long getSize() {
        return out.getByteCount();
    }
}
