// Stand-in for the app's JSON web service (https://api.example/RestServiceImpl.svc): a small HTTP
// server on the loopback address.
package com.zalvirex.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Answers POST /RestServiceImpl.svc/&lt;Method&gt; (a JSON request) with {"response": {success,
 * message, result}} from {@link StandInService}, and GET /images/&lt;file&gt; with the image files
 * of the seed's folder. Binds 127.0.0.1 only.
 * <p>
 * Command line: {@code StandInServer PORT SEED_FILE WARN_BELOW BLOCK_BELOW}, e.g.
 * {@code 8080 stubs/server/seed/seed.json 1.0 0.5}: app versions below BLOCK_BELOW are blocked,
 * below WARN_BELOW warned. Tests use {@link #start} and {@link #stop}.
 */
public class StandInServer {

    private static final String SERVICE_PATH = "/RestServiceImpl.svc/";
    private static final String IMAGES_PATH = "/images/";

    private final HttpServer server;
    private final StandInService service;
    private final File imageDir;

    private StandInServer(HttpServer server, StandInService service, File imageDir) {
        this.server = server;
        this.service = service;
        this.imageDir = imageDir;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: StandInServer PORT SEED_FILE WARN_BELOW BLOCK_BELOW");
            System.exit(2);
        }
        StandInServer server = start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
        System.out.println("Stand-in server listening on " + server.getBaseUrl());
    }

    /** Loads the seed and starts serving on the port (0: any free port). */
    public static StandInServer start(int port, File seed, String warnBelow, String blockBelow) throws IOException {
        StandInService service = new StandInService(seed, warnBelow, blockBelow);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StandInServer server = new StandInServer(http, service, seed.getAbsoluteFile().getParentFile());
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT, what the app's zalvirex.server.url is set to. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs on the server's one dispatcher thread, so the service sees one call at a time. */
    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        try {
            if (method.equals("GET") && path.startsWith(IMAGES_PATH)) {
                String name = path.substring(IMAGES_PATH.length());
                File file = new File(imageDir, name);
                String type = name.endsWith(".png") ? "image/png"
                        : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : null;
                if (type == null || name.contains("/") || !file.isFile()) {
                    send(exchange, 404, "text/plain", "No such image");
                } else {
                    send(exchange, 200, type, Files.readAllBytes(file.toPath()));
                }
            } else if (method.equals("POST") && path.startsWith(SERVICE_PATH)) {
                JsonObject request;
                try {
                    request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                            StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (RuntimeException e) {
                    send(exchange, 400, "text/plain", "The body is no JSON object");
                    return;
                }
                String host = exchange.getRequestHeaders().getFirst("Host");
                JsonObject response = service.call(path.substring(SERVICE_PATH.length()), request,
                        host == null ? getBaseUrl() : "http://" + host);
                if (response == null) {
                    send(exchange, 404, "text/plain", "No such method");
                } else {
                    JsonObject body = new JsonObject();
                    body.add("response", response);
                    send(exchange, 200, "application/json; charset=utf-8", body.toString());
                }
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        } catch (RuntimeException e) {
            // A request missing a field the method needs.
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        send(exchange, status, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
