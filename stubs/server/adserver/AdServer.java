package adserver;

/*
 * Stand-in for the MiveTro ad service, which can't be had here: a small HTTP server on 127.0.0.1
 * for tests and the README's example. It answers the SDK's JSON requests from ads.json beside it
 * and serves the placeholder creatives in creatives/, honouring Range. Runs point the SDK at it
 * through the SharedPreferences "configuration", key "serverURL".
 *
 * Requests, each a POST whose body has one top-level key:
 * - getInitialization: closeButtonURL and the app's removeFiles; an "error" string for an app id
 *   that ads.json does not know; on the path /old, a "newURL" naming this server's root instead.
 * - getInterstitial, getVideo: the app's ad of that kind, or "error" 0 (AdError.NoFill) if none.
 * - clickAd, eventPurchase, watchedAd: kept, answered with {}.
 * Every body is kept, see received(); so is every Range header asked for, see ranges().
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class AdServer {

    private static final Path FOLDER = Paths.get("stubs", "server");

    private final HttpServer server;
    private final JSONObject ads;
    private final List<JSONObject> received = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Starts serving at once; port 0 takes any free port.
     */
    public AdServer(int port) throws Exception {
        ads = new JSONObject(new String(Files.readAllBytes(FOLDER.resolve("ads.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                if (exchange.getRequestMethod().equals("GET"))
                    serveFile(exchange);
                else
                    answer(exchange);
            } catch (Exception e) {
                send(exchange, 500, new byte[0], null);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The bodies of the requests named key that have arrived, oldest first.
     */
    public List<JSONObject> received(String key) {
        List<JSONObject> result = new ArrayList<>();
        synchronized (received) {
            for (JSONObject request : received)
                if (request.has(key))
                    result.add(request.optJSONObject(key));
        }
        return result;
    }

    public List<String> ranges() {
        return ranges;
    }

    private void answer(HttpExchange exchange) throws Exception {
        JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        received.add(request);
        String key = request.keys().next();
        JSONObject body = request.getJSONObject(key);
        JSONObject app = ads.getJSONObject("apps").optJSONObject(body.optString("appId"));
        JSONObject result = new JSONObject();

        if (key.equals("getInitialization")) {
            if (exchange.getRequestURI().getPath().startsWith("/old"))
                result.put("newURL", url());
            else if (app == null)
                result.put("error", "Unknown application id: " + body.optString("appId"));
            else {
                result.put("closeButtonURL", absolute(ads.getString("closeButtonURL")));
                if (app.has("removeFiles"))
                    result.put("removeFiles", app.getJSONArray("removeFiles"));
            }
        } else if (key.equals("getInterstitial") || key.equals("getVideo")) {
            JSONObject ad = app == null ? null : app.optJSONObject(key.equals("getVideo") ? "video" : "interstitial");
            if (ad == null)
                result.put("error", 0);
            else
                for (Iterator<String> names = ad.keys(); names.hasNext(); ) {
                    String name = names.next();
                    result.put(name, absolute(ad.getString(name)));
                }
        }
        send(exchange, 200, result.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    /**
     * A whole file with 200, or with "Range: bytes=N-" its rest with 206 and Content-Range.
     */
    private void serveFile(HttpExchange exchange) throws IOException {
        String name = Paths.get(exchange.getRequestURI().getPath()).getFileName().toString();
        Path file = FOLDER.resolve("creatives").resolve(name);
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, new byte[0], null);
            return;
        }
        byte[] data = Files.readAllBytes(file);
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null) {
            send(exchange, 200, data, null);
            return;
        }
        ranges.add(range);
        int start = Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        if (start >= data.length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(exchange, 416, new byte[0], null);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
        byte[] rest = new byte[data.length - start];
        System.arraycopy(data, start, rest, 0, rest.length);
        send(exchange, 206, rest, null);
    }

    private String absolute(String value) {
        return value.startsWith("/") ? url() + value.substring(1) : value;
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        if (type != null)
            exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
