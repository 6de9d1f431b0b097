package com.a9.cloudsearch.s3;

import com.a9.cloudsearch.csimport.SourceDocument;
import com.a9.cloudsearch.csimport.SourceDocumentAttributes;
import com.a9.cloudsearch.csimport.SourceDocumentContent;
import com.a9.cloudsearch.csimport.SourceDocumentMetadata;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An S3 data S3SourceDocument.
 * 
 */
public class S3SourceDocument implements SourceDocument 
{
    /** S3 client. */
    private AmazonS3 client;
    
    /** Bucket name. */
    private String bucket;
    
    /** S3 object key. */
    private String key;
    
    /** S3 object metadata. */
    private S3SourceMetaData metaData;
    
    /**
     * Constructs a S3SourceDocument from the S3 data.
     * @param client S3 client
     * @param bucket bucket name
     * @param key    key
     */
    public S3SourceDocument(AmazonS3 client, String bucket, String key) {
        this.client = client;
        this.bucket = bucket;
        this.key = key;
    }
    
    /** {@inheritDoc} */
    public SourceDocumentMetadata getSourceMetadata() {
        // Metadata is fetched once and cached; a cached value also comes from getContent if that
        // ran first.
        if (metaData == null) {
            GetObjectMetadataRequest metaRequest = new GetObjectMetadataRequest(bucket, key);
            metaData = new S3SourceMetaData(bucket, key, client.getObjectMetadata(metaRequest));
        }
        return metaData;
    }

    /** {@inheritDoc} */
    public SourceDocumentContent getSourceContent() {
        return new SourceDocumentContent() {
            public InputStream getContent() throws IOException {
                // Each getContent call issues a new GET, and the caller owns the returned stream.
                GetObjectRequest getObjectRequest = new GetObjectRequest(bucket, key);
                S3Object obj = client.getObject(getObjectRequest);
                
                // If the metadata is not set, set it up.
                if (metaData == null)
                    metaData = new S3SourceMetaData(bucket, key, obj.getObjectMetadata());
                    
                // The metadata filled in above is kept even if this stream is never read.
                return new BufferedInputStream(obj.getObjectContent());
            }
        };
    }

    /** {@inheritDoc} */
    public SourceDocumentAttributes getSourceAttributes() {
        // Always null; S3 documents carry no attributes here.
        return null;
    }
}
