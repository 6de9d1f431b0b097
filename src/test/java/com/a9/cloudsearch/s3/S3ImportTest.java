/*
 * Runs the S3 source and sink through CSDataImporter against an in-memory blob store served over
 * HTTP. startS3 starts the server once for the class and waits until it reports STARTED. It also
 * builds one shared client whose putObject records each upload's security-token header. Each test
 * writes and reads objects in bucket through that client and checks the imported documents with
 * SdfBatches. The last test checks RetryingS3Client's retry rule with a client that always throws.
 */
package com.a9.cloudsearch.s3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.a9.cloudsearch.SdfBatches;
import com.a9.cloudsearch.csimport.CSDataImporter;
import com.a9.cloudsearch.csimport.CSProcessSourceException;
import com.a9.cloudsearch.csimport.CSSourceNotFoundException;
import com.a9.cloudsearch.csimport.PipelineConfig;
import com.a9.cloudsearch.fs.FSSinkConfig;
import com.a9.cloudsearch.fs.FSSourceConfig;
import com.a9.cloudsearch.fs.FolderBasedTestBase;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.Headers;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the S3 jobs against s3proxy, a real S3 server, on 127.0.0.1.
 */
public class S3ImportTest extends FolderBasedTestBase {

    private static S3Proxy s3Proxy;
    /**
     * Filled by the client's putObject override and shared by every test, so a test must clear it
     * before counting uploads.
     */
    private static final List<String> tokens = new ArrayList<>();
    private static AmazonS3Client client;

    @BeforeClass
    public static void startS3() throws Exception {
        BlobStoreContext context = ContextBuilder.newBuilder("transient")
                .credentials("identity", "credential").build(BlobStoreContext.class);
        s3Proxy = S3Proxy.builder().blobStore(context.getBlobStore())
                .endpoint(URI.create("http://127.0.0.1:0")).ignoreUnknownHeaders(true).build();
        s3Proxy.start();
        // start can return before the server is ready, so the test polls its state.
        while (!"STARTED".equals(s3Proxy.getState())) {
            Thread.sleep(10);
        }
        client = new AmazonS3Client(new BasicAWSCredentials("identity", "credential")) {
            @Override
            public PutObjectResult putObject(PutObjectRequest request) {
                tokens.add((String) request.getMetadata().getRawMetadata().get(Headers.SECURITY_TOKEN));
                return super.putObject(request);
            }
        };
        client.setEndpoint("http://127.0.0.1:" + s3Proxy.getPort());
        client.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
        // The bucket and its objects persist for the whole class, because the blob store is
        // created only once.
        client.createBucket("bucket");
    }

    @AfterClass
    public static void stopS3() throws Exception {
        s3Proxy.stop();
    }

    private static void put(String key, String content, String contentType) {
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentType(contentType);
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        metadata.setContentLength(bytes.length);
        client.putObject("bucket", key, new ByteArrayInputStream(bytes), metadata);
    }

    @Test
    public void objectsUnderPrefixesOrNamedObjectsBecomeDocuments() throws Exception {
        put("docs/a.txt", "Text of a", "text/plain");
        put("docs/b.html", "<html><body><p>Text of b</p></body></html>", "text/html");
        // other/c.txt lies outside the docs/ prefix, so the first import must skip it.
        put("other/c.txt", "Text of c", "text/plain");
        File out = new File(getTestFolder(), "out");
        out.mkdirs();
        // The second location matches no object; it adds no documents and does not fail the
        // import.
        new CSDataImporter().importData(new PipelineConfig(new S3SourceConfig(client,
                new String[] {"s3://bucket/docs/", "s3://bucket/nothing/"}), new FSSinkConfig(out.getPath())));

        Map<String, JsonNode> docs = SdfBatches.readFolder(out);
        assertEquals(2, docs.size());
        // The document id is the bucket and key with / and . replaced by _, and the HTML object's
        // content is its body text.
        assertEquals("Text of a", docs.get("bucket_docs_a_txt").get("fields").get("content").asText());
        assertEquals("Text of b", docs.get("bucket_docs_b_html").get("fields").get("content").asText());

        // The folder is emptied so that the second import's output is read on its own.
        deleteFolder(out);
        out.mkdirs();
        S3SourceConfig named = new S3SourceConfig(client, new String[] {"s3://bucket/other/c.txt"});
        // With prefix listing off, the location names a single object instead of a prefix.
        named.setListPrefix(false);
        new CSDataImporter().importData(new PipelineConfig(named, new FSSinkConfig(out.getPath())));
        assertEquals("Text of c", SdfBatches.readFolder(out).get("bucket_other_c_txt").get("fields").get("content").asText());
    }

    @Test(expected = CSSourceNotFoundException.class)
    public void noLocationIsNotFound() throws Exception {
        // An empty location array ends the import with CSSourceNotFoundException.
        new CSDataImporter().importData(new PipelineConfig(new S3SourceConfig(client, new String[0]),
                new FSSinkConfig(getTestFolder().getPath())));
    }

    @Test
    public void batchesAreWrittenAsObjectsWithTheToken() throws Exception {
        File in = new File(getTestFolder(), "in");
        in.mkdirs();
        Files.write(new File(in, "one.txt").toPath(), "first".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(in, "two.txt").toPath(), "second".getBytes(StandardCharsets.UTF_8));
        // With these settings, each of the two documents lands in its own object, out/1.sdf and
        // out/2.sdf.
        S3SinkConfig sink = new S3SinkConfig(client, "s3://bucket/out/", 5, 1, com.a9.cloudsearch.sdf.SdfConstants.SdfFormat.JSON_FORMAT);
        sink.setDelegationToken("session-token");
        tokens.clear();
        new CSDataImporter().importData(new PipelineConfig(new FSSourceConfig(new String[] {in.getPath()}), sink));

        // Two uploads were made, and every one of them carried the delegation token.
        assertEquals(2, tokens.size());
        assertTrue(tokens.stream().allMatch("session-token"::equals));
        StringBuilder contents = new StringBuilder();
        for (String key : new String[] {"out/1.sdf", "out/2.sdf"}) {
            assertEquals("application/json", client.getObjectMetadata("bucket", key).getContentType());
            byte[] batch = IOUtils.toByteArray(client.getObject("bucket", key).getObjectContent());
            contents.append(SdfBatches.read(batch).values().iterator().next().get("fields").get("content").asText());
        }
        // Either order is accepted, because the two files may be read in any order.
        assertTrue(contents.toString(), contents.toString().matches("firstsecond|secondfirst"));
    }

    @Test
    public void aFailedRollOverReportsTheServiceError() throws Exception {
        File in = new File(getTestFolder(), "in");
        in.mkdirs();
        for (int i = 0; i < 3; i++) {
            Files.write(new File(in, i + ".txt").toPath(), ("text " + i).getBytes(StandardCharsets.UTF_8));
        }
        // nobucket was never created, so the upload fails with S3's NoSuchBucket error, which must
        // show up in the CSProcessSourceException.
        S3SinkConfig sink = new S3SinkConfig(client, "s3://nobucket/out/", 5, 2, com.a9.cloudsearch.sdf.SdfConstants.SdfFormat.JSON_FORMAT);
        try {
            new CSDataImporter().importData(new PipelineConfig(new FSSourceConfig(new String[] {in.getPath()}), sink));
            fail();
        } catch (CSProcessSourceException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("NoSuchBucket"));
        }
    }

    @Test
    public void retryingClientRetriesServerErrorsOnly() {
        // A one-element array lets the anonymous class update the call count.
        int[] calls = {0};
        AmazonS3Client failing = new AmazonS3Client() {
            @Override
            public ObjectMetadata getObjectMetadata(GetObjectMetadataRequest request) {
                AmazonServiceException e = new AmazonServiceException("failed");
                // Calls 1 and 2 get 503 and are retried; call 3 gets 404, which is not retried, so
                // exactly three calls are made and the 404 reaches the caller.
                e.setStatusCode(++calls[0] < 3 ? 503 : 404);
                throw e;
            }
        };
        try {
            new RetryingS3Client(failing).getObjectMetadata(new GetObjectMetadataRequest("bucket", "key"));
            fail();
        } catch (AmazonServiceException e) {
            assertEquals(404, e.getStatusCode());
            assertEquals(3, calls[0]);
        }
    }
}
