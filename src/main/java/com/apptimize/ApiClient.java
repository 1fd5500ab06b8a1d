/*
 * Sends JSON to the servers over HttpURLConnection. postJson makes the request and returns the
 * HTTP status. sendGuid builds a body with a "guid" field and reports the outcome to its callback:
 * a 2xx status is a success, any other status a failure, and a thrown error a failure with status
 * -1.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's calls to its servers.
 */
class ApiClient {
    static final String GUID_KEY = "guid";
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * Posts the install id as JSON to the given address and tells the callback how it went.
     */
    void sendGuid(String baseUrl, String guid, GuidReportCallback callback) {
        try {
            int status = postJson(baseUrl, new JSONObject().put(GUID_KEY, guid));
            // For example, 204 leads to onSuccess(204), and 404 leads to onFailure(404, null).
            if (status >= 200 && status < 300) {
                callback.onSuccess(status);
            } else {
                callback.onFailure(status, null);
            }
        } catch (IOException | JSONException | RuntimeException e) {
            // -1 means no status was received, and the exception is passed along in its place.
            callback.onFailure(-1, e);
        }
    }

    /**
     * Posts the JSON object to the given address; the server's status.
     */
    int postJson(String url, JSONObject json) throws IOException {
        HttpURLConnection connection = null;
        try {
            // The body is encoded first so that its exact byte length can be given to
            // setFixedLengthStreamingMode.
            byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and up are read from the error stream, since getInputStream throws
            // for them. The error stream can be null, hence the check. The body is read and
            // dropped; only the status is returned.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                CryptoUtils.readAll(in);
            }
            return status;
        } finally {
            // The finally block disconnects on success and on failure alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
