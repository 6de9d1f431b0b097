/*
 * Carries the joined failure message along with two counts. The counts are set after construction
 * by the code that throws, and are read by whoever catches the exception.
 */
package com.a9.cloudsearch.csimport;

/**
 * Some sources failed; the message holds one line per failure.
 */
public class CSProcessSourceException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Both counts stay zero unless their setters are called, so a catcher cannot tell an unset
     * count from a real zero.
     */
    private int sourceFilesCount;
    private int processFileFailuresCount;

    public CSProcessSourceException(String message) {
        super(message);
    }

    public int getSourceFilesCount() {
        return sourceFilesCount;
    }

    public void setSourceFilesCount(int sourceFilesCount) {
        this.sourceFilesCount = sourceFilesCount;
    }

    public int getProcessFileFailuresCount() {
        return processFileFailuresCount;
    }

    public void setProcessFileFailuresCount(int processFileFailuresCount) {
        this.processFileFailuresCount = processFileFailuresCount;
    }
}
