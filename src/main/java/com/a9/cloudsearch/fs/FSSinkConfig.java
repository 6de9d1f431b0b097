package com.a9.cloudsearch.fs;

import com.a9.cloudsearch.csimport.CSImportDataSinkConfig;
import com.a9.cloudsearch.sdf.SdfConstants;
import com.a9.cloudsearch.sdf.SdfConstants.SdfFormat;
import com.a9.cloudsearch.service.util.ApiVersion;
import com.a9.cloudsearch.utils.CSImportConstants;

import java.io.File;

/**
 * Configuration for targeting local file system with batches of sdf objects.
 */
public class FSSinkConfig implements CSImportDataSinkConfig {

	private String outputLocation;
	private long batchSize;
	private long batchDocs;
	private long maxSdfSize;
	/**
	 * Package-private because FSDataSink reads it directly when choosing the file extension.
	 */
	SdfConstants.SdfFormat format;

	/**
	 * Stays V2011 unless a constructor taking an ApiVersion is used; the version decides
	 * FSDataSink's file extension.
	 */
	private ApiVersion apiVersion = ApiVersion.V2011;

	/**
     * Default Constructor for Sdf Creation
     * 
     * @param outputLocation
     *            target file location for batches of sdf objects. Location can
     *            be file or folder.
     */
    public FSSinkConfig(String outputLocation) {
		// Defaults: batches of 5 MB, at most 5,000,000 documents each, JSON format.
		this(outputLocation, CSImportConstants.MAX_BATCH_SIZE_MB, CSImportConstants.DEFAULT_BATCH_NUM_DOCS,
				SdfConstants.SdfFormat.JSON_FORMAT);
	}

    /**
     * Default Constructor for Sdf Creation with explicit api version
     *
     * @param outputLocation
     *            target file location for batches of sdf objects. Location can
     *            be file or folder.
     */
    public FSSinkConfig(String outputLocation, ApiVersion v) {
        this(outputLocation, CSImportConstants.MAX_BATCH_SIZE_MB, CSImportConstants.DEFAULT_BATCH_NUM_DOCS,
                SdfConstants.SdfFormat.JSON_FORMAT, v);
    }

	/**
	 * Constructor for Sdf Creation
	 * 
	 * @param outputLocation
	 *            target file location for batches of sdf objects. Location can
	 *            be file or folder.
	 * @param batchSize
	 *            Maximum size of a batch in MB
	 */
	public FSSinkConfig(String outputLocation, long batchSize) {		
		// Uses the given MB limit, with the same 5,000,000-document limit and JSON format.
		this(outputLocation, batchSize, CSImportConstants.DEFAULT_BATCH_NUM_DOCS, SdfFormat.JSON_FORMAT);
	}

	/**
	 * Constructor for Json Creation with explicit api version
	 *
	 * @param outputLocation
	 *            target file location for batches of sdf objects. Location can
	 *            be file or folder.
	 * @param batchSize
	 *            Maximum size of a batch in MB
	 */
	public FSSinkConfig(String outputLocation, long batchSize, ApiVersion v) {
		this(outputLocation, batchSize, CSImportConstants.DEFAULT_BATCH_NUM_DOCS, SdfFormat.JSON_FORMAT, v);
	}

	/**
	 * Constructor for Sdf Creation
	 * 
	 * @param outLocation
	 *            target file location for batches of sdf objects. Location can
	 *            be file or folder.
	 * @param batchSize
	 *            Maximum size of a batch in MB
	 * @param batchdocs
	 *            maximum number of documents in each batch
	 */
	public FSSinkConfig(String outLocation, long batchSize, long batchdocs, SdfFormat format) {
		this(outLocation, batchSize, batchdocs, CSImportConstants.DEFAULT_MAX_SDF_SIZE_MB, format);		
	}

    /**
     * Constructor for Sdf Creation with explicit api version
     * 
     * @param outLocation
     *            target file location for batches of sdf objects. Location can
     *            be file or folder.
     * @param batchSize
     *            Maximum size of a batch in MB
     * @param batchdocs
     *            maximum number of documents in each batch
     */
    public FSSinkConfig(String outLocation, long batchSize, long batchdocs, SdfFormat format, ApiVersion v) {
        this(outLocation, batchSize, batchdocs, CSImportConstants.DEFAULT_MAX_SDF_SIZE_MB, format, v);
    }

	/**
	 * Constructor for Sdf Creation
	 * 
	 * @param outLocation
	 *            target file location for batches of sdf objects. Location can
	 *            be file or folder.
	 * @param batchSize
	 *            Maximum size of a batch in MB
	 * @param batchdocs
	 *            maximum number of documents in each batch
	 * @param maxSdfSize
	 *            Maximum size of any sdf
	 */
	public FSSinkConfig(String outLocation, long batchSize, long batchdocs,
			long maxSdfSize, SdfFormat format) {

		// Goes through the setter so an existing directory gets its trailing separator before
		// FSDataSink appends file numbers.
		setOutputLocation(outLocation);
		this.batchSize = batchSize;
		this.batchDocs = batchdocs;
		this.maxSdfSize = maxSdfSize;
        this.format = format;
	}

    /**
     * Constructor for Sdf Creation with explicit api version
     * 
     * @param outLocation
     *            target file location for batches of sdf objects. Location can
     *            be file or folder.
     * @param batchSize
     *            Maximum size of a batch in MB
     * @param batchdocs
     *            maximum number of documents in each batch
     * @param maxSdfSize
     *            Maximum size of any sdf
     */
    public FSSinkConfig(String outLocation, long batchSize, long batchdocs,
                        long maxSdfSize, SdfFormat format, ApiVersion v) {

        setOutputLocation(outLocation);
        this.batchSize = batchSize;
        this.batchDocs = batchdocs;
        this.maxSdfSize = maxSdfSize;
        this.format = format;
        this.apiVersion  = v;
    }

	public String getOutputLocation() {
		return outputLocation;
	}

	public long getMaxBatchSizeInMB() {
		return batchSize;
	}	
	
	public long getMaxNumberOfDocs() {
		return batchDocs;
	}	
	
	public long getMaxSdfSizeMB() {
		return maxSdfSize;
	}
	
	public SdfConstants.SdfFormat getOutputFormat() {
	    return this.format;
	}
	
	public ApiVersion getApiVersion() {
		return apiVersion;
	}

	/**
	 * Appends a file separator to the output location if it is an existing directory.
	 * @param outputLocation
	 */
	public void setOutputLocation(String outputLocation) {
		// Checked only at this moment. An existing directory "out" becomes "out/", giving
		// out/1.json. If "out" does not exist yet, files come out as out1.json beside it.
		File file  = new File(outputLocation);
		if(file.isDirectory()) {
			if(!outputLocation.endsWith(File.separator)) {
				outputLocation += File.separator;
			}
		}
		this.outputLocation = outputLocation;		
	}


	/**
	 * FSDataSink copies the batch limits and format in its constructor, so later setter calls
	 * leave an existing sink's batching unchanged. A later setFormat still changes the extension
	 * it picks.
	 */
	public void setBatchSize(long batchSize) {
		this.batchSize = batchSize;		
	}
	public void setBatchDocs(long batchDocs) {
		this.batchDocs = batchDocs;		
	}
	
	public void setFormat(SdfConstants.SdfFormat format) {
	    this.format = format;
	}
}
