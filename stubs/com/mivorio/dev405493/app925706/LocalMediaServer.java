package com.mivorio.dev405493.app925706;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the internet servers the app talks to: the podcast host, the file host and the
 * live stream server. For runs and tests only: a small JDK HttpServer on 127.0.0.1 that serves
 * the files of a folder (stubs/media), streams /live, the folder's stream.wav sent over and
 * over until the listener hangs up, and answers /7.html with the stream's SHOUTcast-style stats,
 * counted from the listeners it serves. The app's lists name ordinary http URLs; runs and tests point those at this
 * server with the JVM's http.proxyHost and http.proxyPort settings (useAsProxy), or use
 * http://127.0.0.1 URLs in lists they build.
 */
public class LocalMediaServer {

    /** The most listeners the stream takes, as its stats tell. */
    private static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final File root;
    private final Set<String> listenerAddresses = ConcurrentHashMap.newKeySet();
    private int listeners;
    private int peakListeners;

    public LocalMediaServer(File root) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serveFile);
        server.createContext("/live", this::serveStream);
        server.createContext("/7.html", this::serveStats);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** An http URL of this server for the path. */
    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    /** Sends the JVM's http requests for other hosts to this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** Answers with the file at the request's path, a folder's list of files as a page, or 404. */
    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.exists() || !file.getPath().startsWith(root.getPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        if (file.isDirectory()) {
            StringBuilder page = new StringBuilder("<html><body>");
            for (String name : file.list()) {
                page.append("<a href=\"").append(name).append("\">").append(name).append("</a><br>");
            }
            byte[] bytes = page.append("</body></html>").toString().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    /** Sends the stream file again and again, a piece every 100 ms, until the listener leaves. */
    private void serveStream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(new File(root, "stream.wav").toPath());
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            for (int offset = 0; ; offset = (offset + 1024) % audio.length) {
                out.write(audio, offset, Math.min(1024, audio.length - offset));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener hung up.
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    /**
     * Answers "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song
     * title"; the bitrate is the stream file's, from its WAV header, and the song is its name.
     */
    private void serveStats(HttpExchange exchange) throws IOException {
        byte[] header = Arrays.copyOf(Files.readAllBytes(new File(root, "stream.wav").toPath()), 32);
        int bytesPerSecond = ByteBuffer.wrap(header, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        String stats;
        synchronized (this) {
            // The stream status is fixed at 1 and the song title at stream, unlike a SHOUTcast
            // server, whose 7.html reports status 0 while no source is connected and carries the
            // title the source last sent.
            stats = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listenerAddresses.size()
                    + "," + (bytesPerSecond * 8 / 1000) + ",stream";
        }
        byte[] page = ("<html><body>" + stats + "</body></html>").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) {
            return "application/rss+xml";
        } else if (name.endsWith(".html")) {
            return "text/html";
        } else if (name.endsWith(".wav")) {
            return "audio/wav";
        }
        return "application/octet-stream";
    }
}
