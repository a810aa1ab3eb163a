import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Plain stand-in for the GPS game server, which is not to be had here: an HTTP server on localhost
 * that keeps each posted ghost under its sender and opponent, in memory.
 *
 * POST /ghost?player=P&opponent=O  P posts a ghost (the request body) for O
 * GET  /ghost?player=P&opponent=O  the ghost O posted for P, or 404
 * GET  /opponents?player=P         the players who posted for P, one a line
 *
 * Start: java stubs/gps-server/GpsServer.java PORT
 */
public class GpsServer {
    /** ghosts.get(opponent).get(sender) is the ghost sender posted for opponent. */
    private final Map<String, Map<String, String>> ghosts = new HashMap<>();

    public static HttpServer start(int port) throws IOException {
        GpsServer gps = new GpsServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ghost", gps::ghost);
        server.createContext("/opponents", gps::opponents);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("GPS server stand-in on http://localhost:" + server.getAddress().getPort() + "/");
    }

    private synchronized void ghost(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String player = query.get("player"), opponent = query.get("opponent");
        if (player == null || opponent == null) {
            reply(exchange, 400, "player and opponent are needed\n");
        } else if ("POST".equals(exchange.getRequestMethod())) {
            String data = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            ghosts.computeIfAbsent(opponent, k -> new TreeMap<>()).put(player, data);
            reply(exchange, 200, "");
        } else {
            String data = ghosts.getOrDefault(player, Map.of()).get(opponent);
            reply(exchange, data == null ? 404 : 200, data == null ? "no ghost of " + opponent + " for " + player + "\n" : data);
        }
    }

    private synchronized void opponents(HttpExchange exchange) throws IOException {
        StringBuilder list = new StringBuilder();
        for (String sender : ghosts.getOrDefault(query(exchange).get("player"), Map.of()).keySet()) {
            list.append(sender).append('\n');
        }
        reply(exchange, 200, list.toString());
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
