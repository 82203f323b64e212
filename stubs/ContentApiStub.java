package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for two outside servers that cannot be had here: the app's content API and its sign-in
 * server's token endpoint, both on 127.0.0.1.
 * <p>
 * GET /api/v1/content/notifications/PATH answers the file CONTENT_DIR/PATH.json (query ignored),
 * only with "Authorization: Bearer ACCESS_TOKEN" (else 401), 404 when there is no such file.
 * POST /auth/realms/REALM/protocol/openid-connect/token with grant_type=refresh_token and the right
 * refresh_token answers a new random access token, which becomes the current one; else 400.
 * <p>
 * Run: java stubs/ContentApiStub.java PORT CONTENT_DIR ACCESS_TOKEN REFRESH_TOKEN
 */
public class ContentApiStub {

    private static final String CONTENT_PREFIX = "/api/v1/content/notifications/";

    private final Path contentDir;
    private final String refreshToken;
    private volatile String accessToken;
    private HttpServer server;

    public ContentApiStub(Path contentDir, String accessToken, String refreshToken) {
        this.contentDir = contentDir;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    /** Starts listening on 127.0.0.1; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status = 404;
        String body = "{}";
        if (method.equals("GET") && path.startsWith(CONTENT_PREFIX)) {
            Path file = contentDir.resolve(path.substring(CONTENT_PREFIX.length()) + ".json");
            if (!("Bearer " + accessToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else if (Files.isRegularFile(file)) {
                status = 200;
                body = Files.readString(file);
            }
        } else if (method.equals("POST") && path.startsWith("/auth/realms/") && path.endsWith("/protocol/openid-connect/token")) {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if ("refresh_token".equals(form.get("grant_type")) && refreshToken.equals(form.get("refresh_token"))) {
                accessToken = UUID.randomUUID().toString();
                status = 200;
                // The success body carries only access_token. The OAuth 2.0 token endpoint this
                // path follows must also return token_type, so code reading that field gets
                // nothing here.
                body = "{\"access_token\": \"" + accessToken + "\"}";
            } else {
                status = 400;
                body = "{\"error\": \"invalid_grant\"}";
            }
        }
        System.out.println(method + " " + exchange.getRequestURI() + " -> " + status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> values = new HashMap<>();
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: java stubs/ContentApiStub.java PORT CONTENT_DIR ACCESS_TOKEN REFRESH_TOKEN");
            System.exit(2);
        }
        ContentApiStub stub = new ContentApiStub(Paths.get(args[1]), args[2], args[3]);
        System.out.println("content API and token endpoint stand-in on 127.0.0.1:" + stub.start(Integer.parseInt(args[0])));
    }
}
