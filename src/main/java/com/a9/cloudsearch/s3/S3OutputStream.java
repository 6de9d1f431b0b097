package com.a9.cloudsearch.s3;

import com.a9.cloudsearch.service.util.S3Helper;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.Headers;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream for <code>S3DataSink</code>.
 * 
 */
public class S3OutputStream extends OutputStream {
    
    /** Byte buffer for S3 object content. */
    private ByteArrayOutputStream out;
    
    /** S3 client. */
    private AmazonS3 client;

    /** AWS STS delegation token. */
    private String delegationToken;
    
    /** S3 output location. */
    private String outputLocation;

    /** Output format. */
    private String outputFormat;
    
    /** 
     * Constructs a new S3OutputStream.
     * @param client   the S3 client
     * @param delegationToken AWS STS token
     * @param outputLocation the output location
     * @param outputFormat the content type of the object
     */
    public S3OutputStream(AmazonS3 client, String delegationToken, String outputLocation, String outputFormat) {
        this.client = client;
        this.delegationToken = delegationToken;
        this.outputLocation = outputLocation;
        this.outputFormat = outputFormat;
        
        // All bytes stay in memory until close; nothing reaches S3 before then.
        out = new ByteArrayOutputStream();
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public void write(int b) throws IOException {
        // Array writes from the base OutputStream arrive here one byte at a time.
        out.write(b);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        // Close the buffer stream first.
        out.close();

        // The upload happens here, so each call to close sends another put of the whole buffer.
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());

        ObjectMetadata metaData = new ObjectMetadata();
        // The length is the exact byte count of the array handed to the request.
        metaData.setContentLength(out.size());
        metaData.setContentType(outputFormat);
        
        // Send the request to S3.
        PutObjectRequest putObjectRequest = new PutObjectRequest(S3Helper.getBucketName(outputLocation), 
                S3Helper.getKeyName(outputLocation), in, metaData);
        // With a null token the request is sent without one, using only the client's own
        // credentials.
        if(delegationToken != null) {
            metaData.setHeader(Headers.SECURITY_TOKEN, delegationToken);
        }
        
        client.putObject(putObjectRequest);
    }
}
