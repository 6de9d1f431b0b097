package com.a9.cloudsearch.csimport;

/**
 * Writing to a sink's connection failed. Not an IOException, so callers can tell the two apart.
 */
public class CSImportConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public CSImportConnectionException(String message) {
        super(message);
    }

    public CSImportConnectionException(Throwable cause) {
        super(cause);
    }
}
