package com.telderen.lagunaziamarwianaterdiamsepioffline;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for a Shoutcast (version 1) streaming server on loopback. It serves only the status
 * page, /7.html, and builds it from its own state: current listeners, stream status, peak and
 * maximum listeners, unique listeners, bitrate and the song title. For trying it by hand:
 * {@code java stubs/servers/.../ShoutcastStandIn.java 8000}.
 */
public class ShoutcastStandIn implements Closeable {
    public volatile int currentListeners = 12;
    public volatile int online = 1;
    public volatile int peakListeners = 40;
    public volatile int maxListeners = 100;
    public volatile int uniqueListeners = 9;
    public volatile int bitrate = 128;
    public volatile String songTitle = "Evening Tide";
    public final AtomicInteger statusRequests = new AtomicInteger();
    private final HttpServer server;

    public ShoutcastStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Only /7.html is served; the stream URL gets 404, where a real Shoutcast server sends
        // audio.
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] page = ("<html><body>" + currentListeners + "," + online + "," + peakListeners + ","
                    + maxListeners + "," + uniqueListeners + "," + bitrate + "," + songTitle
                    + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            OutputStream out = exchange.getResponseBody();
            out.write(page);
            out.close();
        });
        server.start();
    }

    /**
     * The address of the stream whose status this server reports.
     */
    public String streamUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/stream";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("stream " + new ShoutcastStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8000).streamUrl());
    }
}
