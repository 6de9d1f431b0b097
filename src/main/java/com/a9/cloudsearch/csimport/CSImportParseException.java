package com.a9.cloudsearch.csimport;

/**
 * A source, or one record of it, could not be turned into documents. The message names the
 * source once one is set, since CSDataImporter joins the messages of all failures into one.
 */
public class CSImportParseException extends Exception {

    private static final long serialVersionUID = 1L;

    private String sourceName;

    public CSImportParseException(String message) {
        super(message);
    }

    public CSImportParseException(Throwable cause) {
        super(cause);
    }

    public CSImportParseException(String message, String sourceName) {
        super(message);
        this.sourceName = sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    @Override
    public String getMessage() {
        if (sourceName == null) {
            return super.getMessage();
        }
        return sourceName + ": " + super.getMessage();
    }
}
