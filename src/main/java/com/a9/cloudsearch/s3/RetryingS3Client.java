/*
 * Wraps an AmazonS3 and routes the listing, get and metadata calls through one retry loop. A call
 * is tried at most four times, with waits of 100, 200 and 400 ms in between, 700 ms in all.
 * Methods not overridden here run as the AmazonS3Client this class extends, not through the
 * wrapped client.
 */
package com.a9.cloudsearch.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;

import java.util.function.Supplier;

import org.apache.log4j.Logger;

/**
 * Forwards the calls the S3 source makes to the wrapped client, and retries a call that fails on
 * the client side or with a 5xx service error, sleeping longer before each retry. A 4xx service
 * error is not retried.
 */
public class RetryingS3Client extends AmazonS3Client {

    private static final Logger log = Logger.getLogger(RetryingS3Client.class);
    private static final int MAX_RETRIES = 3;
    private static final long BASE_SLEEP_MILLIS = 100;

    private AmazonS3 client;

    public RetryingS3Client(AmazonS3 client) {
        this.client = client;
    }

    @Override
    public ObjectListing listObjects(final ListObjectsRequest request) {
        return retry(() -> client.listObjects(request));
    }

    @Override
    public ObjectListing listNextBatchOfObjects(final ObjectListing previousListing) {
        return retry(() -> client.listNextBatchOfObjects(previousListing));
    }

    @Override
    public S3Object getObject(final GetObjectRequest request) {
        return retry(() -> client.getObject(request));
    }

    @Override
    public ObjectMetadata getObjectMetadata(final GetObjectMetadataRequest request) {
        return retry(() -> client.getObjectMetadata(request));
    }

    private <T> T retry(Supplier<T> call) {
        // The loop has no exit condition of its own; it ends only by returning a result or by
        // throwing.
        for (int attempt = 0;; attempt++) {
            try {
                // Runtime exceptions other than AmazonClientException are not caught here and pass
                // up on the first attempt.
                return call.get();
            } catch (AmazonClientException e) {
                // AmazonServiceException extends AmazonClientException, so one catch takes both
                // kinds. Only a service reply with a status below 500 is final, so a 404 is thrown
                // at once while a 503, or a client-side failure with no status, is retried.
                boolean clientError = e instanceof AmazonServiceException
                        && ((AmazonServiceException) e).getStatusCode() < 500;
                if (clientError || attempt >= MAX_RETRIES) {
                    throw e;
                }
                // The shift doubles the wait on each attempt: attempt 0 waits 100 ms, attempt 1
                // waits 200, and attempt 2 waits 400.
                long sleep = BASE_SLEEP_MILLIS << attempt;
                log.warn("S3 call failed, retrying in " + sleep + " ms: " + e.getMessage());
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored and the original S3 failure is thrown, so an
                    // interrupted thread stops retrying at once.
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }
}
