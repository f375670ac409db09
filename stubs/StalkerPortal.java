/*
 * Stand-in for a Stalker (Ministra) IPTV portal, for runs and tests of KostyKast TV's portal
 * transport. It is not the real portal: plain HTTP on loopback, only the three API actions the
 * page uses (handshake, get_all_channels, create_link), channels read from stubs/channels.tsv, and
 * every channel's stream is the placeholder clip of the bundled page.
 *
 * Start from the repository root: java stubs/StalkerPortal.java [port]   (0 picks a free port)
 * It prints the Portal URL to enter in Portal settings.
 */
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
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StalkerPortal {
    static final Path CHANNELS = Path.of("stubs/channels.tsv");
    static final Path CLIP = Path.of("src/main/assets/web/offline.mp4");
    static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    static final SecureRandom random = new SecureRandom();
    static String base;

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                args.length > 0 ? Integer.parseInt(args[0]) : 8088), 0);
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/stalker_portal/";
        server.createContext("/stalker_portal/server/load.php", StalkerPortal::api);
        server.createContext("/stalker_portal/stream/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "video/mp4");
            send(exchange, 200, Files.readAllBytes(CLIP));
        });
        server.start();
        System.out.println(base + "c/");
    }

    static void api(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String action = query.getOrDefault("type", "") + "/" + query.getOrDefault("action", "");
        String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if ("stb/handshake".equals(action)) {
            if (!cookie.matches("(?:.*;\\s*)?mac=(?:[0-9A-Fa-f]{2}(?:%3A|:)){5}[0-9A-Fa-f]{2}(?:;.*)?")) {
                send(exchange, 401, json("{\"error\":\"the mac cookie is missing\"}"));
                return;
            }
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            StringBuilder token = new StringBuilder();
            for (byte b : bytes) token.append(String.format("%02X", b));
            tokens.add(token.toString());
            send(exchange, 200, json("{\"js\":{\"token\":\"" + token + "\"}}"));
        } else if (!auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            send(exchange, 401, json("{\"error\":\"Authorization failed.\"}"));
        } else if ("itv/get_all_channels".equals(action)) {
            StringBuilder data = new StringBuilder();
            for (String line : Files.readAllLines(CHANNELS, StandardCharsets.UTF_8)) {
                String[] channel = line.split("\t", 2);
                if (channel.length < 2) continue;
                data.append(data.length() == 0 ? "" : ",").append("{\"id\":\"").append(channel[0])
                        .append("\",\"name\":\"").append(channel[1].replace("\\", "\\\\").replace("\"", "\\\""))
                        .append("\",\"cmd\":\"ffrt http://localhost/ch/").append(channel[0]).append("\"}");
            }
            send(exchange, 200, json("{\"js\":{\"data\":[" + data + "]}}"));
        } else if ("itv/create_link".equals(action)) {
            String id = query.getOrDefault("cmd", "").replaceAll(".*/ch/", "");
            if (!id.matches("[0-9A-Za-z_-]+")) {
                send(exchange, 404, json("{\"error\":\"no such channel\"}"));
                return;
            }
            send(exchange, 200, json("{\"js\":{\"id\":\"" + id + "\",\"cmd\":\"ffmpeg " + base + "stream/" + id + ".mp4\"}}"));
        } else {
            send(exchange, 404, json("{\"error\":\"unknown action\"}"));
        }
    }

    static byte[] json(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
