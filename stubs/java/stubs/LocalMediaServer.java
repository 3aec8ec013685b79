/*
 * Stand-in for the remote hosts the app talks to (a podcast host, an audio file host and a
 * Shoutcast-style live-stream server), none of which can be had here. Runs and tests start it on
 * 127.0.0.1. It serves:
 *   /audio/<name>        a short silent MP3 (audio/mpeg)
 *   /slow/<name>         the same bytes, sent slowly (for cancelling a download)
 *   /html/<name>         an HTML page (a MIME type the downloader refuses)
 *   /feed/<name>.xml     an RSS 2.0 feed whose three items enclose /audio/<name>-<i>.mp3
 *   /stream/<name>       an endless live MP3 stream; each open connection is a listener
 *   /7.html              the Shoutcast v1 status line of the live streams:
 *                        current,status,peak,max,unique,bitrate,song title
 * Anything else answers 404. Not part of the app.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public final class LocalMediaServer implements HttpHandler {
    /** One MPEG-1 Layer III frame: 128 kbit/s, 44.1 kHz, no padding, zero side info (silence). */
    private static final int FRAME_SIZE = 417;
    private static final int BITRATE = 128;

    private final HttpServer server;
    private final Set<String> uniqueListeners = new HashSet<String>();
    private int currentListeners;
    private int peakListeners;
    private int maxListeners = 100;
    private String songTitle = "Live";

    private LocalMediaServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free one. */
    public static LocalMediaServer start(int port) throws IOException {
        return new LocalMediaServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void setSongTitle(String title) {
        songTitle = title;
    }

    public synchronized void setMaxListeners(int max) {
        maxListeners = max;
    }

    public synchronized int getCurrentListeners() {
        return currentListeners;
    }

    /** Silent MP3 bytes: the given number of frames. */
    public static byte[] silentMp3(int frames) {
        byte[] data = new byte[frames * FRAME_SIZE];
        for (int i = 0; i < frames; i++) {
            int at = i * FRAME_SIZE;
            data[at] = (byte) 0xFF;
            data[at + 1] = (byte) 0xFB;
            data[at + 2] = (byte) 0x90;
            data[at + 3] = (byte) 0x64;
        }
        return data;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/audio/")) {
                send(exchange, 200, "audio/mpeg", silentMp3(80));
            } else if (path.startsWith("/slow/")) {
                sendSlowly(exchange);
            } else if (path.startsWith("/html/")) {
                send(exchange, 200, "text/html", "<html><body>Not audio</body></html>".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/feed/") && path.endsWith(".xml")) {
                String name = path.substring("/feed/".length(), path.length() - ".xml".length());
                send(exchange, 200, "application/rss+xml", feed(name).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/stream/")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", status().getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static void sendSlowly(HttpExchange exchange) throws IOException {
        byte[] body = silentMp3(200);
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        try {
            for (int at = 0; at < body.length; at += FRAME_SIZE) {
                out.write(body, at, FRAME_SIZE);
                out.flush();
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the client went away
        }
        out.close();
    }

    private String feed(String name) {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
           .append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n")
           .append("<channel><title>").append(name).append("</title>\n");
        for (int i = 1; i <= 3; i++) {
            xml.append("<item><title>").append(name).append(" episode ").append(i).append("</title>")
               .append("<description>Episode ").append(i).append(" of ").append(name).append("</description>")
               .append("<itunes:author>Local host</itunes:author>")
               .append("<pubDate>Mon, 0").append(i).append(" Jun 2015 10:00:00 GMT</pubDate>")
               .append("<enclosure url=\"").append(url("/audio/" + name + "-" + i + ".mp3"))
               .append("\" type=\"audio/mpeg\" length=\"").append(80 * FRAME_SIZE).append("\"/></item>\n");
        }
        return xml.append("</channel></rss>\n").toString();
    }

    private synchronized String status() {
        // The second field is always 1 here, whatever is connected, while a Shoutcast v1 server
        // reports 0 in that place when no source is feeding the stream.
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + maxListeners + ","
                + uniqueListeners.size() + "," + BITRATE + "," + songTitle + "</body></html>";
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            // maxListeners only shows up in the status line. Every connection is accepted and
            // counted even past it, whereas a Shoutcast server turns listeners away once the
            // maximum is reached.
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            // The request's Icy-MetaData header is ignored and no icy-metaint header is sent, so
            // song titles are never interleaved in the audio as a Shoutcast server does for
            // clients that ask. The title can be read only through /7.html.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] second = silentMp3(38);
            while (true) {
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException e) {
            // the listener hung up
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    /** Runs the server in the foreground: {@code LocalMediaServer [port]} (default 8089). */
    public static void main(String[] args) throws IOException {
        LocalMediaServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Serving on " + server.url("/"));
    }
}
