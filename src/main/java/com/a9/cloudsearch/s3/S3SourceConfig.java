package com.a9.cloudsearch.s3;

import com.a9.cloudsearch.csimport.CSImportDataSourceConfig;
import com.a9.cloudsearch.csimport.CSImportDataSourceConfigImplBase;
import com.a9.cloudsearch.service.util.S3Helper;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.s3.AmazonS3;

/**
 * Configuration information neccessary to create an S3SourceReader.
 * 
 */
public class S3SourceConfig extends CSImportDataSourceConfigImplBase 
{
    /** AWS credentails. */
    private AWSCredentials awsCredentials;

    /**
     * True means each location is a prefix whose objects are listed; false means each location
     * names one object.
     */
    private boolean listPrefix = true;
    
    /**S3 source client*/
    private AmazonS3 s3Client = null;
    
    /**
     * Constructs a config for reading S3 objects of the given URIs.  Each URI must be specified
     * as a full URI of the form s3://<bucket>[/key-prefix]  with a valid bucket and key-prefix name.
     * @param s3Client - client used to call Amazon S3 service
     * @param locations - the input location uris
     */
    public S3SourceConfig(AmazonS3 s3Client,String[] locations) 
    {
        // Every location is checked before any is stored, so the first invalid one throws and
        // leaves nothing set; an empty array passes.
        for (String location : locations)
            if (!S3Helper.isValidS3Uri(location))
                throw new IllegalArgumentException("The S3 source location "
                    + location + " must be specified" 
                    + " as a full URI of the form s3://<bucket>[/key-prefix]"
                    + " with a valid bucket and/or key-prefix name");
        setLocations(locations);
        // SourceReaderFactory hands S3SourceReader this client wrapped in a RetryingS3Client.
        setS3Client(s3Client);
    }
    
    /** {@inheritDoc} */
    @Override
    public CSImportDataSourceConfig.SourceType getSourceType() {
        return CSImportDataSourceConfig.SourceType.S3;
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
     * @return the listPrefix
     */
    public boolean isListPrefix() {
        return listPrefix;
    }

    /** 
     * @param listPrefix the listPrefix to set
     */
    public void setListPrefix(boolean listPrefix) {
        this.listPrefix = listPrefix;
    }

    public AmazonS3 getS3Client() {
        return s3Client;
    }
    public void setS3Client(AmazonS3 s3Client) {
        this.s3Client = s3Client;
    }
}
