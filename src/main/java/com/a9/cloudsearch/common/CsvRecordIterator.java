/*
 * Walks a CSV parser row by row, turning each row into a record whose field names come from the
 * header row. The next row is always read ahead into fields, so hasNext is a null check and next
 * returns the held row and then reads the following one. The constructor reads the first data row
 * and rejects files with no data rows. Doc ids are the source id, "_" and a running row number
 * unless a docid prefix is configured. Values can be split into multiple values, and empty values
 * are handled according to the API version.
 */
package com.a9.cloudsearch.common;

import com.a9.cloudsearch.csimport.CSImportDataSourceConfig;
import com.a9.cloudsearch.csimport.CSImportParseException;
import com.a9.cloudsearch.csimport.IndexableRecord;
import com.a9.cloudsearch.csimport.SdfHeader;
import com.a9.cloudsearch.csimport.SourceDocument;
import com.a9.cloudsearch.service.util.ApiVersion;
import com.a9.cloudsearch.utils.CSImportConstants;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tika.metadata.Metadata;

/*
 * Note for CSV files ignore any attribute set outside the CSV fields.
 * This can happen if some of the records in the CSV the number of terms
 * in the record is not consistent.
 */
public class CsvRecordIterator implements Iterator<IndexableRecord> {

	private final static Logger log = Logger
			.getLogger(CsvRecordIterator.class);

	public final static String CSV_DOCID_DELIMITER = "_";

	/**
	 * Starts at 1 and increments once per returned record, so it counts data rows and excludes the
	 * header.
	 */
	private long lineNumber;
	private String[] fields;
	private SourceDocument doc;
	private CSVParser parser;
	private Metadata metaData;
	private String[] headers;
	private ApiVersion apiVersion;
	private Set<String> mvFields;
	private boolean hasDocidPrefix;

	public CsvRecordIterator(SourceDocument doc,
			CSImportDataSourceConfig sourceConfig, Metadata meta,
			final CSVParser parser, String[] headers) throws IOException,
			CSImportParseException {
		this.doc = doc;
		this.lineNumber = 1;
		this.parser = parser;
		this.metaData = meta;
		this.headers = trimFields(headers);
		this.apiVersion = sourceConfig.getApiVersion();
		this.mvFields = sourceConfig.getMultiValuedFields();
		// With a non-empty prefix, doc ids are the bare row number.
		this.hasDocidPrefix = (!sourceConfig.getDocIdPrefix().isEmpty());
		String sourceName = null;
		if ((doc != null) && (doc.getSourceMetadata() != null))
			sourceName = doc.getSourceMetadata().getName();
		if (this.headers != null) {
			for (String field : this.headers) {
				// trimFields has already dropped one trailing blank header, so "a,b," passes as
				// [a, b], but "a,,b" is rejected.
				if (field.trim().equals("")) {
					throw new CSImportParseException(
							"Empty field name in the header is not allowed.",
							sourceName);
				}
			}
		}
		if (this.headers != null) {
			fields = trimFields(parser.getLine());
		}
		// Also fails when the headers were null, because fields is then never read.
		if (!hasNext())
			throw new CSImportParseException(
					"Detected a CSV file with only column header", sourceName);
	}

	public boolean hasNext() {
		return fields != null;
	}

	@Override
	public IndexableRecord next() {
		if (fields != null) {
			// A short row is still used; under V2011 the missing headers are filled with empty
			// values further down.
			if (fields.length < headers.length) {
				log.warn("Missing values! Line " + lineNumber + " has "
						+ fields.length + " fields. Expected " + headers.length
						+ " filling with empty values.");
			}
			if (fields.length > headers.length) {
				log.warn("Extra values! Line " + lineNumber + " has "
						+ fields.length + " fields. Expected " + headers.length
						+ " ignoring extra values.");
			}

			// For source id "doc7" the rows get "doc7_1", "doc7_2" and so on; with a prefix
			// configured they get "1", "2".
			String docid = (hasDocidPrefix ? "" : doc.getSourceMetadata()
					.getId() + CSV_DOCID_DELIMITER)
					+ (lineNumber++);
			SdfHeader sdfHeader = new SdfHeader(docid,
					metaData.get("Content-Language"), CSImportConstants.DEFAULT_SDF_VERSION);
			DefaultIndexRecord record = new DefaultIndexRecord(
					doc.getSourceMetadata(), sdfHeader, this.apiVersion);

			int i = 0;
			try {
				// Three modes: a null set keeps every value whole; an empty set splits every
				// field; a non-empty set splits only headers whose lowercased name it contains, so
				// its entries must be lowercase to match.
				if (mvFields == null) {
					for (; i < fields.length && i < headers.length; i++) {
						if (!shouldSkip(fields[i])) {
							record.add(headers[i], fields[i]);
						}
					}
				} else if (mvFields.size() == 0) {
					for (; i < fields.length && i < headers.length; i++) {
						if (!shouldSkip(fields[i])) {
							record.add(headers[i],
									splitToMultiValues(headers[i], fields[i]));
						}
					}
				} else {
					for (; i < fields.length && i < headers.length; i++) {
						if (!shouldSkip(fields[i])) {
							if (mvFields.contains(headers[i].toLowerCase())) {
								record.add(headers[i],
										splitToMultiValues(headers[i],
												fields[i]));
							} else {
								record.add(headers[i], fields[i]);
							}
						}
					}
				}
				/*
				 * For 2011, headers without a value on this line get an
				 * empty value. Not done for 2013.
				 */
				if (apiVersion.equals(ApiVersion.V2011)) {
					// i stopped at the shorter of the row and header lengths, so e.g. 3 values
					// under 5 headers adds "" for headers 4 and 5.
					for (int j = i; j < headers.length; j++) {
						record.add(headers[j], "");
					}
				}
				// Reads ahead; null at end of input makes hasNext false.
				fields = trimFields(parser.getLine());
				return record;
			} catch (IOException e) {
				CSImportParseException throwMe = new CSImportParseException(e);
				if ((doc != null) && (doc.getSourceMetadata() != null))
					throwMe.setSourceName(doc.getSourceMetadata().getName());
				// Iterator.next cannot throw checked exceptions, so the parse exception is carried
				// inside a RuntimeException.
				throw new RuntimeException(throwMe);
			}
		}
		// An exhausted iterator returns null rather than throwing.
		return null;
	}

	@Override
	public void remove() {

	}

	// Split value and update index record
	private String[] splitToMultiValues(String fieldName, String values)
			throws IOException {
		// A null or empty value becomes a single empty string. docid, and version under V2011, are
		// never split. Other values are parsed as one CSV line with the parser's default strategy,
		// e.g. "red,green" gives [red, green].
		if (StringUtils.isEmpty(values)) {
			return new String[] { "" };
		}
		if (fieldName.equalsIgnoreCase("docid")
				|| (apiVersion.equals(ApiVersion.V2011) && fieldName
						.equalsIgnoreCase("version"))) {
			return new String[] { values };
		} else {
			return new CSVParser(new StringReader(values)).getLine();
		}
	}

	private String[] trimFields(String[] strings) throws IOException {
		// Drops only the last element and only if it is blank, e.g. [a, b, " "] becomes [a, b];
		// null is returned as is.
		if (strings != null
				&& strings[strings.length - 1].trim().equals("")) {
			return Arrays.copyOf(strings, strings.length - 1);
		} else {
			return strings;
		}
	}

	/*
	 * The logic for whether to add a particular field or not is changed for 2013, 
	 * in case value is null or empty, just dont add the field
	 */
	private boolean shouldSkip(String fieldValue) {
		// Under V2013 null or empty values are skipped, but whitespace such as " " is kept; other
		// versions never skip.
		if (apiVersion.equals(ApiVersion.V2013)) {
			if (fieldValue == null || fieldValue.isEmpty()) {
				return true;
			}
		}
		return false;
	}
}
