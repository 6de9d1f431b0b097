/*
 * Turns configured S3 URIs into source documents, one per object. When prefix listing is on, each
 * location is listed through an ObjectListingIterator, and hasNext and next walk that listing,
 * moving to the next location once it runs dry. Otherwise each URI is taken as a single object
 * key. The locations iterator and current listing are shared, so a location taken by one method is
 * gone for the other.
 */
package com.a9.cloudsearch.s3;

import com.a9.cloudsearch.csimport.SourceDocument;
import com.a9.cloudsearch.csimport.SourceReader;
import com.a9.cloudsearch.service.util.S3Helper;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Iterator for the S3 Data S3SourceReader.
 * 
 */
public class S3SourceReader implements SourceReader 
{
    private AmazonS3 s3Client = null;

    private S3SourceConfig config;

    private Iterator<String> locations;

    /** S3. */
    private static final String S3 = "s3";

    /** Object listing iterator for the current prefix. */
    private ObjectListingIterator objectListing;

    public S3SourceReader(S3SourceConfig sourceConfig,AmazonS3 client) {
        this.config = sourceConfig;
        this.s3Client = client;
        // The config's client is used only when no client is given.
        if (client == null)
            this.s3Client = sourceConfig.getS3Client();
        // Locations are used in order, once each; in list mode the first listing is opened here.
        locations = Arrays.asList((String[]) sourceConfig.getLocations()).iterator();
        nextPrefix();
    }

    /**
     * Does nothing when listing is off or no location is left, so objectListing keeps its previous
     * value.
     */
    private void nextPrefix() {
        if (config.isListPrefix() && locations.hasNext()) {
            ListObjectsRequest loRequest = new ListObjectsRequest();
            String s3Uri = locations.next();
            loRequest.setBucketName(S3Helper.getBucketName(s3Uri));
            loRequest.setPrefix(S3Helper.getKeyName(s3Uri));
            objectListing = new ObjectListingIterator(s3Client,
                    s3Client.listObjects(loRequest));
        }
    }

    /** {@inheritDoc} */
    public boolean hasNext() {
        if (!config.isListPrefix()) {
            return locations.hasNext();
        }
        // Moves on past empty prefixes until one has an object left; with no location at all
        // there is no listing.
        while ((objectListing == null || !objectListing.hasNext()) && locations.hasNext()) {
            nextPrefix();
        }
        return objectListing != null && objectListing.hasNext();
    }

    /** {@inheritDoc} */
    public SourceDocument next() {
        if (!config.isListPrefix()) {
            String s3Uri = locations.next();
            return new S3SourceDocument(s3Client,
                    S3Helper.getBucketName(s3Uri), S3Helper.getKeyName(s3Uri));
        } else {
            // Callers need a true hasNext first: with no locations at all, objectListing is still
            // null here.
            if (objectListing.hasNext()) {
                S3ObjectSummary summary = objectListing.next();
                return new S3SourceDocument(s3Client, summary.getBucketName(), summary.getKey());
            } else if (locations.hasNext()) {
                nextPrefix();
                // Recursion skips empty prefixes, one location per call; once every remaining
                // location is empty, null is returned below.
                return next();
            }
        }

        return null;
    }

    /** {@inheritDoc} */
    public void remove() {
    }

    /** {@inheritDoc} */
    public String getId() {
        return S3;
    }
}
