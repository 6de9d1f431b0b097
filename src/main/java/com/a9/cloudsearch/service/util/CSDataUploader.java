package com.a9.cloudsearch.service.util;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Posts SDF batches to a search domain's document endpoint.
 */
public class CSDataUploader {

    private static final Logger log = Logger.getLogger(CSDataUploader.class);
    private static final JsonFactory JSON = new JsonFactory();
    private static final String SUCCESS = "success";

    /**
     * Posts the batch until the service accepts it. A connection failure or a 5xx answer is
     * retried up to maxRetries more times, sleeping baseSleep milliseconds doubled at each retry;
     * when repeatedPublishToCSTimeout is above 0, no retry starts once that many milliseconds
     * have passed since the first try, nor is slept into when it would start past them. Any other
     * answer that is not a success, and the last failure, is an IOException with the service's
     * messages; a malformed endPointUrl is one at once.
     */
    public void sendWithRetry(String endPointUrl, byte[] data, String format, int maxRetries,
            int baseSleep, String userAgent, long repeatedPublishToCSTimeout)
            throws IOException, InterruptedException {
        long start = System.currentTimeMillis();
        long sleep = baseSleep;
        URL url = new URL(endPointUrl);
        for (int attempt = 0;; attempt++) {
            int code;
            String body;
            try {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/" + format);
                if (userAgent != null) {
                    conn.setRequestProperty("User-Agent", userAgent);
                }
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(data);
                }
                code = conn.getResponseCode();
                InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                body = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
            } catch (IOException e) {
                code = -1;
                body = e.toString();
            }
            List<String> messages = new ArrayList<String>();
            String status = readAnswer(body, messages);
            if (code / 100 == 2 && SUCCESS.equals(status)) {
                return;
            }
            String failure = "Uploading to " + endPointUrl + " failed: "
                    + (code < 0 ? body : "HTTP " + code + " " + (messages.isEmpty() ? body : messages));
            boolean retryable = code < 0 || code >= 500;
            boolean timedOut = repeatedPublishToCSTimeout > 0
                    && System.currentTimeMillis() + sleep - start >= repeatedPublishToCSTimeout;
            if (!retryable || attempt >= maxRetries || timedOut) {
                throw new IOException(failure);
            }
            log.warn(failure + "; retrying in " + sleep + " ms");
            Thread.sleep(sleep);
            sleep *= 2;
        }
    }

    /**
     * Returns the answer's status and adds its error messages; a body that is not JSON has
     * neither.
     */
    private static String readAnswer(String body, List<String> messages) {
        String status = null;
        try (JsonParser p = JSON.createParser(body)) {
            JsonToken token;
            while ((token = p.nextToken()) != null) {
                if (token == JsonToken.FIELD_NAME) {
                    String name = p.getCurrentName();
                    p.nextToken();
                    if (name.equals("status")) {
                        status = p.getText();
                    } else if (name.equals("message")) {
                        messages.add(p.getText());
                    }
                }
            }
        } catch (IOException e) {
            // not a JSON answer
        }
        return status;
    }
}
