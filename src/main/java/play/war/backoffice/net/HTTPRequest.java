/*
 * Sends event strings as query parameters of a fixed GET endpoint and reports the outcome through
 * a ResponseListener. sendGet first passes the event through addParamCurrentTime, which appends a
 * client timestamp as the next numbered pN parameter, then performs the request and reads the body
 * on HTTP 200. The listener gets the body and code on success, null with the code on other
 * statuses, -1 for a null or empty event and -2 when an exception is thrown. Once opened, the
 * connection is disconnected in the finally block.
 */
package play.war.backoffice.net;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import com.mivetro.profiling.net.ResponseListener;
import com.mivetro.utilities.Log;

/**
 * Responsible sending a get request
 */
public class HTTPRequest {

    private final static String USER_AGENT = "Mozilla/5.0";

    public static void sendGet(String event, ResponseListener listener) {
        HttpURLConnection con = null;
        try {
            if (event != null && !event.isEmpty()) {
                String url = "https://events.example/HandleEvent.php?" + addParamCurrentTime(event);
                Log.log("[HTTPRequest]  send get = " + url);

                URL obj = new URL(url);
                con = (HttpURLConnection) obj.openConnection();
                con.setRequestMethod("GET");
                con.setRequestProperty("User-Agent", USER_AGENT);
                int responseCode = con.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK){
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(con.getInputStream()));
                    String inputLine;
                    StringBuffer response = new StringBuffer();
                    // Lines are concatenated without separators, so a multi-line body arrives as
                    // one line.
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();
                    if (listener != null) {
                        listener.response(response.toString(), responseCode);
                    }
                }else{
                    Log.log("Something wrong, Responce code = " + responseCode);
                    if (listener != null) {
                        listener.response(null, responseCode);
                    }
                }
            }else{
                if (listener != null) {
                    listener.response(null, -1);
                }
            }
        }catch (Exception ex){
            if (listener != null) {
                listener.response(null, -2);
            }
            Log.log("[HTTPRequest][sendGet] error = " + ex.getMessage());
        }finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    // Appends a client time parameter numbered after the last "pN" parameter found in the event
    private static String addParamCurrentTime(String event) {
        // Example: for "...&p2name=b&p2type=String&p2value=7" the last name= follows p2, the
        // backward scan collects "2" until it meets 'p', and p3name=bo_ClientTime, p3type=Integer
        // and p3value=<seconds> are appended.
        int index = event.lastIndexOf("name=");
        // An index of 0, or -1 when name= is absent, leaves the event unchanged.
        if (index > 0){
            StringBuilder builderNum = new StringBuilder();
            for (int i = index - 1; i >= 0; i--){
                char selectChar = event.charAt(i);
                if (selectChar == 'p'){
                    int paramCount = 0;
                    try {
                        // An empty or non-numeric run fails to parse and leaves paramCount at 0,
                        // so the scan keeps going left; if the loop ends without a positive count
                        // the event is returned unchanged.
                        paramCount = Integer.parseInt(builderNum.toString());
                    }catch (Exception e){

                    }
                    if (paramCount > 0){
                        paramCount++;
                        StringBuilder builder = new StringBuilder(event);
                        // Seconds since the Unix epoch, narrowed to int.
                        int time = (int) (System.currentTimeMillis() / 1000);
                        builder.append("&").append('p').append(paramCount).append("name").append("=").append("bo_ClientTime");
                        builder.append("&").append('p').append(paramCount).append("type").append("=").append("Integer");
                        builder.append("&").append('p').append(paramCount).append("value").append("=").append(time);
                        event = builder.toString();
                        break;
                    }
                } else {
                    builderNum.insert(0, selectChar);
                }
            }
        }
        return event;
    }
}
