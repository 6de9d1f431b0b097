/*
 * Stand-in for DynamoDB in the tests: DynamoDB can't be had here, and no served package speaks its
 * 2011-12-05 JSON API. An HTTP server on 127.0.0.1 that answers DescribeTable and Scan
 * (X-Amz-Target: DynamoDB_20111205.<Operation>) over tables and items the caller puts in through
 * its Java API, and can be told to fail Scans past a count. Signatures are not checked.
 */
package com.a9.cloudsearch.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class DynamoDBStandIn implements Closeable {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String TARGET_PREFIX = "DynamoDB_20111205.";
    private static final String ERROR_PREFIX = "com.amazonaws.dynamodb.v20111205#";

    private final HttpServer server;
    private final Map<String, Table> tables = new ConcurrentHashMap<>();
    /** Most items a Scan returns, as the service's 1 MB page cap does. */
    private volatile int pageSize = Integer.MAX_VALUE;
    /** Scans answered before the others fail, as when the table is deleted mid-read. */
    private volatile int scansBeforeFailure = Integer.MAX_VALUE;

    /** A table: its key schema, its read capacity and its items in key order. */
    private static class Table {
        final ObjectNode description;
        final String hashName;
        final String rangeName;
        final NavigableMap<List<Comparable<?>>, ObjectNode> items =
                new TreeMap<>(DynamoDBStandIn::compareKeys);

        Table(ObjectNode description, String hashName, String rangeName) {
            this.description = description;
            this.hashName = hashName;
            this.rangeName = rangeName;
        }

        /** The key of an item, or of a Key object when its names are HashKeyElement / RangeKeyElement. */
        List<Comparable<?>> key(JsonNode node, String hash, String range) {
            List<Comparable<?>> key = new ArrayList<>();
            key.add(value(node.get(hash)));
            if (rangeName != null) {
                key.add(value(node.get(range)));
            }
            return key;
        }
    }

    public DynamoDBStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The endpoint URL, to be given as the region of a DynamoDBSourceConfig. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void failScansAfter(int scans) {
        scansBeforeFailure = scans;
    }

    /** Types are S, N or B; rangeName null for a hash-only table. */
    public void createTable(String name, String hashName, String hashType, String rangeName,
            String rangeType, long readCapacity) {
        ObjectNode table = JSON.createObjectNode();
        table.put("TableName", name);
        table.put("TableStatus", "ACTIVE");
        ObjectNode schema = table.putObject("KeySchema");
        schema.putObject("HashKeyElement").put("AttributeName", hashName).put("AttributeType", hashType);
        if (rangeName != null) {
            schema.putObject("RangeKeyElement").put("AttributeName", rangeName).put("AttributeType", rangeType);
        }
        table.putObject("ProvisionedThroughput").put("ReadCapacityUnits", readCapacity).put("WriteCapacityUnits", 1);
        tables.put(name, new Table(table, hashName, rangeName));
    }

    /** An item in the wire form, e.g. {"id":{"S":"a"},"n":{"N":"1"},"tags":{"SS":["x","y"]}}. */
    public void putItem(String tableName, String itemJson) throws IOException {
        Table table = tables.get(tableName);
        ObjectNode item = (ObjectNode) JSON.readTree(itemJson);
        synchronized (table) {
            table.items.put(table.key(item, table.hashName, table.rangeName), item);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        JsonNode request = JSON.readTree(exchange.getRequestBody());
        Table table = tables.get(request.path("TableName").asText());
        ObjectNode answer = JSON.createObjectNode();
        int status = 200;
        boolean scan = (TARGET_PREFIX + "Scan").equals(target);
        if (table == null || (scan && scansBeforeFailure-- <= 0)) {
            status = 400;
            answer.put("__type", ERROR_PREFIX + "ResourceNotFoundException");
            answer.put("message", "Requested resource not found");
        } else if ((TARGET_PREFIX + "DescribeTable").equals(target)) {
            answer.set("Table", table.description);
        } else if (scan) {
            scan(table, request, answer);
        } else {
            status = 400;
            answer.put("__type", ERROR_PREFIX + "ValidationException");
            answer.put("message", "Unsupported operation " + target);
        }
        byte[] body = JSON.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.0");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void scan(Table table, JsonNode request, ObjectNode answer) {
        int limit = Math.min(pageSize, request.path("Limit").asInt(Integer.MAX_VALUE));
        JsonNode start = request.get("ExclusiveStartKey");
        ArrayNode items = answer.putArray("Items");
        long bytes = 0;
        synchronized (table) {
            NavigableMap<List<Comparable<?>>, ObjectNode> rest = start == null ? table.items
                    : table.items.tailMap(table.key(start, "HashKeyElement", "RangeKeyElement"), false);
            for (Map.Entry<List<Comparable<?>>, ObjectNode> entry : rest.entrySet()) {
                if (items.size() == limit) {
                    ObjectNode last = (ObjectNode) items.get(items.size() - 1);
                    ObjectNode key = answer.putObject("LastEvaluatedKey");
                    key.set("HashKeyElement", last.get(table.hashName));
                    if (table.rangeName != null) {
                        key.set("RangeKeyElement", last.get(table.rangeName));
                    }
                    break;
                }
                items.add(entry.getValue());
                bytes += entry.getValue().toString().length();
            }
        }
        answer.put("Count", items.size());
        answer.put("ScannedCount", items.size());
        // Half a unit for each 4 KB read, as an eventually consistent read costs.
        answer.put("ConsumedCapacityUnits", Math.max(1, (bytes + 4095) / 4096) * 0.5);
    }

    private static Comparable<?> value(JsonNode attribute) {
        if (attribute.has("N")) {
            return new BigDecimal(attribute.get("N").asText());
        }
        return attribute.elements().next().asText();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareKeys(List<Comparable<?>> a, List<Comparable<?>> b) {
        for (int i = 0; i < a.size(); i++) {
            int c = ((Comparable) a.get(i)).compareTo(b.get(i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
