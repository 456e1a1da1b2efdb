/*
 * Stand-in for the receipt template server, which this machine cannot reach. Not the real server:
 * a small working replacement on the JDK's own HTTP server, serving stores from a folder.
 *
 *   java stubs/TemplateServer.java <port> <stores folder>
 *
 * Each store is a folder <stores>/<storeId>/ with template.json (the bare template document,
 * {"templateFormatVersion": .., "blocks": [..]}) and optionally logo.png. Served under any base
 * path, e.g. http://127.0.0.1:<port>/api/v3:
 *   GET <base>/store/{storeId}/receipt-template  (Authorization: Bearer <token>)
 *       401 without a token, 404 without a template, 304 when If-None-Match matches the ETag,
 *       else 200 {"data": {...template, "storeLogo": "<base>/store/{storeId}/logo"}} with an ETag
 *       computed from the template file's content.
 *   GET <base>/store/{storeId}/logo  the logo's bytes, or 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateServer {
    private static final Pattern ROUTE =
            Pattern.compile("(.*)/store/([A-Za-z0-9_-]{1,64})/(receipt-template|logo)");

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path stores = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, stores);
            } catch (Exception e) {
                send(exchange, 500, null, new byte[0]);
            }
        });
        server.start();
        System.out.println("Template server on http://127.0.0.1:" + port + "/api/v3, stores in " + stores);
    }

    private static void handle(HttpExchange exchange, Path stores) throws Exception {
        Matcher route = ROUTE.matcher(exchange.getRequestURI().getPath());
        if (!"GET".equals(exchange.getRequestMethod()) || !route.matches()) {
            send(exchange, 404, null, new byte[0]);
            return;
        }
        Path store = stores.resolve(route.group(2));
        if (route.group(3).equals("logo")) {
            Path logo = store.resolve("logo.png");
            if (!Files.isRegularFile(logo)) send(exchange, 404, null, new byte[0]);
            else send(exchange, 200, "image/png", Files.readAllBytes(logo));
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
            send(exchange, 401, null, new byte[0]);
            return;
        }
        Path template = store.resolve("template.json");
        if (!Files.isRegularFile(template)) {
            send(exchange, 404, null, new byte[0]);
            return;
        }
        byte[] content = Files.readAllBytes(template);
        String etag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content)) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            send(exchange, 304, null, null);
            return;
        }
        // The template is a JSON object: the logo's URL goes in as one more member before its end.
        String document = new String(content, StandardCharsets.UTF_8).trim();
        if (Files.isRegularFile(store.resolve("logo.png"))) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            String logoUrl = "http://" + host + route.group(1) + "/store/" + route.group(2) + "/logo";
            document = document.substring(0, document.lastIndexOf('}')) + ",\"storeLogo\":\"" + logoUrl + "\"}";
        }
        send(exchange, 200, "application/json", ("{\"data\":" + document + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }
}
