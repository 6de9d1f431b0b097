package com.a9.cloudsearch.dynamodb;

import com.a9.cloudsearch.dynamodb.read.DynamoDBRecordReader;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.DescribeTableRequest;
import com.amazonaws.services.dynamodb.model.Key;
import com.amazonaws.services.dynamodb.model.KeySchema;
import com.amazonaws.services.dynamodb.model.KeySchemaElement;
import com.amazonaws.services.dynamodb.model.ScanRequest;
import com.amazonaws.services.dynamodb.model.ScanResult;
import com.amazonaws.services.dynamodb.model.TableDescription;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * Scans a table page by page, one Scan after another.
 */
public class DynamoDBSerialReader implements DynamoDBRecordReader {

    private static final Logger log = Logger.getLogger(DynamoDBSerialReader.class);

    private AmazonDynamoDBClient client;
    private String tableName;
    private String hashKeyName;
    private String rangeKeyName;
    /** Read capacity units a second that the Scans may consume; 0 means no pacing. */
    private double allowedReadRate;
    private long numOfRowsToRead;
    private long timeToReadMillis;
    private long startTime = System.currentTimeMillis();
    private long rowsRead = 0;

    private Key exclusiveStartKey;
    private boolean scannedAll = false;
    private Iterator<Map<String, AttributeValue>> page = Collections.emptyIterator();
    private Map<String, AttributeValue> current;

    /**
     * @param region a region name, giving the endpoint dynamodb.&lt;region&gt;.amazonaws.com, or an
     *            endpoint URL
     * @param startHashKey the scan starts after this key (with startRangeKey when the table has a
     *            range key); null starts at the beginning. A binary key is given as base64.
     * @param dynamodbReadPercent the share of the table's read capacity the Scans may consume; 0
     *            or less means no pacing
     * @param numOfRowsToRead stop after that many items; 0 means no limit
     * @param timeToRead stop once that many seconds have passed; 0 means no limit
     */
    public static DynamoDBRecordReader getReader(AWSCredentials creds, String region,
            String tableName, String startHashKey, String startRangeKey,
            float dynamodbReadPercent, long numOfRowsToRead, long timeToRead) {
        AmazonDynamoDBClient client = new AmazonDynamoDBClient(creds);
        if (region != null) {
            client.setEndpoint(region.contains("://") ? region : "dynamodb." + region + ".amazonaws.com");
        }
        return new DynamoDBSerialReader(client, tableName, startHashKey, startRangeKey,
                dynamodbReadPercent, numOfRowsToRead, timeToRead);
    }

    private DynamoDBSerialReader(AmazonDynamoDBClient client, String tableName,
            String startHashKey, String startRangeKey, float dynamodbReadPercent,
            long numOfRowsToRead, long timeToRead) {
        this.client = client;
        this.tableName = tableName;
        this.numOfRowsToRead = numOfRowsToRead;
        this.timeToReadMillis = timeToRead * 1000;
        TableDescription table =
                client.describeTable(new DescribeTableRequest().withTableName(tableName)).getTable();
        KeySchema schema = table.getKeySchema();
        hashKeyName = schema.getHashKeyElement().getAttributeName();
        if (schema.getRangeKeyElement() != null) {
            rangeKeyName = schema.getRangeKeyElement().getAttributeName();
        }
        if (dynamodbReadPercent > 0) {
            allowedReadRate = table.getProvisionedThroughput().getReadCapacityUnits()
                    * dynamodbReadPercent / 100.0;
        }
        if (startHashKey != null) {
            exclusiveStartKey = new Key(keyValue(schema.getHashKeyElement(), startHashKey));
            if (rangeKeyName != null && startRangeKey != null) {
                exclusiveStartKey.setRangeKeyElement(
                        keyValue(schema.getRangeKeyElement(), startRangeKey));
            }
        }
    }

    private static AttributeValue keyValue(KeySchemaElement element, String value) {
        if ("N".equals(element.getAttributeType())) {
            return new AttributeValue().withN(value);
        }
        if ("B".equals(element.getAttributeType())) {
            return new AttributeValue().withB(ByteBuffer.wrap(Base64.decodeBase64(value)));
        }
        return new AttributeValue().withS(value);
    }

    public boolean nextKeyValue() {
        if (numOfRowsToRead > 0 && rowsRead >= numOfRowsToRead) {
            return false;
        }
        if (timeToReadMillis > 0 && System.currentTimeMillis() - startTime >= timeToReadMillis) {
            log.info("Stopping the scan of " + tableName + " after " + timeToReadMillis / 1000 + " seconds");
            return false;
        }
        while (!page.hasNext()) {
            if (scannedAll) {
                return false;
            }
            // A failed Scan ends the read: its exception goes up once, and then nothing is left.
            scannedAll = true;
            scan();
        }
        current = page.next();
        rowsRead++;
        return true;
    }

    private void scan() {
        ScanRequest request = new ScanRequest(tableName).withExclusiveStartKey(exclusiveStartKey);
        if (numOfRowsToRead > 0) {
            request.setLimit((int) Math.min(Integer.MAX_VALUE, numOfRowsToRead - rowsRead));
        }
        long callStart = System.currentTimeMillis();
        ScanResult result = client.scan(request);
        page = result.getItems().iterator();
        exclusiveStartKey = result.getLastEvaluatedKey();
        scannedAll = exclusiveStartKey == null;
        pace(result.getConsumedCapacityUnits(), callStart);
    }

    /**
     * Sleeps so that the Scan's consumed capacity, spread over the time since it began, stays
     * within the allowed rate.
     */
    private void pace(Double consumedUnits, long callStart) {
        if (allowedReadRate <= 0 || consumedUnits == null) {
            return;
        }
        long wait = (long) (consumedUnits / allowedReadRate * 1000)
                - (System.currentTimeMillis() - callStart);
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public Key getCurrentKey() {
        return new Key(current.get(hashKeyName),
                rangeKeyName == null ? null : current.get(rangeKeyName));
    }

    public DynamoDBItem getCurrentValue() {
        return new DynamoDBItem(current);
    }
}
