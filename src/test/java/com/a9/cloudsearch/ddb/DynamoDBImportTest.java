/*
 * Imports a three-item DynamoDB table into a folder of SDF batches through CSDataImporter, then
 * checks the documents that come out. seedTable builds a fresh table and an output folder before
 * each test. importTable runs one import with a row limit, start key and read percentage, then
 * reads the folder back with SdfBatches.readFolder. The server is closed after each test.
 */
package com.a9.cloudsearch.ddb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.a9.cloudsearch.SdfBatches;
import com.a9.cloudsearch.csimport.CSDataImporter;
import com.a9.cloudsearch.csimport.CSProcessSourceException;
import com.a9.cloudsearch.csimport.PipelineConfig;
import com.a9.cloudsearch.fs.FSSinkConfig;
import com.a9.cloudsearch.fs.FolderBasedTestBase;
import com.a9.cloudsearch.stubs.DynamoDBStandIn;
import com.amazonaws.auth.BasicAWSCredentials;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DynamoDBImportTest extends FolderBasedTestBase {

    private DynamoDBStandIn dynamoDB;
    private File out;

    @Before
    public void seedTable() throws Exception {
        dynamoDB = new DynamoDBStandIn();
        // Table items has hash key id (string), range key n (number) and read capacity 2; the
        // pacing test relies on that capacity.
        dynamoDB.createTable("items", "id", "S", "n", "N", 2);
        dynamoDB.putItem("items", "{\"id\":{\"S\":\"a\"},\"n\":{\"N\":\"1\"},\"title\":{\"S\":\"First\"},\"tags\":{\"SS\":[\"x\",\"y\"]}}");
        dynamoDB.putItem("items", "{\"id\":{\"S\":\"a\"},\"n\":{\"N\":\"2\"},\"title\":{\"S\":\"Second\"}}");
        // Items are kept in key order (a,1), (a,2), (b,1), so the expected ids a_1, a_2, b_1 join
        // the hash and range values with an underscore.
        dynamoDB.putItem("items", "{\"id\":{\"S\":\"b\"},\"n\":{\"N\":\"1\"},\"title\":{\"S\":\"Third\"},\"price\":{\"N\":\"9.5\"}}");
        out = new File(getTestFolder(), "out");
        out.mkdirs();
    }

    @After
    public void stop() {
        dynamoDB.close();
    }

    private Map<String, JsonNode> importTable(long rows, String startHash, String startRange, float readPercent)
            throws Exception {
        DynamoDBSourceConfig source = new DynamoDBSourceConfig(new BasicAWSCredentials("key", "secret"), "items",
                rows, 0, startHash, startRange, readPercent, dynamoDB.getUrl());
        new CSDataImporter().importData(new PipelineConfig(source, new FSSinkConfig(out.getPath())));
        return SdfBatches.readFolder(out);
    }

    @Test
    public void itemsBecomeDocuments() throws Exception {
        // Row count 0, no start key and read percent 0 are expected to import every item.
        Map<String, JsonNode> docs = importTable(0, null, null, 0);

        // The list comparison checks the order of the ids as well as which ids are present.
        assertEquals(Arrays.asList("a_1", "a_2", "b_1"), Arrays.asList(docs.keySet().toArray()));
        JsonNode first = docs.get("a_1").get("fields");
        assertEquals("First", first.get("title").asText());
        // A string set (SS) becomes a JSON array, and a number (N) becomes its text.
        assertEquals("[\"x\",\"y\"]", first.get("tags").toString());
        assertEquals("1", first.get("n").asText());
        assertEquals("9.5", docs.get("b_1").get("fields").get("price").asText());
    }

    @Test
    public void startKeyAndRowLimitReadASlice() throws Exception {
        // The start key (a, 1) is exclusive, so the slice begins at a_2, and the row limit of 1
        // stops it there.
        assertEquals(Arrays.asList("a_2"), Arrays.asList(importTable(1, "a", "1", 0).keySet().toArray()));
    }

    @Test
    public void pagesAreFollowedAndPaced() throws Exception {
        // With one item per page, the three items arrive in three Scans, and only the last one has
        // no LastEvaluatedKey.
        dynamoDB.setPageSize(1);
        long start = System.currentTimeMillis();
        // Each page consumes 0.5 units of the 2 a second the table has; 50 % allows 1 a second.
        Map<String, JsonNode> docs = importTable(0, null, null, 50);

        assertEquals(3, docs.size());
        assertTrue(System.currentTimeMillis() - start >= 1400);
    }

    /**
     * The timeout makes a read that keeps retrying the failing Scan fail the test instead of
     * hanging it.
     */
    @Test(timeout = 20000)
    public void aFailedScanEndsTheReadAndIsReported() throws Exception {
        dynamoDB.setPageSize(1);
        // The first Scan is answered and the second gets ResourceNotFoundException, so only a_1 is
        // read.
        dynamoDB.failScansAfter(1);
        try {
            importTable(0, null, null, 0);
            fail();
        } catch (CSProcessSourceException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ResourceNotFoundException"));
        }
        // The document written before the failure stays in the output folder.
        assertEquals(Arrays.asList("a_1"), Arrays.asList(SdfBatches.readFolder(out).keySet().toArray()));
    }
}
