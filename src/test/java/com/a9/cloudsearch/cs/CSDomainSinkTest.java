/*
 * Tests the import pipeline against a local DocumentServiceStandIn, which records posted
 * documents, counts requests and can be told to answer the next requests with an error code and
 * message. Each test writes three small text files to an in folder and runs CSDataImporter from it
 * to a CSDomainSinkConfig pointing at the service URL. It then checks the received documents, the
 * request count, or the IOException raised after refusals and exhausted retries. start creates a
 * fresh service for each test and stop closes it.
 */
package com.a9.cloudsearch.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.a9.cloudsearch.csimport.CSDataImporter;
import com.a9.cloudsearch.csimport.PipelineConfig;
import com.a9.cloudsearch.fs.FSSourceConfig;
import com.a9.cloudsearch.fs.FolderBasedTestBase;
import com.a9.cloudsearch.sdf.SdfConstants.SdfFormat;
import com.a9.cloudsearch.service.util.CSDataUploader;
import com.a9.cloudsearch.stubs.DocumentServiceStandIn;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CSDomainSinkTest extends FolderBasedTestBase {

    private DocumentServiceStandIn service;
    private File in;

    @Before
    public void start() throws IOException {
        service = new DocumentServiceStandIn();
        in = new File(getTestFolder(), "in");
        in.mkdirs();
        for (String name : new String[] {"one", "two", "three"}) {
            Files.write(new File(in, name + ".txt").toPath(), ("text " + name).getBytes(StandardCharsets.UTF_8));
        }
    }

    @After
    public void stop() {
        service.close();
    }

    private void upload(SdfFormat format, int maxRetries) throws Exception {
        // Only the format and maxRetries vary between callers; the User-Agent is "test-agent".
        upload(new CSDomainSinkConfig(service.getUrl(), 5, 2, format, maxRetries, 10, 0, "test-agent",
                new CSDataUploader()));
    }

    private void upload(CSDomainSinkConfig sink) throws Exception {
        new CSDataImporter().importData(new PipelineConfig(new FSSourceConfig(new String[] {in.getPath()}), sink));
    }

    @Test
    public void batchesArePostedToTheEndpoint() throws Exception {
        upload(SdfFormat.JSON_FORMAT, 4);

        Map<String, Map<String, List<String>>> docs = service.getDocuments();
        // The id is "d_" plus the lower-cased absolute path with every character outside [a-z0-9_]
        // replaced, so /t/in/two.txt gives "d__t_in_two_txt".
        assertEquals(3, docs.size());
        String prefix = in.getAbsolutePath().toLowerCase().replaceAll("[^a-z0-9_]", "_");
        assertEquals(Arrays.asList("text two"), docs.get("d_" + prefix + "_two_txt").get("content"));
    }

    @Test
    public void theEndpointAloneUploads() throws Exception {
        // The config given only the URL has defaults that upload all three documents.
        upload(new CSDomainSinkConfig(service.getUrl()));

        assertEquals(3, service.getDocuments().size());
    }

    @Test
    public void throttledBatchesAreRetried() throws Exception {
        // The first two requests get 503, which is retried within the 4 allowed retries, so every
        // document still arrives.
        service.failNext(2, 503, "Rate exceeded");
        upload(SdfFormat.XML_FORMAT, 4);

        assertEquals(3, service.getDocuments().size());
    }

    @Test
    public void refusalsEndTheImportWithTheServiceMessage() throws Exception {
        // A 403 is not retried, so the first refusal ends the import with the service's message.
        // Then three 503s outlast maxRetries 2, which allows three attempts, and the last failure
        // is thrown.
        service.failNext(1, 403, "Request forbidden by policy");
        assertUploadFails("Request forbidden by policy", 4);
        service.failNext(3, 503, "Rate exceeded");
        assertUploadFails("Rate exceeded", 2);
    }

    @Test
    public void noRetryIsSleptIntoPastTheTimeoutNorMadeForAMalformedUrl() throws Exception {
        service.failNext(5, 503, "Rate exceeded");
        try {
            // A first sleep of 10000 ms against a 500 ms limit makes now + sleep - start reach the
            // limit after the first 503, so sendWithRetry throws without sleeping.
            upload(new CSDomainSinkConfig(service.getUrl(), 5, 2, SdfFormat.JSON_FORMAT, 4, 10000, 500, null, new CSDataUploader()));
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Rate exceeded"));
        }
        assertEquals(1, service.getRequestCount());
        try {
            // Without its scheme the URL is malformed, and new URL throws before any connection,
            // so the count stays at the one request from the first part.
            upload(new CSDomainSinkConfig(service.getUrl().substring("http://".length()), 5, 2,
                    SdfFormat.JSON_FORMAT, 1, 10000, 0, null, new CSDataUploader()));
            fail();
        } catch (MalformedURLException e) {
            assertEquals(1, service.getRequestCount());
        }
    }

    /**
     * fail() raises an AssertionError, which the catch of IOException does not swallow.
     */
    private void assertUploadFails(String message, int maxRetries) throws Exception {
        try {
            upload(SdfFormat.JSON_FORMAT, maxRetries);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
