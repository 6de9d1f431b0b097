package com.a9.cloudsearch.s3;

import com.a9.cloudsearch.fs.FSDataSink;
import com.amazonaws.services.s3.AmazonS3;

import java.io.OutputStream;

import javax.xml.transform.TransformerConfigurationException;

import org.xml.sax.SAXException;

/**
 * S3 data sink implementation.
 * 
 */
public class S3DataSink extends FSDataSink 
{
    /** S3 sink config. */
    private S3SinkConfig sinkConfig;

    /** S3 client. */
    private AmazonS3 s3Client;

    /** S3 batch counter. */
    private int fileCount = 0;

    /** Create a S3DataSink instance.
     * @throws TransformerConfigurationException  on error
     * @throws SAXException on error
     */
    public S3DataSink(S3SinkConfig sConfig, AmazonS3 client) throws TransformerConfigurationException, SAXException {
        super(sConfig);
        sinkConfig = sConfig;
        s3Client = client;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public OutputStream next() {
        String path = sinkConfig.getOutputLocation() + (++fileCount) + getFileExtension();

        // The content type is "application/" plus the output format, e.g. format "xml" gives
        // "application/xml".
        return new S3OutputStream(s3Client, sinkConfig.getDelegationToken(), path, 
        		"application/" + sinkConfig.getOutputFormat());
    }
}
