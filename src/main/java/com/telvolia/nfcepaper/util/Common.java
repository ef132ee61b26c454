/*
 * Sends one HTTP request with Basic authentication and folds whatever happens into a JSON object,
 * so callers never see an exception. request opens the connection and sends the request. It reads
 * the body from the input stream when the status is below 400 and from the error stream otherwise,
 * then parses that body. If anything fails before the status arrives, status stays FAILURE; a body
 * that is not a JSON object becomes an empty result.
 */
package com.telvolia.nfcepaper.util;

import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Talks to the template server. request always answers {"status": the HTTP status, or
 * FAILURE when the server cannot be reached, "result": the body's JSON object, empty when
 * there is none}.
 */
public class Common {
    private static final String TAG = "Common";
    public static final int FAILURE = -1;
    private static final int TIMEOUT_MS = 10000;

    public JSONObject request(String url, String method, String username, String password) {
        int status = FAILURE;
        String body = "";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // User name and password are joined by a colon and Base64-encoded, as Basic
            // authentication expects; NO_WRAP keeps the encoded value free of line breaks so the
            // header stays one line.
            String credentials = username + ":" + password;
            connection.setRequestProperty("Authorization", "Basic "
                    + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            // getResponseCode sends the request; if it or anything before it throws, status stays
            // FAILURE and body stays empty.
            status = connection.getResponseCode();
            // For an error status getInputStream throws, so the error stream is read instead; that
            // stream can be null when the server sent no body.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) body = readAll(in);
            connection.disconnect();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        JSONObject res = new JSONObject();
        try {
            JSONObject result;
            try {
                // An empty body, as left by a failed connection, does not parse and so yields an
                // empty result object.
                result = new JSONObject(body);
            } catch (JSONException e) {
                result = new JSONObject();
            }
            res.put("status", status);
            res.put("result", result);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        return res;
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
}
