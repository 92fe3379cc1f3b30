// Stands in for the SDK's server (which can't be had here), for tests, the example and by hand.
// It listens on 127.0.0.1 only, serves the configuration and group lists it is given, keeps what
// the SDK posts to it, answers every request with a Date header, and refuses the developer-mode
// pairing check. Run alone: java stubs/server/ServerStub.java [port] [config.json]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Each request goes through handle. A GET is logged, then matched against the group lists by its
 * path alone, then by path plus query; otherwise it gets the configuration, or 404 while none is
 * set. A POST is routed by its trimmed body: an empty one drains all queued commands into one JSON
 * array (204 if none were queued), one starting with '[' is kept as an upload, one starting with
 * '{' as a message, and anything else as a refused pairing (403). Any other method gets 405. Each
 * recorded list is locked on itself, and its getter returns a copy.
 */
public final class ServerStub {
    private final HttpServer server;
    private final Map<String, String> groupLists = new ConcurrentHashMap<>();
    private final List<String> commands = new ArrayList<>();
    private final List<String> uploads = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> pairingRequests = new ArrayList<>();
    private final List<String> gets = new ArrayList<>();
    private volatile String config;
    private volatile boolean verbose;

    private ServerStub(HttpServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1 at the given port (0 = any free port). */
    public static ServerStub start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ServerStub stub = new ServerStub(http);
        http.createContext("/", stub::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "server-stub");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        return stub;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    /** The configuration served to any GET that is not a registered group list (null: 404). */
    public void setConfig(String jsonText) {
        config = jsonText;
    }

    /** A group list served (200) to GETs on this path. */
    public void setGroupList(String path, String jsonArrayText) {
        groupLists.put(path, jsonArrayText);
    }

    /** A command handed to the next live-channel poll. */
    public void queueCommand(String jsonObjectText) {
        synchronized (commands) {
            commands.add(jsonObjectText);
        }
    }

    public List<String> uploads() {
        return copy(uploads);
    }

    public List<String> messages() {
        return copy(messages);
    }

    public List<String> pairingRequests() {
        return copy(pairingRequests);
    }

    /** The path (and query) of each GET served, configuration or group list. */
    public List<String> gets() {
        return copy(gets);
    }

    private static List<String> copy(List<String> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    private void keep(List<String> list, String kind, String body) {
        synchronized (list) {
            list.add(body);
        }
        if (verbose) {
            System.out.println(kind + ": " + body);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String body = readBody(exchange.getRequestBody());
            String method = exchange.getRequestMethod();
            if ("GET".equals(method)) {
                String path = exchange.getRequestURI().getPath();
                String query = exchange.getRequestURI().getRawQuery();
                keep(gets, "GET", query == null ? path : path + "?" + query);
                String list = groupLists.get(path);
                if (list == null && query != null) {
                    list = groupLists.get(path + "?" + query);
                }
                if (list != null) {
                    reply(exchange, 200, list);
                } else {
                    String current = config;
                    reply(exchange, current == null ? 404 : 200, current);
                }
                return;
            }
            if (!"POST".equals(method)) {
                reply(exchange, 405, null);
                return;
            }
            String text = body.trim();
            if (text.isEmpty()) {
                String answer;
                synchronized (commands) {
                    answer = commands.isEmpty() ? null : "[" + String.join(",", commands) + "]";
                    commands.clear();
                }
                reply(exchange, answer == null ? 204 : 200, answer);
            } else if (text.startsWith("[")) {
                keep(uploads, "upload", body);
                reply(exchange, 200, null);
            } else if (text.startsWith("{")) {
                keep(messages, "message", body);
                reply(exchange, 200, null);
            } else {
                keep(pairingRequests, "pairing (refused)", body);
                reply(exchange, 403, null);
            }
        } finally {
            exchange.close();
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        exchange.getResponseHeaders().set("Date",
                DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
                        .format(ZonedDateTime.now(ZoneOffset.UTC)));
        if (body == null || status == 204) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        ServerStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        stub.verbose = true;
        if (args.length > 1) {
            stub.setConfig(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        }
        System.out.println("serving at " + stub.url());
    }
}
