/*
 * Turns a source document's attribute map into exactly one indexable record, with one field per
 * attribute, and never reads the document content. The record's header version is set to the
 * current Unix time in whole seconds, so each call stamps a fresh version.
 */
package com.a9.cloudsearch.common;

import com.a9.cloudsearch.csimport.CSImportDataSourceConfig;
import com.a9.cloudsearch.csimport.CSImportParseException;
import com.a9.cloudsearch.csimport.IndexableRecord;
import com.a9.cloudsearch.csimport.RecordGenerator;
import com.a9.cloudsearch.csimport.SourceDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * {@link RecordGenerator} based on the source attributes.
 * This record generator converts the source document attributes into fields
 * in an indexable record. Does not do any content parsing.
 */
public class AttributeBasedRecordGenerator implements RecordGenerator {
	

	CSImportDataSourceConfig sourceConfig = null;
	
	public AttributeBasedRecordGenerator(CSImportDataSourceConfig sourceConfig) {
		this.sourceConfig = sourceConfig;
	}

	public Iterator<IndexableRecord> generate(SourceDocument doc)
			throws CSImportParseException {
		List<IndexableRecord> records = new ArrayList<IndexableRecord>();
		DefaultIndexRecord record = new DefaultIndexRecord(doc.getSourceMetadata(), sourceConfig.getApiVersion());
		// Milliseconds divided by 1000 with integer division, e.g. 5,250 ms gives 5; intValue then
		// narrows it for the header.
		Long version = System.currentTimeMillis() / 1000;
		record.getSdfheader().setVersion(version.intValue());

		Map<String, List<String> >fields = doc.getSourceAttributes().getAttributes();
		Map<String, String[]> transformedFields = new HashMap<String, String[]>();
		for (Map.Entry<String, List<String>> field : fields.entrySet()){
			// Each attribute's value list is copied into an array sized to the list, so an
			// attribute with an empty list becomes a field with an empty array.
			transformedFields.put(field.getKey(), field.getValue().toArray(new String[field.getValue().size()]));
		}
		
		// Replaces the record's field map as a whole rather than merging into it.
		record.setFields(transformedFields);
		records.add(record);
		return records.iterator();
	}
}
