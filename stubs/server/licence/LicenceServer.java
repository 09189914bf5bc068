/*
 * Stand-in for the remote licence server, which can't be had here: a loopback server that always
 * refuses, and the routing of this JVM's https: URLs to it.
 */
package licence;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

public final class LicenceServer {

    private static final String PORT = "licence.server.port";

    private LicenceServer() {}

    /** Starts the server and routes https: to it, once per JVM. */
    public static synchronized void routeHttps() throws IOException {
        if (System.getProperty(PORT) != null) return;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", LicenceServer::refuse);
        server.start();
        int port = server.getAddress().getPort();
        System.setProperty(PORT, String.valueOf(port));
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                return new URL("http", "127.0.0.1", port, u.getFile()).openConnection();
            }
        });
    }

    /** A GET gets a first line that is never "ok"; a POST gets JSON naming why its code is refused. */
    private static void refuse(HttpExchange exchange) throws IOException {
        String reply = "not_found";
        if ("POST".equals(exchange.getRequestMethod())) {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean hasCode = false;
            for (String field : form.split("&")) {
                String[] kv = field.split("=", 2);
                hasCode |= "code".equals(URLDecoder.decode(kv[0], StandardCharsets.UTF_8))
                        && kv.length == 2 && !kv[1].isEmpty();
            }
            reply = "{\"ok\":false,\"reason\":\"" + (hasCode ? "not_found" : "missing_code") + "\"}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
