/*
 * Stand-in for the ad services (CK ad server, Jalvaren ad server): one plain HTTP server on
 * 127.0.0.1, port 80 and 443 (a self-signed key in stubs/). The JVM resolves the code's host names
 * here through stubs/hosts. Each service registers its paths; every request is recorded.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    /** One request as the server received it. */
    public static class Received {
        public final String method;
        public final String host;
        public final String path;
        public final String query;
        public final String body;

        Received(String method, String host, String path, String query, String body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + host + path + (query == null ? "" : "?" + query);
        }
    }

    private static StubServer instance;
    public final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
    /** path prefix to handler; the longest prefix wins */
    private final Map<String, HttpHandler> handlers = Collections.synchronizedMap(new TreeMap<String, HttpHandler>());
    private HttpServer http;
    private HttpsServer https;

    /** Starts the server once and registers the services. */
    public static synchronized StubServer start() {
        if (instance == null) {
            instance = new StubServer();
            try {
                instance.listen();
                resolveHosts();
                JalvarenService.register(instance);
                MobvistaService.register(instance);
                CkAdService.register(instance);
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server: " + e, e);
            }
        }
        return instance;
    }

    /**
     * Looks up the names of the hosts file once, here, and the JVM keeps them (sun.net.inetaddr.ttl
     * is -1): its hosts-file lookup reads the file through an interruptible channel and fails on a
     * thread whose interrupt flag is set, as Volley's workers are when the SDK restarts its queue on
     * each request; a device's resolver does not.
     */
    private static void resolveHosts() throws IOException {
        String file = System.getProperty("jdk.net.hosts.file");
        if (file == null) return;
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            String[] names = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < names.length; i++) InetAddress.getAllByName(names[i]);
        }
    }

    public static synchronized StubServer get() {
        return start();
    }

    public void handle(String pathPrefix, HttpHandler handler) {
        handlers.put(pathPrefix, handler);
    }

    /** The requests received so far whose path starts with the prefix. */
    public List<Received> receivedAt(String pathPrefix) {
        List<Received> out = new ArrayList<Received>();
        synchronized (received) {
            for (Received r : received) {
                if (r.path.startsWith(pathPrefix)) out.add(r);
            }
        }
        return out;
    }

    private void listen() throws Exception {
        HttpHandler root = this::dispatch;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        http.createContext("/", root);
        http.start();
        String store = System.getProperty("javax.net.ssl.trustStore");
        // Port 443 opens only when a trust store is configured; without one, https requests to the
        // stubbed host names find nothing listening.
        if (store != null) {
            KeyStore ks = KeyStore.getInstance("JKS");
            char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
            try (InputStream in = new FileInputStream(store)) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", root);
            https.start();
        }
    }

    private void dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = readAll(ex.getRequestBody());
        String host = ex.getRequestHeaders().getFirst("Host");
        received.add(new Received(ex.getRequestMethod(), host, path, ex.getRequestURI().getRawQuery(),
                new String(body, StandardCharsets.UTF_8)));
        HttpHandler best = null;
        int bestLength = -1;
        synchronized (handlers) {
            for (Map.Entry<String, HttpHandler> e : handlers.entrySet()) {
                // Routing looks only at the path, so every host name resolved here shares one
                // prefix table. The Host header is recorded but chooses nothing, unlike separate
                // real servers, where each host answers only its own paths.
                if (path.startsWith(e.getKey()) && e.getKey().length() > bestLength) {
                    best = e.getValue();
                    bestLength = e.getKey().length();
                }
            }
        }
        try {
            if (best == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                ex.setAttribute("body", body);
                best.handle(ex);
            }
        } finally {
            ex.close();
        }
    }

    /** The request body, as dispatch read it. */
    public static String body(HttpExchange ex) {
        byte[] body = (byte[]) ex.getAttribute("body");
        return body == null ? "" : new String(body, StandardCharsets.UTF_8);
    }

    public static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    /** Answers a PNG of one colour. */
    public static void sendPng(HttpExchange ex, int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
