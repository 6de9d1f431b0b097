/*
 * Mutable record holding a map from field name to value array, plus the source metadata, an SDF
 * header and an API version. add replaces any earlier values for the same key rather than
 * appending to them. Constructors without a header build one from the source id with language "en"
 * and the default SDF version, and constructors without an API version leave it at V2011.
 */
package com.a9.cloudsearch.common;

import com.a9.cloudsearch.csimport.IndexableRecord;
import com.a9.cloudsearch.csimport.SdfHeader;
import com.a9.cloudsearch.csimport.SourceDocumentMetadata;
import com.a9.cloudsearch.service.util.ApiVersion;
import com.a9.cloudsearch.utils.CSImportConstants;

import java.util.HashMap;
import java.util.Map;

public class DefaultIndexRecord implements IndexableRecord {
	
	private ApiVersion apiVersion = ApiVersion.V2011;
	/**
	 * Keyed by field name; with the HashMap, the last add for a key wins.
	 */
	private Map<String, String[]> fields = new HashMap<String, String[]>();
	private SourceDocumentMetadata sourceMeta;
	private SdfHeader sdfHeader;
	
	public DefaultIndexRecord(SourceDocumentMetadata meta, SdfHeader header, ApiVersion apiVersion)
	{
		this.sourceMeta = meta;
		this.sdfHeader = header;
		this.apiVersion = apiVersion;
	}
	
	public DefaultIndexRecord(SourceDocumentMetadata meta, SdfHeader header)
	{
		this.sourceMeta = meta;
		this.sdfHeader = header;
	}

	public DefaultIndexRecord(SourceDocumentMetadata sourceMeta, ApiVersion apiVersion) {
		this(sourceMeta, new SdfHeader(sourceMeta.getId(), "en", CSImportConstants.DEFAULT_SDF_VERSION), apiVersion);
	}

	public DefaultIndexRecord(SourceDocumentMetadata sourceMeta) {
		this(sourceMeta, new SdfHeader(sourceMeta.getId(), "en", CSImportConstants.DEFAULT_SDF_VERSION));
	}
	
	public final ApiVersion getApiVersion(){
		return this.apiVersion;
	}

	public Map<String, String[]> getIndexableFields() {
		// Returns the live map, so changes made by callers show up in the record.
		return fields;
	}

	public SdfHeader getSdfheader() {
		return sdfHeader;
	}

	public SourceDocumentMetadata getSourceMetadata() {
		return sourceMeta;
	}
	
	public void add(String key, String value){
		add(key, new String[]{value});
	}
	
	public void add(String key, String[] values){
		fields.put(key, values);
	}

	public void setFields(Map<String, String[]> fields) {
		// Later add calls write into the map passed here.
		this.fields = fields;
	}

	public void setSourceMeta(SourceDocumentMetadata sourceMeta) {
		this.sourceMeta = sourceMeta;
	}

	public void setSdfHeader(SdfHeader sdfHeader) {
		this.sdfHeader = sdfHeader;
	}
}
