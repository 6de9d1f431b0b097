package com.a9.cloudsearch.csimport;

import com.a9.cloudsearch.sdf.SdfConstants;

/**
 * The sink configuration interface.
 *
 */
public interface CSImportDataSinkConfig {
	
	public SdfConstants.SdfFormat getOutputFormat();
	/**
	 * Limits the possibly compressed upload file. The raw SDF limit is getMaxSdfSizeMB, also in
	 * megabytes.
	 */
	public long getMaxBatchSizeInMB();

    /**
     * Returns the maximum number of docs with action of add
     * or delete.
     */
	public long getMaxNumberOfDocs();

    /**
     * Returns the maximum SDF size that is allowed.
     *
     * This is different from maxBatchSizeInMB in that the maxBatchSize is the
     * size of the SDF file to be uploaded, which is usually compressed.  maxSdfSize is the raw
     * uncompressed SDF data we enforce.
     *
     */
	public long getMaxSdfSizeMB();

}
