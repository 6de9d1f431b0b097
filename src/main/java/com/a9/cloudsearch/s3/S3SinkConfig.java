package com.a9.cloudsearch.s3;

import com.a9.cloudsearch.fs.FSSinkConfig;
import com.a9.cloudsearch.sdf.SdfConstants;
import com.a9.cloudsearch.service.util.ApiVersion;
import com.a9.cloudsearch.service.util.S3Helper;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.s3.AmazonS3;

/**
 * Configuration information neccessary to create an S3DataSink.
 * 
 */
public class S3SinkConfig extends FSSinkConfig {
    /** AWS credentails. */
    private AWSCredentials awsCredentials;

    /** AWS STS delegation token. */
    private String delegationToken;
    
    /**S3 sink client*/
    private AmazonS3 s3Client = null;

    public S3SinkConfig(AmazonS3 s3Client,String outputLocation, long batchSize) {
        super(outputLocation, batchSize);
        // The check runs after the super constructor has already taken the location; an invalid
        // one throws IllegalArgumentException and no config is returned.
        if (!S3Helper.isValidS3Uri(outputLocation))
            throw new IllegalArgumentException("The S3 output location "
                + outputLocation + " must be specified" 
                + " as a full URI of the form s3://<bucket>[/key-prefix]"
                + " with a valid bucket and/or key-prefix name");
        // The client is stored as given and may be null.
        setS3Client(s3Client);
    }
    
    /**
     * No URI check here; batchdocs and format go to the file sink config unchanged.
     */
    public S3SinkConfig(AmazonS3 s3Client,String outLocation,long batchSize,long batchdocs,SdfConstants.SdfFormat format) {
        super(outLocation, batchSize, batchdocs, format);
        setS3Client(s3Client);
    }
    
    /**
     * Same as above, with maxSdfSize also passed through; no URI check.
     */
    public S3SinkConfig(AmazonS3 s3Client,String outLocation,long batchSize,long batchdocs,long maxSdfSize,SdfConstants.SdfFormat format) {
        super(outLocation, batchSize, batchdocs, maxSdfSize, format);
        setS3Client(s3Client);
        
    }
    
    /**
     * @param s3Client - client used to call Amazon S3 service
     * @param outputLocation - the output location
     * @param batchSize - the maximum number of docs to store in a file
     * @param apiVersion  -  to add in SDF
     */
    public S3SinkConfig(AmazonS3 s3Client,String outputLocation, long batchSize, ApiVersion apiVersion) {
        // Same check as the first constructor, with the ApiVersion handed to the super
        // constructor.
        super(outputLocation, batchSize, apiVersion);
        if (!S3Helper.isValidS3Uri(outputLocation))
            throw new IllegalArgumentException("The S3 output location "
                + outputLocation + " must be specified" 
                + " as a full URI of the form s3://<bucket>[/key-prefix]"
                + " with a valid bucket and/or key-prefix name");
        setS3Client(s3Client);
    }
    
    /**
    *  Creates a <code>S3SinkConfig</code> for storing input files at the specified S3 outLocation on the s3Client for SDF document encoding.
    * 
    * @param s3Client - client used to call Amazon S3 service
    * @param outLocation - the output location
    * @param batchSize - the maximum number of docs to store in a file
    * @param batchdocs - the maximum number of docs to be put as a single entry in a file
    * @param format - file format
    * @param apiVersion  -  to add in SDF
    *
    */
    
    public S3SinkConfig(AmazonS3 s3Client,String outLocation,long batchSize,long batchdocs,SdfConstants.SdfFormat format,ApiVersion apiVersion) {
        // No URI check; the ApiVersion goes to the super constructor along with batchdocs and
        // format.
        super(outLocation, batchSize, batchdocs, format,apiVersion);
        setS3Client(s3Client);
    }
    
    /**
     *  Creates a <code>S3SinkConfig</code> for storing the specified max number of documents in one file for SDF document encoding.
     *  
     * @param s3Client - client used to call Amazon S3 service
     * @param outLocation - the output location
     * @param batchSize - the maximum number of docs to store in a file
     * @param batchdocs - the maximum number of docs to be put as a single entry in a file
     * @param batchBytes - the max batch byte size of the SDF file.
     * @param format - file format
     * @param apiVersion  -  to add in SDF
     *
     */
    public S3SinkConfig(AmazonS3 s3Client,String outLocation,long batchSize,long batchdocs, long batchBytes, SdfConstants.SdfFormat format,ApiVersion apiVersion) {
        // No URI check; batchBytes is passed as the byte limit of an SDF file.
        super(outLocation, batchSize, batchdocs, batchBytes, format,apiVersion);
        setS3Client(s3Client);
    }


    /** 
     * Returns the AWSCredentials setup in the config.
     * @return the credentils
     */
    public AWSCredentials getCredentails() {
        // Null until setCredentials is called; no constructor sets it.
        return awsCredentials;
    }

    /** 
     * Sets the AWSCredentials in the config.
     * @param awsCredentials the credentails
     */
    public void setCredentials(AWSCredentials awsCredentials) {
        this.awsCredentials= awsCredentials;
    }

    /**
     * Returns the AWS STS token.
     * @return the token
     */
    public String getDelegationToken() {
        // Null unless set; S3DataSink passes it to each S3OutputStream, which then sends no token.
        return delegationToken;
    }

    /**
     * Sets the AWS STS token.
     * @param delegationToken the token
     */
    public void setDelegationToken(String delegationToken) {
        this.delegationToken = delegationToken;
    }

    /**
     * The client given to the constructor, or the last one set; may be null.
     */
    public AmazonS3 getS3Client() {
        return s3Client;
    }
    
    public void setS3Client(AmazonS3 s3Client) {
        this.s3Client = s3Client;
    }
}
