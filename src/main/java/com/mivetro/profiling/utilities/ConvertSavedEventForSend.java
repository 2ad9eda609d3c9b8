/*
 * Turns a saved event made of numbered parameter triples (p1name=…&p1type=…&p1value=…&p2name=…)
 * into the form body sent to the server. The parameter named bo_AppId becomes the AppId field. The
 * others are sorted by type into three maps, which are written out as a JSON object with arrays
 * "s", "d" and "i", and an MD5 of the URL-decoded JSON is added as md5. The constructor does all
 * the work, so callers check isError before using getEvent, which stays null on any failure.
 */
package com.mivetro.profiling.utilities;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class ConvertSavedEventForSend {
    /**
     * Each map is keyed by parameter name, so a repeated name of the same type keeps only its last
     * value.
     */
    private HashMap<String, String> mapDouble;
    private HashMap<String, String> mapString;
    private HashMap<String, String> mapLong;
    private String event;
    private boolean error;

    public ConvertSavedEventForSend(String savedEvent) {
        mapDouble = new HashMap<>();
        mapString = new HashMap<>();
        mapLong = new HashMap<>();
        parse(savedEvent);
    }

    public String getEvent() {
        return event;
    }

    public boolean isError() {
        return error;
    }

    private void parse(String savedEvent) {
        try {
            int i = 1;
            int prevPos = 0;
            String appId = null;

            // Stops when the last triple has been read or after 9999 parameters. A missing name,
            // type or value marker for the current number fails the whole event.
            while (prevPos < savedEvent.length() && i < 10000) {
                String paramName = "p" + i + "name" + "=";
                String paramType = "&p" + i + "type" + "=";
                String paramValue = "&p" + i + "value" + "=";

                int indexName = savedEvent.indexOf(paramName, prevPos);
                if (indexName < 0) {
                    error = true;
                    return;
                }

                int indexType = savedEvent.indexOf(paramType, prevPos);
                if (indexType < 0) {
                    error = true;
                    return;
                }

                int indexValue = savedEvent.indexOf(paramValue, prevPos);
                if (indexValue < 0) {
                    error = true;
                    return;
                }

                // The next parameter's name marker bounds this value. It is searched from the
                // start of the string, and when it is absent the value runs to the end.
                prevPos = savedEvent.indexOf("&p" + (i + 1) + "name=");
                if (prevPos == -1) {
                    prevPos = savedEvent.length();
                }

                // For "p1name=lvl&p1type=Integer&p1value=7&p2name=…" this gives name "lvl", type
                // "Integer" and value "7".
                String name = savedEvent.substring(indexName + paramName.length(), indexType);
                String type = savedEvent.substring(indexType + paramType.length(), indexValue);
                String value = savedEvent.substring(indexValue + paramValue.length(), prevPos);
                i++;

                if (name.equals("bo_AppId")) {
                    appId = value;
                } else {
                    name = convertForJson(name);

                    // Types other than String, Integer and Double are dropped. Only String values
                    // are decoded and re-escaped; numbers go into the JSON as they were saved.
                    if (type.equals("String")) {
                        value = convertForJson(value);
                        mapString.put(name, value);
                    } else if (type.equals("Integer")) {
                        mapLong.put(name, value);
                    } else if (type.equals("Double")) {
                        mapDouble.put(name, value);
                    }
                }
            }

            // bo_ClientTime is stored as Unix seconds. It replaces a saved Integer parameter of
            // the same name and ensures the "i" array is never empty.
            int time = (int) (System.currentTimeMillis() / 1000);
            mapLong.put("bo_ClientTime", "" + time);

            // Checked only after the loop, so an event without bo_AppId fails even when every
            // triple parsed.
            if (appId == null) {
                error = true;
                return;
            }

            StringBuilder builder = new StringBuilder();
            builder.append("{");
            // With one entry per map the JSON reads
            // {"s":[{"a":"x"}],"d":[{"b":1.5}],"i":[{"c":7}]}. Object order inside an array
            // follows HashMap iteration, not parameter order.
            if (mapString.size() > 0) {
                builder.append("\"s\":[");
                for (Map.Entry<String, String> pair : mapString.entrySet()) {
                    String key = pair.getKey();
                    String value = pair.getValue();
                    if (key != null && value != null) {
                        builder.append("{\"");
                        builder.append(key);
                        builder.append("\":");
                        builder.append("\"");
                        builder.append(value);
                        builder.append("\"");
                        builder.append("},");
                    }
                }
                builder.deleteCharAt(builder.length() - 1);
                builder.append("],");
            }

            if (mapDouble.size() > 0) {
                builder.append("\"d\":[");
                for (Map.Entry<String, String> pair : mapDouble.entrySet()) {
                    String key = pair.getKey();
                    String value = pair.getValue();
                    if (key != null && value != null) {
                        builder.append("{\"");
                        builder.append(key);
                        builder.append("\":");
                        builder.append(value);
                        builder.append("},");
                    }
                }
                builder.deleteCharAt(builder.length() - 1);
                builder.append("],");
            }

            if (mapLong.size() > 0) {
                builder.append("\"i\":[");
                for (Map.Entry<String, String> pair : mapLong.entrySet()) {
                    String key = pair.getKey();
                    String value = pair.getValue();
                    if (key != null && value != null) {
                        builder.append("{\"");
                        builder.append(key);
                        builder.append("\":");
                        builder.append(value);
                        builder.append("},");
                    }
                }
                builder.deleteCharAt(builder.length() - 1);
                builder.append("],");
            }

            // Removes the comma after the last array. One is always there, because mapLong holds
            // bo_ClientTime.
            builder.deleteCharAt(builder.length() - 1);
            builder.append("}");

            // The hash is taken over the decoded JSON, while the body keeps the percent-encoded
            // names and strings.
            String paramsValue = URLDecoder.decode(builder.toString(), "UTF-8");
            String hashSum = getMD5(paramsValue);
            builder.insert(0, "Params=");
            builder.append("&");
            // Together the front insertions give AppId=<id>&Params=<json>&md5=<hash>, and the
            // AppId value is copied as saved.
            builder.insert(0, "AppId=" + appId + "&");
            builder.append("md5=").append(hashSum);
            event = builder.toString();
        } catch (Exception e) {
            error = true;
            LogProfiling.log("[ConvertSavedEventForSend][parse] Can't parse saved string. Error = " + e.getMessage());
        }
    }

    /**
     * Backslashes are escaped before quotes so that the backslash added for a quote isn't doubled.
     * The result is re-encoded for the form body. A malformed percent sequence throws to parse,
     * which sets error.
     */
    private String convertForJson(String text) {
        try {
            // The one-argument decode uses the platform default charset, unlike the UTF-8 encode
            // below.
            String decode = URLDecoder.decode(text);
            String addSlash = decode.replace("\\", "\\\\");
            String addDoubleQuotes = addSlash.replace("\"", "\\\"");
            return URLEncoder.encode(addDoubleQuotes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return "UnsupportedEncoding";
    }

    /**
     * Uses the same hex formatting as HTTPRequest: 32 lowercase digits, or "NoSuchAlgorithm" on
     * failure.
     */
    private String getMD5(final String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(text.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
        } catch (Exception ignored) {
        }
        return "NoSuchAlgorithm";
    }
}
