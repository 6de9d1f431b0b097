/*
 * Shared field names, size and count limits, SDF defaults and CSV parsing characters for the
 * import. The private constructor keeps the class a pure holder.
 */
package com.a9.cloudsearch.utils;

public class CSImportConstants {
	// Some common fields defined in CloudSearch
	public static final String DOCID = "docid";
	public static final String VERSION = "version";

	/**
	 * Batch and field caps are whole megabytes, while the document cap below is in bytes.
	 */
	public static final int MAX_BATCH_SIZE_MB = 5;
	public static final int MAX_FIELD_SIZE_MB = 3;

	public static final long DEFAULT_BATCH_NUM_DOCS = 5000000L;
	public static final int DEFAULT_MAX_SDF_SIZE_MB = -1;
	public static final String RECORD_CONTENT = "content";

	public static final long DEFAULT_MAX_FIELD_COUNT = 200L;
	public static final int DEFAULT_MAX_NUM_VALUES_FOR_A_FIELD = 100;
	public static final long DEFAULT_MAX_FIELD_NAME_CHARS = 64L;
	/**
	 * This is 20,000,000 bytes, about 19.07 MiB, not 20 × 1024 × 1024.
	 */
	public static final long DEFAULT_MAX_DOC_SIZE_BYTES = 20000000L;
	public static final long DEFAULT_MAX_DOCID_CHARS = 128L;
	public static final long DEFAULT_MAX_VERSION_BITS = 32L;
	
	public static final int DEFAULT_SDF_VERSION = 1;
	public static final String DEFAULT_SDF_LANGUAGE = "en";
	public static final char CSV_CONFIG_FIELD_DELIM = ',';
	/**
	 * The escape simply yields the double-quote character.
	 */
	public static final char CSV_CONFIG_ENCAPS = '\"';
	public static final char CSV_CONFIG_COMMENT_CHAR = '#';

	public enum CSVTreatment {
		TEXT, CSV
	}


	// Defeat instantiation.
	private CSImportConstants() {
	}

}
