/*
 * Stand-in for a KostyKast media server, for runs and tests of KostyKast TV's server mode. It is
 * not the real server: HTTPS on loopback with a self-signed certificate for localhost that it makes
 * with the JDK's keytool when it starts, /api/health naming itself KostyKast, and a minimal page.
 *
 * Start from anywhere: java stubs/MediaServer.java [port]   (0 picks a free port)
 * It prints its address, then the trust store (PKCS12, password "changeit") that a JVM needs to
 * trust it: -Djavax.net.ssl.trustStore=<that file> -Djavax.net.ssl.trustStorePassword=changeit
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MediaServer {
    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        Path store = Files.createTempDirectory("kostykast-media-server").resolve("localhost.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", "changeit").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool could not make the certificate");

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store.toFile())) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                args.length > 0 ? Integer.parseInt(args[0]) : 8443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if ("/api/health".equals(path)) {
                send(exchange, 200, "application/json", "{\"name\":\"KostyKast\"}");
            } else if ("/".equals(path)) {
                send(exchange, 200, "text/html; charset=utf-8", "<!doctype html><title>KostyKast</title>"
                        + "<div id=\"root\"><div class=\"topbar\">KostyKast media server</div></div>");
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        });
        server.start();
        System.out.println("https://localhost:" + server.getAddress().getPort());
        System.out.println(store);
    }

    static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
