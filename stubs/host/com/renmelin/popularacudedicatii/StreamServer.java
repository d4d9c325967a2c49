package com.renmelin.popularacudedicatii;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the stations' stream servers, on this machine (http://localhost:8907), for the tests and the
 * launcher. It serves:
 * <ul>
 * <li>/radioNNNNNN.pls and /radioNNNNNN.m3u: a station's playlist file, listing its two streams;</li>
 * <li>/stream/radioNNNNNN/N: a stream (a few kilobytes of audio/mpeg);</li>
 * <li>/7.html: the Shoutcast-style statistics, computed from the streams it has served: listeners now, the
 * peak, its capacity, distinct listeners, bitrate and the title of the stream last asked for;</li>
 * <li>/audio/NAME: a file to download (audio/mpeg), and /page.html, a web page (text/html).</li>
 * </ul>
 */
public final class StreamServer {
    public static final int PORT = 8907;
    public static final String BASE_URL = "http://localhost:" + PORT;
    static final int CAPACITY = 100;
    static final int BITRATE = 128;
    private static final Pattern STATION = Pattern.compile("/(radio\\d{6})\\.(pls|m3u)");
    private static final Pattern STREAM = Pattern.compile("/stream/(radio\\d{6})/(\\d+)");
    /** Marks the server in the JVM's properties, which every test sandbox's class loader shares. */
    private static final String RUNNING = "com.renmelin.popularacudedicatii.StreamServer";

    private final HttpServer server;
    private int currentListeners;
    private int peakListeners;
    private final Set<String> listeners = new HashSet<>();
    private String songTitle = "";

    private StreamServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once for this process; later calls, from any class loader, find it running. */
    public static void start() throws IOException {
        synchronized (System.class) {
            if (System.getProperties().get(RUNNING) == null) System.getProperties().put(RUNNING, new StreamServer().server);
        }
    }

    /** The title the server gives a station's stream N. */
    public static String streamTitle(String station, int n) {
        return "Radio " + station.substring("radio".length()) + " - stream " + n;
    }

    public static String streamUrl(String station, int n) {
        return BASE_URL + "/stream/" + station + "/" + n;
    }

    /** A file of the given size, the same bytes each time. */
    public static byte[] audioBytes(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 31 + 7);
        return bytes;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher station = STATION.matcher(path);
        Matcher stream = STREAM.matcher(path);
        if (station.matches()) {
            String name = station.group(1);
            StringBuilder text = new StringBuilder();
            if (station.group(2).equals("pls")) {
                text.append("[playlist]\nNumberOfEntries=2\n");
                for (int n = 1; n <= 2; n++) {
                    text.append("File").append(n).append('=').append(streamUrl(name, n)).append('\n')
                            .append("Title").append(n).append('=').append(streamTitle(name, n)).append('\n')
                            .append("Length").append(n).append("=-1\n");
                }
                text.append("Version=2\n");
            } else {
                text.append("#EXTM3U\n");
                for (int n = 1; n <= 2; n++) {
                    text.append("#EXTINF:-1,").append(streamTitle(name, n)).append('\n').append(streamUrl(name, n)).append('\n');
                }
            }
            send(exchange, 200, "audio/x-scpls", text.toString().getBytes(StandardCharsets.UTF_8));
        } else if (stream.matches()) {
            synchronized (this) {
                currentListeners++;
                peakListeners = Math.max(peakListeners, currentListeners);
                listeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
                songTitle = streamTitle(stream.group(1), Integer.parseInt(stream.group(2)));
            }
            try {
                send(exchange, 200, "audio/mpeg", audioBytes(4096));
            } finally {
                synchronized (this) {
                    currentListeners--;
                }
            }
        } else if (path.equals("/7.html")) {
            String stats;
            synchronized (this) {
                // The status field is always 1 in this stub, whereas a Shoutcast server reports 0
                // when no source is connected.
                stats = currentListeners + "," + 1 + "," + peakListeners + "," + CAPACITY + "," + listeners.size()
                        + "," + BITRATE + "," + songTitle;
            }
            send(exchange, 200, "text/html", ("<html><body>" + stats + "</body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/audio/")) {
            send(exchange, 200, "audio/mpeg", audioBytes(64 * 1024));
        } else if (path.equals("/page.html")) {
            send(exchange, 200, "text/html", "<html><body>Not audio</body></html>".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
