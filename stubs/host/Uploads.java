/*
 * Part of the platform stand-in: the temporary store of files a user uploads. It serves them over
 * HTTP on this machine (host from the setting "kd.upload.host", default the loopback address; a free
 * port), so a plug-in fetches them as it would from the platform; an upload event carries their URLs.
 */
package host;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpServer;

public final class Uploads {
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static final AtomicLong SEQ = new AtomicLong();
    private static HttpServer server;

    private Uploads() {
    }

    /** Keeps an uploaded file and returns the URL it is fetched from. */
    public static synchronized String put(String name, byte[] content) {
        if (server == null) {
            start();
        }
        String path = "/tempfile/" + SEQ.incrementAndGet() + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8);
        FILES.put(path, content);
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort() + path;
    }

    private static void start() {
        try {
            String host = System.getProperty("kd.upload.host", InetAddress.getLoopbackAddress().getHostAddress());
            server = HttpServer.create(new InetSocketAddress(host, 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/tempfile/", exchange -> {
            byte[] body = FILES.get(exchange.getRequestURI().getRawPath());
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** Stops serving (at the end of a run). */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }
}
