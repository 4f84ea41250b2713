/*
 * Stand-in for the remote music host and the live SHOUTcast server that the app's track lists name
 * (http://localhost:8089/...). It is not part of the app. It uses only the JDK's HTTP server and
 * makes its audio itself (8 kHz, 8-bit mono WAV tones), so it needs no files:
 *
 *   /music/song1.wav, song2.wav, song3.wav  tracks to stream, download or set as ringtone
 *   /playlist.m3u                           an M3U list of some of them, with #EXTINF titles and the stream
 *   /plain.m3u                              an M3U list without #EXTINF lines
 *   /stream                                 a live stream: audio to each client until it disconnects
 *   /7.html                                 the stream's SHOUTcast v1 status page, from its own state
 *
 * Run alone:  java stubs/media/mediaserver/MediaServer.java [port]      (default port 8089)
 * From tests: MediaServer server = MediaServer.start(MediaServer.PORT); ... server.stop();
 */
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class MediaServer {

    /** The port that the app's track lists name. */
    public static final int PORT = 8089;
    /** Bytes a second of the 8 kHz, 8-bit mono audio: 64 kbps. */
    static final int BYTES_PER_SECOND = 8000;
    static final int MAX_LISTENERS = 32;
    /** The live stream's songs, each on air for SONG_SECONDS; a title may hold commas. */
    static final String[] SONGS = {"Stand-in DJ - Night Drive, Part 1", "Stand-in DJ - Morning Run", "Stand-in DJ - Echoes, Loops, and Bass"};
    static final int SONG_SECONDS = 30;
    /** The tracks: name to tone frequency in Hz. Each lasts TRACK_SECONDS. */
    static final Map<String, Integer> TRACKS = new HashMap<String, Integer>();
    static final int TRACK_SECONDS = 8;

    static {
        TRACKS.put("song1.wav", 392);
        TRACKS.put("song2.wav", 494);
        TRACKS.put("song3.wav", 587);
    }

    private final HttpServer server;
    private final long startTime = System.currentTimeMillis();
    private final Set<HttpExchange> listeners = new HashSet<HttpExchange>();
    private final Set<String> listenerAddresses = new HashSet<String>();
    private int peakListeners;

    private MediaServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts a server on localhost at the port. If another process serves that port already (a
     * parallel test run), that one answers, and this returns a server whose stop() does nothing.
     */
    public static MediaServer start(int port) throws IOException {
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress("localhost", port), 50);
        } catch (BindException e) {
            return new MediaServer(null);
        }
        final MediaServer media = new MediaServer(http);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", exchange -> {
            try {
                media.handle(exchange);
            } catch (IOException e) {
                // the client went away
            } finally {
                exchange.close();
            }
        });
        http.start();
        return media;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("Media server stand-in on http://localhost:" + port + "/ (Ctrl-C stops it)");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/music/") && TRACKS.containsKey(path.substring(7))) {
            sendTrack(exchange, TRACKS.get(path.substring(7)));
        } else if (path.equals("/playlist.m3u")) {
            send(exchange, "audio/x-mpegurl", "#EXTM3U\n"
                    + "#EXTINF:" + TRACK_SECONDS + ",Song One\n/music/song1.wav\n"
                    + "#EXTINF:" + TRACK_SECONDS + ",Song Three\nmusic/song3.wav\n"
                    + "#EXTINF:-1,Live Radio\nstream\n");
        } else if (path.equals("/plain.m3u")) {
            send(exchange, "audio/x-mpegurl", "music/song2.wav\nstream\n");
        } else if (path.equals("/stream")) {
            sendStream(exchange);
        } else if (path.equals("/7.html")) {
            send(exchange, "text/html", "<html><body>" + status() + "</body></html>");
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    /** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
    synchronized String status() {
        // STREAMSTATUS is always 1 here, while a SHOUTcast v1 server reports 0 when no source
        // feeds the stream; BITRATE works out as 8000 × 8 / 1000 = 64.
        return listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listenerAddresses.size()
                + "," + BYTES_PER_SECOND * 8 / 1000 + "," + currentSong();
    }

    String currentSong() {
        long seconds = (System.currentTimeMillis() - startTime) / 1000;
        return SONGS[(int) (seconds / SONG_SECONDS % SONGS.length)];
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** A whole WAV track, sent at twice its playing speed. */
    private static void sendTrack(HttpExchange exchange, int frequency) throws IOException {
        int length = TRACK_SECONDS * BYTES_PER_SECOND;
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 44 + length);
        OutputStream out = exchange.getResponseBody();
        out.write(wavHeader(length));
        // The track goes out in quarter-second chunks of 2000 bytes, one every 125 ms, so its 8 s
        // take about 4 s, where a plain web host sends a file as fast as the connection allows.
        for (int sent = 0; sent < length; sent += BYTES_PER_SECOND / 4) {
            out.write(tone(frequency, sent, Math.min(BYTES_PER_SECOND / 4, length - sent)));
            out.flush();
            pause(125);
        }
    }

    /** Live audio, in real time, until the client disconnects. */
    private void sendStream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (listeners.size() >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            listeners.add(exchange);
            listenerAddresses.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Only icy-name and icy-br are set, never icy-metaint, and an Icy-MetaData request
            // header is ignored, so titles come only from 7.html; a SHOUTcast server interleaves
            // song titles in the audio when a client asks.
            exchange.getResponseHeaders().set("icy-name", "Live Radio");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BYTES_PER_SECOND * 8 / 1000));
            // A length of 0 makes the JDK server send the body chunked, unlike a SHOUTcast v1
            // server, which answers with an ICY 200 OK status line and no chunking.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader(Integer.MAX_VALUE - 44));
            for (int sent = 0; !Thread.currentThread().isInterrupted(); sent += BYTES_PER_SECOND / 10) {
                out.write(tone(currentSong().length() * 20, sent, BYTES_PER_SECOND / 10));
                out.flush();
                pause(100);
            }
        } finally {
            synchronized (this) {
                listeners.remove(exchange);
                listenerAddresses.clear();
                for (HttpExchange listener : listeners) {
                    listenerAddresses.add(listener.getRemoteAddress().getAddress().getHostAddress());
                }
            }
        }
    }

    private static byte[] tone(int frequency, int offset, int count) {
        byte[] samples = new byte[count];
        for (int i = 0; i < count; i++) {
            samples[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * frequency * (offset + i) / BYTES_PER_SECOND));
        }
        return samples;
    }

    private static byte[] wavHeader(int dataLength) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength);
        b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1);
        b.putInt(BYTES_PER_SECOND).putInt(BYTES_PER_SECOND).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        return b.array();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
