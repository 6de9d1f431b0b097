package com.a9.cloudsearch.s3;

import com.a9.cloudsearch.csimport.SourceDocumentMetadata;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.io.File;
import java.io.IOException;

/**
 * Metadadta for the S3 source.
 * 
 */
public class S3SourceMetaData implements SourceDocumentMetadata 
{
	private static final String DOCID_SEPERATOR = "/";
    private String bucket;
    private String key;
    private ObjectMetadata metadata;
    
    /**
     * Constructs a new metadata from the file.
     * @param bucket bucket name
     * @param key    the key
     * @param metadata THe S3 metadata
     */
    public S3SourceMetaData(String bucket, String key, 
    		ObjectMetadata metadata) {
        this.bucket = bucket;
        this.key = key;
        this.metadata = metadata;
    }

    /** {@inheritDoc} */
    public String getId() {
        // The id is the bucket, "/", then the key, e.g. bucket "b" and key "dir/a.xml" give
        // "b/dir/a.xml"; getLocation returns the same.
        return bucket + DOCID_SEPERATOR + key;
    }

    /** {@inheritDoc} */
    public String getName() {
        // Only the last path segment of the key, e.g. "dir/a.xml" gives "a.xml".
        return new File(key).getName();
    }

    /** {@inheritDoc} */
    public String getContentType() throws IOException {
        return metadata.getContentType();
    }

    /** {@inheritDoc} */
    public String getLocation() {
        return getId();
    }

    /** {@inheritDoc} */
    public long getModifiedTime() {
        // Milliseconds since the epoch, from the object's last-modified date.
        return metadata.getLastModified().getTime();
    }

    public long size() {
        return metadata.getContentLength();
    }
}
