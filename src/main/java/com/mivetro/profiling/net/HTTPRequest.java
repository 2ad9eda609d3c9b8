/*
 * Sends one saved profiling event to the event server as a form-encoded POST and reports the
 * result through a ResponseListener. sendPost converts the saved string with
 * ConvertSavedEventForSend, writes the converted body, reads the reply only on HTTP 200, and
 * checks that reply with validateResponse, which only logs. Failures are not thrown to the caller.
 * The listener gets a null body with -1 when there is nothing to send or the conversion fails,
 * with the HTTP status when it isn't 200, or with -2 when an exception occurs.
 */
package com.mivetro.profiling.net;

import com.mivetro.profiling.utilities.ConvertSavedEventForSend;
import com.mivetro.profiling.utilities.LogProfiling;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HTTPRequest {
    private static final String CONTENT_VALUE = "application/x-www-form-urlencoded";
    /**
     * Matched after spaces are stripped from the reply, so spacing inside the server's JSON
     * doesn't matter.
     */
    private static final String VALID_RESPONSE = "{\"Status\":\"Accepted\"}";

    /**
     * Blocks the calling thread for the whole exchange, and the listener is called from that same
     * thread.
     */
    public static void sendPost(String event, ResponseListener listener) {
        HttpURLConnection con = null;
        try {
            if (event == null || event.isEmpty()) {
                listener.response(null, -1);
                return;
            }

            String url = "https://bo.events.example/Event.php";

            ConvertSavedEventForSend parser = new ConvertSavedEventForSend(event);
            if (parser.isError()) {
                LogProfiling.log("[HTTPRequest][sendPost] error = Can't parse saved event.");
                listener.response(null, -1);
                return;
            }

            if (LogProfiling.enableLogs) { // to prevent string concatenation
                LogProfiling.log("[HTTPRequest]  send post url = " + url + " Content = " + parser.getEvent());
            }

            URL obj = new URL(url);
            con = (HttpURLConnection) obj.openConnection();

            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", CONTENT_VALUE);

            // String.getBytes uses the platform default charset, and Content-Length takes the byte
            // count, not the character count.
            byte[] postData = parser.getEvent().getBytes(); // get byte array data
            con.setRequestProperty("Content-Length", "" + postData.length);
            con.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.write(postData);
            wr.flush();
            wr.close();

            // getResponseCode completes the request. Only 200 counts as success, so other 2xx
            // codes are reported with a null body.
            int responseCode = con.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                LogProfiling.log("Something wrong, Responce code = " + responseCode);
                listener.response(null, responseCode);
                return;
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            // readLine drops line breaks, so a multi-line reply is joined into one string before
            // it is checked.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            // A reply without the accepted status only logs a warning, and the listener still
            // receives the body and 200.
            validateResponse(response.toString());

            if (listener != null) {
                listener.response(response.toString(), responseCode);
            }
        } catch (Exception e) {
            listener.response(null, -2);
            LogProfiling.log("[HTTPRequest][sendGet] error = " + e.getMessage());
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    private static void validateResponse(String response) {
        if (response == null || response.isEmpty()) {
            LogProfiling.warning("[HTTPRequest][validateResponse] Warning! Response is null or empty.");
        } else {
            if (!response.replace(" ", "").contains(VALID_RESPONSE)) {
                LogProfiling.warning("[HTTPRequest][validateResponse] Warning! Fail save event on the server, response = " + response);
            }
        }
    }

    /**
     * Finds the number of the last parameter by scanning back from the last "name=" to the nearest
     * 'p'. It then appends bo_ClientTime as parameter n+1 and bo_HashSum as n+2. For example,
     * "...&p3name=x&p3type=String&p3value=y" gains p4 holding the current Unix seconds and p5
     * holding the MD5 of the string that already includes p4. When the parse fails or gives a
     * number that isn't positive, the scan goes on, adding earlier characters to the same builder.
     * When "name=" is absent or at index 0, the input is returned as is.
     */
    private static String addAdditionParams(String event) {
        String result = event;
        int lastIndex = event.lastIndexOf("name=");
        if (lastIndex > 0) {
            int parameterCount = 0;
            StringBuilder builderNum = new StringBuilder();
            for (int i = lastIndex - 1; i >= 0; i--) {
                char selectChar = event.charAt(i);
                if (selectChar == 'p') {
                    parameterCount = 0;
                    try {
                        parameterCount = Integer.parseInt(builderNum.toString());
                    } catch (Exception ignored) {
                    }
                    if (parameterCount > 0) {
                        parameterCount++;
                        int time = (int) (System.currentTimeMillis() / 1000);
                        result = concatenateParam(result, "bo_ClientTime", "Integer", parameterCount, "" + time);
                        parameterCount++;
                        return concatenateParam(result, "bo_HashSum", "String", parameterCount, getMD5(result));
                    }
                } else {
                    // Characters are inserted at the front because the scan runs right to left, so
                    // '2' then '1' builds "12".
                    builderNum.insert(0, selectChar);
                }
            }
        }

        return result;
    }

    private static String concatenateParam(String event, String paramName, String paramType, int paramCount, String paramValue) {
        StringBuilder builder = new StringBuilder(event);
        builder.append("&").append('p').append(paramCount).append("name").append("=").append(paramName);
        builder.append("&").append('p').append(paramCount).append("type").append("=").append(paramType);
        builder.append("&").append('p').append(paramCount).append("value").append("=").append(paramValue);
        return builder.toString();
    }

    /**
     * Returns the digest as 32 lowercase hex digits, or the literal "NoSuchAlgorithm" if hashing
     * throws.
     */
    private static String getMD5(final String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(text.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // OR-ing 0x100 forces three hex digits, so the substring keeps a zero-padded pair:
                // byte 0x0A gives "10a" and then "0a".
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
        } catch (Exception ignored) {
        }
        return "NoSuchAlgorithm";
    }
}
