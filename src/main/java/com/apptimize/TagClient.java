/*
 * fetch runs a blocking HTTP GET through get and reports exactly one outcome to the callback: the
 * tag set on success, or the exception on failure. get treats any status outside 200–299 as an
 * error. It reads the body as UTF-8 lines, trims them and collects the non-empty ones into a set.
 */
package com.apptimize;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads tag lists. A tag list is a text document with one tag per line; blank lines are
 * skipped.
 */
class TagClient {

    /**
     * GETs the list at the URL on the calling thread and hands the tags, or the error, to the
     * callback.
     */
    public void fetch(String url, FetchCallback callback) {
        Set<String> tags;
        try {
            // RuntimeException is caught too, so a URL whose connection is not an
            // HttpURLConnection, which makes the cast fail, also goes to onFailure.
            tags = get(url);
        } catch (IOException | RuntimeException e) {
            callback.onFailure(e);
            return;
        }
        // onSuccess is outside the try, so an exception it throws reaches the caller instead of
        // turning into onFailure.
        callback.onSuccess(tags);
    }

    private static Set<String> get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("GET");
            int status = connection.getResponseCode();
            // Example: a 304 or a 404 becomes an IOException naming the status and the URL.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            // The set drops duplicate lines and keeps no order.
            Set<String> tags = new HashSet<>();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty()) {
                        tags.add(line);
                    }
                }
            }
            return tags;
        } finally {
            // Disconnect runs on every path, errors included.
            connection.disconnect();
        }
    }
}
