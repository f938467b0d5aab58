package com.zalvirex.app.communication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts JSON to the web service. The Java system property zalvirex.server.url (default
 * https://api.example) takes the place of the https://api.example prefix of every URL, so a run or
 * a test can point the app at another server.
 */
public class ZalvirexServerCommu {

    private static final String DEFAULT_SERVER = "https://api.example";

    /**
     * POSTs body as UTF-8 JSON and returns the answer parsed as JSON. Throws IOException when the
     * server cannot be reached, answers other than 2xx, or answers something that is not JSON.
     */
    public static JSONObject callJson(String url, JSONObject body) throws IOException {
        if (url.startsWith(DEFAULT_SERVER)) {
            url = System.getProperty("zalvirex.server.url", DEFAULT_SERVER) + url.substring(DEFAULT_SERVER.length());
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) != -1; ) {
                answer.write(buffer, 0, count);
            }
            in.close();
            return new JSONObject(answer.toString("UTF-8"));
        } catch (JSONException e) {
            throw new IOException("No JSON answer from " + url, e);
        } finally {
            connection.disconnect();
        }
    }
}
