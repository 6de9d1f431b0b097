package com.a9.cloudsearch.csimport;

/**
 * The source reader found nothing to read.
 */
public class CSSourceNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public CSSourceNotFoundException(String message) {
        super(message);
    }
}
