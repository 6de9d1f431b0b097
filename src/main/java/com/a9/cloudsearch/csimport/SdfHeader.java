/*
 * Holds the three header values exactly as given, with no checks, so a null docId or language
 * stays null. The docId and version can be replaced later through their setters, while the
 * language is fixed at construction.
 */
package com.a9.cloudsearch.csimport;

/**
 * The docid, language and version of the SDF document a record becomes.
 */
public class SdfHeader {

    private String docId;
    private String language;
    private int version;

    public SdfHeader(String docId, String language, int version) {
        this.docId = docId;
        this.language = language;
        this.version = version;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getLanguage() {
        return language;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
