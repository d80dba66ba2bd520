package com.telderen.lagunaziamarwianaterdiamsepioffline;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the web servers that the app's remote tracks live on: a small HTTP server on
 * loopback that serves the bodies put into it, each with its media type, and counts the
 * requests and remembers the Accept header of the last one. For trying it by hand:
 * {@code java stubs/servers/.../HttpStandIn.java 8080 /song.ogg song.ogg audio/ogg}.
 */
public class HttpStandIn implements Closeable {
    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    public volatile String lastAccept;
    public final AtomicInteger requests = new AtomicInteger();
    /**
     * When set, a body is sent only once the latch opens (its headers go out at once).
     */
    public volatile CountDownLatch hold;

    public HttpStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /**
     * Serves body with the media type at path; a null body answers 404 again.
     */
    public void put(String path, String mediaType, byte[] body) {
        if (body == null) {
            bodies.remove(path);
        } else {
            bodies.put(path, body);
            types.put(path, mediaType);
        }
    }

    public String url(String path) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    /**
     * Every method gets the same answer and Range is ignored, so a body always comes whole with
     * 200, where many web servers answer a range with 206.
     */
    private void answer(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        lastAccept = exchange.getRequestHeaders().getFirst("Accept");
        String path = exchange.getRequestURI().getPath();
        byte[] body = bodies.get(path);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", types.get(path));
            exchange.sendResponseHeaders(200, body.length);
            if (hold != null) {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        HttpStandIn standIn = new HttpStandIn(Integer.parseInt(args[0]));
        standIn.put(args[1], args[3], Files.readAllBytes(Paths.get(args[2])));
        System.out.println("serving " + standIn.url(args[1]));
    }
}
