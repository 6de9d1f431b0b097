/*
 * Stand-in for a search domain's document service in the tests: the service can't be had here.
 * An HTTP server on 127.0.0.1 that takes POSTed SDF batches (JSON or XML), answers
 * {"status":"success","adds":N,"deletes":M}, or 400 with {"status":"error","errors":[...]} for a
 * malformed batch, keeps the documents it accepted and counts the requests, and can be told to
 * answer its next requests with a given status and error message.
 */
package com.a9.cloudsearch.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DocumentServiceStandIn implements Closeable {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;
    /** Accepted adds: docid to its fields, each with its values. */
    private final Map<String, Map<String, List<String>>> documents = new LinkedHashMap<>();
    private int requests;
    private int failuresLeft;
    private int failureStatus;
    private String failureMessage;

    public DocumentServiceStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path and method reaches handle in this stub, whereas the real document service
        // takes only POSTs to its batch resource.
        server.createContext("/", this::handle);
        server.start();
    }

    /** The batch resource to post to. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/2013-01-01/documents/batch";
    }

    /** Answers the next count requests with this status (503 is throttling) and message. */
    public synchronized void failNext(int count, int status, String message) {
        failuresLeft = count;
        failureStatus = status;
        failureMessage = message;
    }

    /** The requests that reached the service so far. */
    public synchronized int getRequestCount() {
        return requests;
    }

    public synchronized Map<String, Map<String, List<String>>> getDocuments() {
        return new LinkedHashMap<>(documents);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        requests++;
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        ObjectNode answer = JSON.createObjectNode();
        int status = 200;
        if (failuresLeft > 0) {
            failuresLeft--;
            status = failureStatus;
            error(answer, failureMessage);
        } else {
            Map<String, Map<String, List<String>>> adds = new LinkedHashMap<>();
            List<String> deletes = new ArrayList<>();
            try {
                if ("application/xml".equals(contentType)) {
                    readXml(body, adds, deletes);
                } else {
                    readJson(body, adds, deletes);
                }
                // Deletes are only counted here: unlike the real service, a delete never removes a
                // document accepted earlier.
                documents.putAll(adds);
                answer.put("status", "success").put("adds", adds.size()).put("deletes", deletes.size());
            } catch (Exception e) {
                status = 400;
                error(answer, "Malformed batch: " + e.getMessage());
            }
        }
        byte[] out = JSON.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static void error(ObjectNode answer, String message) {
        answer.put("status", "error");
        answer.putArray("errors").addObject().put("message", message);
    }

    private static void readJson(byte[] body, Map<String, Map<String, List<String>>> adds,
            List<String> deletes) throws IOException {
        JsonNode batch = JSON.readTree(body);
        if (batch == null || !batch.isArray()) {
            throw new IOException("a batch is an array of documents");
        }
        for (JsonNode doc : batch) {
            String type = doc.path("type").asText();
            String id = doc.path("id").asText();
            if (id.isEmpty()) {
                throw new IOException("document without id");
            }
            if (type.equals("delete")) {
                deletes.add(id);
                continue;
            }
            JsonNode fields = doc.get("fields");
            if (!type.equals("add") || fields == null || fields.size() == 0) {
                throw new IOException("document " + id + " is neither a delete nor an add with fields");
            }
            Map<String, List<String>> values = new LinkedHashMap<>();
            for (Iterator<Map.Entry<String, JsonNode>> it = fields.fields(); it.hasNext();) {
                Map.Entry<String, JsonNode> field = it.next();
                List<String> list = new ArrayList<>();
                if (field.getValue().isArray()) {
                    field.getValue().forEach(v -> list.add(v.asText()));
                } else {
                    list.add(field.getValue().asText());
                }
                values.put(field.getKey(), list);
            }
            adds.put(id, values);
        }
    }

    private static void readXml(byte[] body, Map<String, Map<String, List<String>>> adds,
            List<String> deletes) throws Exception {
        Element batch = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(body)).getDocumentElement();
        if (!batch.getTagName().equals("batch")) {
            throw new IOException("the root element is not <batch>");
        }
        NodeList docs = batch.getChildNodes();
        for (int i = 0; i < docs.getLength(); i++) {
            if (!(docs.item(i) instanceof Element)) {
                continue;
            }
            Element doc = (Element) docs.item(i);
            String id = doc.getAttribute("id");
            if (id.isEmpty()) {
                throw new IOException("document without id");
            }
            if (doc.getTagName().equals("delete")) {
                deletes.add(id);
                continue;
            }
            NodeList fields = doc.getElementsByTagName("field");
            if (!doc.getTagName().equals("add") || fields.getLength() == 0) {
                throw new IOException("document " + id + " is neither a delete nor an add with fields");
            }
            Map<String, List<String>> values = new LinkedHashMap<>();
            for (int f = 0; f < fields.getLength(); f++) {
                Element field = (Element) fields.item(f);
                values.computeIfAbsent(field.getAttribute("name"), k -> new ArrayList<>())
                        .add(field.getTextContent());
            }
            adds.put(id, values);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
