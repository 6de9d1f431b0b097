/*
 * Holds the settings CSDomainSink reads on top of the file-sink ones: user agent, retry count,
 * base sleep, repeated-publish timeout and an optional uploader. Unset retry values stay -1, which
 * the sink's stream treats as a request for its own defaults. A null uploader makes the sink
 * create a plain one.
 */
package com.a9.cloudsearch.cs;

import com.a9.cloudsearch.fs.FSSinkConfig;
import com.a9.cloudsearch.sdf.SdfConstants;
import com.a9.cloudsearch.service.util.CSDataUploader;

/**
 * The configuration class for the CloudSearch domain data sink.
 *
 */
public class CSDomainSinkConfig extends FSSinkConfig {
    private String userAgent;
    /**
     * -1 marks a value as unset, and only the nine-argument constructor replaces these.
     */
    private int maxRetries = -1;
    private int baseSleep = -1;
    private long repeatedPublishToCSTimeout = 0l;
    private CSDataUploader uploader = null;



    /**
     * @return the userAgent
     */
    public String getUserAgent() {
        return userAgent;
    }


    /**
     * @return the maxRetries
     */
    public int getMaxRetries() {
        return maxRetries;
    }


    /**
     * @return the baseSleep
     */
    public int getBaseSleep() {
        return baseSleep;
    }


    /**
     * @return the repeatedPublishToCSTimeout
     */
    public long getRepeatedPublishToCSTimeout() {
        return repeatedPublishToCSTimeout;
    }


    /**
     * @return the uploader
     */
    public CSDataUploader getCSDataUploader() {
        return uploader;
    }


    /**
     * Leaves the user agent and uploader null and keeps every retry value at its default.
     */
    public CSDomainSinkConfig(String endPoint) {
		super(endPoint);
	}

	public CSDomainSinkConfig(String endPointUrl, long batchSize, long batchDocs,
			SdfConstants.SdfFormat format, String userAgent, CSDataUploader uploader) {
		super(endPointUrl, batchSize, batchDocs, format);
		this.userAgent = userAgent;
		this.uploader = uploader;
	}

	/**
	 *
	 * this endPointUrl is the domain end point
	 */
	public CSDomainSinkConfig(String endPoint, long batchSize, long batchDocs,
			SdfConstants.SdfFormat format, int maxRetries, int baseSleep,
			long repeatedPublishToCSTimeout, String userAgent, CSDataUploader uploader) {
	    // Delegates so the user agent and uploader are set in one place, then overwrites the retry
	    // fields.
	    this(endPoint, batchSize, batchDocs, format, userAgent , uploader);
	    this.maxRetries = maxRetries;
	    this.baseSleep = baseSleep;
	    this.repeatedPublishToCSTimeout = repeatedPublishToCSTimeout;
	}






}
