/*
 * Holds the settings for one import run as mutable fields with getters and setters, and no checks
 * on any value. Defaults are API version V2011, metadata and content on, filtering off, an empty
 * document id prefix, and plain CSV split on commas with '#' comments and double-quote
 * encapsulation. Subclasses add source-specific settings and override getSourceType;
 * DynamoDBSourceConfig returns DDB.
 */
package com.a9.cloudsearch.csimport;

import com.a9.cloudsearch.service.util.ApiVersion;
import com.a9.cloudsearch.utils.CSImportConstants;

import java.util.Set;

public class CSImportDataSourceConfigImplBase implements CSImportDataSourceConfig {
    
    private ApiVersion apiVersion = ApiVersion.V2011;
    private boolean metadataEnabled = true;
    private boolean filteringEnabled = false;
    private boolean contentEnabled = true;
    /**
     * Left at the field default of 0 until setFilterTimestamp is called; it is read independently
     * of filteringEnabled.
     */
    private long filterTimestamp;
    /**
     * Boxed so that null can mean no version was set.
     */
    private Long version = null;
    private String docidPrefix = "";
    
    /**
     * These three characters are only returned through the CSV getters; nothing here checks that
     * they differ, so a delimiter equal to the encapsulator is stored as given.
     */
    private char field_Delimiter = ',';
    private char comment_Char = '#';
    private char encapsulator = '\"';
    private CSImportConstants.CSVTreatment csvTreatment = CSImportConstants.CSVTreatment.CSV;
    /**
     * Both start null and stay null until their setters run, so getMultiValuedFields and
     * getLocations return null on a fresh instance.
     */
    private Set<String> mvFields;
    private Object[] locations;
    
    public ApiVersion getApiVersion() {
        return apiVersion;
    }

    public boolean isMetadataEnabled() {
        return metadataEnabled;
    }

    public CSImportConstants.CSVTreatment getCSVTreatment() {
        return csvTreatment;
    }

    public Set<String> getMultiValuedFields() {
        return mvFields;
    }

    public String getDocIdPrefix() {
        return docidPrefix;
    }

    public long getFilterTimestamp() {
        return filterTimestamp;
    }

    /**
     * The base returns null; each concrete source is expected to override this with its own type.
     */
    public SourceType getSourceType() {
        return null;
    }

    public Long getVersion() {
        return version;
    }

    public boolean isContentEnabled() {
        return contentEnabled;
    }

    public boolean isFilteringNeeded() {
        return filteringEnabled;
    }

    public char getCSVFieldDelim() {
        return field_Delimiter;
    }

    public char getCSVCommentChar() {
        return comment_Char;
    }

    public char getCSVEncaps() {
        return encapsulator;
    }

    public Object[] getLocations() {
        return locations;
    }

    /**
     * Stores the caller's array reference, so later changes to that array show through
     * getLocations.
     */
    public void setLocations(Object[] locations) {
        this.locations = locations;
    }
    
    public void setContentEnabled(boolean contentEnabled) {
        this.contentEnabled = contentEnabled;
    }

    public void setCsvTreatment(CSImportConstants.CSVTreatment csvTreatment) {
        this.csvTreatment = csvTreatment;
    }

    /**
     * The set is kept by reference, not copied.
     */
    public void setMultiValuedFields(Set<String> mvFields) {
        this.mvFields = mvFields;
    }

    public void setCSVFieldDelimiter(char delimiter) {
        this.field_Delimiter = delimiter;
    }

    public void setCSVCommentChar(char commentChar) {
        this.comment_Char = commentChar;     
    }

    public void setCSVEncaps(char encapsulator) {
        this.encapsulator = encapsulator;
    }

    public void setDocidPrefix(String docidPrefix) {
        this.docidPrefix = docidPrefix;
    }

    public void setFilteringEnabled(boolean filteringEnabled) {
        this.filteringEnabled = filteringEnabled;
    }

    public void setFilterTimestamp(long filterTimestamp) {
        this.filterTimestamp = filterTimestamp;
    }

    public void setMetadataEnabled(boolean metadataEnabled) {
        this.metadataEnabled = metadataEnabled;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    /**
     * Declared final, so subclasses cannot change how the API version is stored.
     */
    final public void setApiVersion(ApiVersion apiVersion) {
        this.apiVersion = apiVersion;
    }

}
