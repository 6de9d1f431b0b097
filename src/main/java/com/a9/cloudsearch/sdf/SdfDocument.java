package com.a9.cloudsearch.sdf;

import com.a9.cloudsearch.service.util.ApiVersion;
import com.a9.cloudsearch.utils.CSImportConstants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One add or delete of an SDF batch. A field name added more than once is a multi-valued field.
 */
public class SdfDocument {

    private ApiVersion apiVersion;
    private String docId;
    private SdfConstants.DocType docType;
    private String language;
    private int version;
    private Map<String, List<String>> fields = new LinkedHashMap<String, List<String>>();

    public SdfDocument(ApiVersion apiVersion) {
        this.apiVersion = apiVersion;
    }

    public ApiVersion getApiVersion() {
        return apiVersion;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public SdfConstants.DocType getDocType() {
        return docType;
    }

    public void setDocType(SdfConstants.DocType docType) {
        this.docType = docType;
    }

    /**
     * Under the 2011 API an add carries its language: a document without one has the default.
     */
    public String getLanguage() {
        if (language == null && apiVersion == ApiVersion.V2011) {
            return CSImportConstants.DEFAULT_SDF_LANGUAGE;
        }
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void addField(String name, String value) {
        List<String> values = fields.get(name);
        if (values == null) {
            values = new ArrayList<String>();
            fields.put(name, values);
        }
        values.add(value);
    }

    /**
     * Field names in the order first added, each with its values.
     */
    public Map<String, List<String>> getFields() {
        return fields;
    }
}
