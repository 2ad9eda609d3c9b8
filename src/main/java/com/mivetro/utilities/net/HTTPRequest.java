/*
 * Sends one JSON body by POST to whatever URL Configuration holds at the moment of the call, and
 * wraps the status and parsed answer in a ResponceEntity. The URL is read on each call, so a
 * changed serverURL setting applies from the next request on.
 */
package com.mivetro.utilities.net;

import com.mivetro.utilities.Configuration;
import com.mivetro.utilities.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Posts JSON to the MiveTro service. Blocks the calling thread.
 */
public class HTTPRequest {

    /**
     * Never returns null: a request that got no answer has code -1, a body that is not JSON leaves
     * data null.
     */
    public static ResponceEntity sendRequest(String json) {
        ResponceEntity result = new ResponceEntity();
        // -1 remains when the URL, connection or write throws before a status is read.
        result.code = -1;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(Configuration.getInstance().getServerURL());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();

            result.code = connection.getResponseCode();
            // Only a 200 answer's body is read. Any other status comes back with data null; for
            // example, a 500 gives code 500 and no data.
            if (result.code == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1)
                    body.write(buffer, 0, count);
                in.close();
                result.data = new JSONObject(body.toString("UTF-8"));
            }
        } catch (Exception e) {
            // Errors are only logged, never rethrown; callers decide from code and data alone.
            Log.log("[HTTPRequest][sendRequest] Error = " + e.getMessage());
        } finally {
            // Sits in finally, so the connection is released on the success path and the failure
            // path alike.
            if (connection != null)
                connection.disconnect();
        }
        return result;
    }
}
