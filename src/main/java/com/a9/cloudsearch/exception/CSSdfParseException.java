package com.a9.cloudsearch.exception;

/**
 * The input is not a well-formed SDF batch.
 */
public class CSSdfParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public CSSdfParseException(String message) {
        super(message);
    }

    public CSSdfParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
