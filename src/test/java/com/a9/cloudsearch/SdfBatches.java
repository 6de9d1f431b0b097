package com.a9.cloudsearch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads JSON batches back for the tests.
 */
public class SdfBatches {

    private static final ObjectMapper JSON = new ObjectMapper();

    /** The documents of one batch, by id. */
    public static Map<String, JsonNode> read(byte[] batch) throws IOException {
        Map<String, JsonNode> docs = new LinkedHashMap<>();
        for (JsonNode doc : JSON.readTree(batch)) {
            docs.put(doc.get("id").asText(), doc);
        }
        return docs;
    }

    /** The documents of every batch file in the folder, by id. */
    public static Map<String, JsonNode> readFolder(File folder) throws IOException {
        Map<String, JsonNode> docs = new LinkedHashMap<>();
        for (File file : batchFiles(folder)) {
            docs.putAll(read(java.nio.file.Files.readAllBytes(file.toPath())));
        }
        return docs;
    }

    /** The batch files in the folder, in name order. */
    public static List<File> batchFiles(File folder) {
        List<File> files = new ArrayList<>(Arrays.asList(folder.listFiles()));
        files.sort(null);
        return files;
    }
}
