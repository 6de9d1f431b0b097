package com.a9.cloudsearch.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Iterator for unpaginated results from AWS S3.
 */
public class ObjectListingIterator implements Iterator<S3ObjectSummary> 
{
    /** Path prefix for S3 URIs. */
    private static final String S3_SCHEME = "s3://";
    
    /** Delimiter character is S3. */
    private static final String S3_DELIMITER = "/";

    /** {@link AmazonS3} client. */
    private AmazonS3 client;
    
    /** The current listings. */
    private ObjectListing listings;

    /** Iteration of listed S3 object summaries. */    
    private Iterator<S3ObjectSummary> objectSummaries;
    
    /** Logger. */
    private static Logger log = Logger.getLogger(ObjectListingIterator.class);

    /** 
     * Constructs an iterator over the given listings, fetching further batches as needed.
     */
    public ObjectListingIterator(AmazonS3 client, ObjectListing listings) {
        this.client = client;
        this.listings = listings;
        objectSummaries = listings.getObjectSummaries().iterator();
        
        // Called only after all fields are set; an empty first page that is still truncated counts
        // as having more, so no warning is logged then.
        if (!hasNext())
            log.warn("No objects found at " + S3_SCHEME + 
                     listings.getBucketName() + S3_DELIMITER + listings.getPrefix());
    }

    /** 
     * {@inheritDoc}
     */
    public boolean hasNext() {
        return (objectSummaries.hasNext() || listings.isTruncated());
    }

    /** 
     * {@inheritDoc}
     */
    public S3ObjectSummary next() {
        if (objectSummaries.hasNext()) {
            return objectSummaries.next();
        } else if (listings.isTruncated()) {
            // The current page is used up but S3 reports more, so fetch the next page and recurse;
            // pages with no summaries are skipped the same way.
            listings = client.listNextBatchOfObjects(listings);
            objectSummaries = listings.getObjectSummaries().iterator();
            return next();
        }
        
        // Reached only when the last page is exhausted; callers check hasNext first to avoid a
        // null.
        return null;
    }

    /** 
     * This operation is not supported.
     */
    public void remove() {
    }
}
