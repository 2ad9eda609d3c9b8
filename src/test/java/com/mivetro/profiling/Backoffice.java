/*
 * Starts an HTTP server on the loopback address that answers every path in the same way: it
 * records the request as a line, then replies with the next queued status code, or 200 once the
 * queue is empty, always with the same JSON body. route installs a JVM-wide https handler once,
 * and each new Backoffice becomes current, so https requests to hosts ending in events.example
 * reach the newest instance's port. events() then parses the recorded Event.php posts and checks
 * their md5 field.
 */
package com.mivetro.profiling;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The profiling servers' fixed https addresses, routed from the test's side to a local HTTP server
 * that records what arrives and answers with the codes it is given, 200 once they run out.
 */
public class Backoffice {

    /**
     * Read by the https handler on connection threads; each constructor replaces it.
     */
    private static volatile Backoffice current;
    /**
     * URL.setURLStreamHandlerFactory may be called only once per JVM, so the factory is installed
     * by the first instance and reused afterwards.
     */
    private static boolean routed;

    private final HttpServer server;
    /**
     * "METHOD path?query body" of each request, in arrival order.
     */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Each request takes one code from the head of the queue; for example, queuing 500 makes only
     * the first request fail.
     */
    public final Queue<Integer> codes = new ConcurrentLinkedQueue<>();

    public Backoffice() throws IOException {
        // Port 0 lets the system choose a free port, and the handler reads it back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            Integer code = codes.poll();
            byte[] answer = "{\"Status\":\"Accepted\"}".getBytes(StandardCharsets.UTF_8);
            // The JSON body is sent even when the status code is an error.
            exchange.sendResponseHeaders(code == null ? 200 : code, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        route();
        current = this;
    }

    public void stop() {
        // Routing is left in place, and current still points here until another Backoffice is
        // built.
        server.stop(0);
    }

    /**
     * The posted events' params as one object, the form's AppId beside them; each md5 checked.
     */
    public List<JSONObject> events() {
        List<JSONObject> events = new ArrayList<>();
        // Iterates over a copy, because handler threads can add to the list during the loop.
        for (String request : new ArrayList<>(requests)) {
            try {
            if (!request.startsWith("POST /Event.php "))
                continue;
            // The form is read by position: AppId first, Params second, md5 third.
            String[] form = request.substring("POST /Event.php ".length()).split("&");
            String json = URLDecoder.decode(form[1].substring("Params=".length()), "UTF-8");
            if (!form[2].equals("md5=" + com.mivetro.utilities.Hash.hashMD5(json)))
                throw new AssertionError("md5 of " + json + " in " + request);
            JSONObject event = new JSONObject().put("AppId", form[0].substring("AppId=".length()));
            JSONObject params = new JSONObject(json);
            // Each of the s, i and d arrays holds single-key objects, which are merged into one
            // flat object; a repeated name keeps the last value.
            for (String type : new String[]{"s", "i", "d"}) {
                JSONArray values = params.optJSONArray(type);
                for (int i = 0; values != null && i < values.length(); i++) {
                    String name = values.getJSONObject(i).keys().next();
                    event.put(name, values.getJSONObject(i).get(name));
                }
            }
            events.add(event);
            } catch (Exception e) {
                throw new AssertionError(request, e);
            }
        }
        return events;
    }

    public List<JSONObject> events(String name) {
        List<JSONObject> named = new ArrayList<>();
        for (JSONObject event : events())
            if (name.equals(event.optString("bo_EventName")))
                named.add(event);
        return named;
    }

    private static synchronized void route() throws IOException {
        if (routed)
            return;
        routed = true;
        // Built before the factory is installed, so this URL keeps the default https handler, and
        // URLs resolved against it reuse that handler.
        final URL direct = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!url.getHost().endsWith("events.example"))
                    return new URL(direct, url.toExternalForm()).openConnection();
                // Keeps the path and query, but sends them over plain http to the current server's
                // port.
                return new URL("http://127.0.0.1:" + current.server.getAddress().getPort() + url.getFile()).openConnection();
            }
        });
    }
}
