/*
 * A loopback HTTP server that lets the player fetch upstream HLS through local URLs. get() lazily
 * creates one instance whose constructor binds a free port and starts a daemon accept thread, and
 * each connection is handled on its own pooled thread. open() clears all mappings for a new video
 * and returns the local playlist URL. Serving a playlist fetches it upstream and rewrites it with
 * HlsPlaylist, mapping nested playlists to /p/ ids and everything else to /s/ ids, and records the
 * segment order. Segment requests then look up that order to buffer through SegmentLoader or
 * stream upstream directly, and failures are kept in lastError.
 */
package com.brabedor.droid.video;

import android.util.Log;

import com.brabedor.droid.R;
import com.brabedor.droid.net.ApiException;
import com.brabedor.droid.net.Net;
import com.brabedor.droid.util.Str;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Local HTTP proxy on 127.0.0.1 that serves rewritten HLS playlists and
 * their segments. Segments listed in the current playlist are buffered
 * in order through {@link SegmentLoader}; range and HEAD requests, and
 * segments whose buffering fails, are streamed straight from upstream.
 */
public final class HlsProxy {

    static final String TAG = "BrabeDor.Proxy";

    static HlsProxy instance;

    final ExecutorService workers = Executors.newCachedThreadPool();
    /**
     * One counter numbers both playlists and segments, so every id handed out is a distinct
     * decimal number.
     */
    final AtomicInteger counter = new AtomicInteger();
    final SegmentLoader loader = new SegmentLoader();
    /**
     * The id maps come in pairs, id to upstream URL for request lookup and URL to id so that a
     * repeated URL reuses its id.
     */
    final Map<String, String> playlists = new ConcurrentHashMap<String, String>();
    final Map<String, String> playlistIds = new ConcurrentHashMap<String, String>();
    final Map<String, String> segments = new ConcurrentHashMap<String, String>();
    final Map<String, String> segmentIds = new ConcurrentHashMap<String, String>();
    /**
     * Both are replaced with new objects, not mutated, whenever a playlist with segments is
     * served; volatile makes the new ones visible to handler threads.
     */
    volatile List<String> sequence = new ArrayList<String>();
    volatile Map<String, Integer> positions = new HashMap<String, Integer>();

    volatile String lastError;

    final ServerSocket server;
    final int port;

    private HlsProxy() throws IOException {
        server = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
        port = server.getLocalPort();
        Thread t = new Thread(new Runnable() {
            @Override public void run() { acceptLoop(); }
        }, "hls-proxy");
        // Daemon, so the accept loop does not keep the process alive.
        t.setDaemon(true);
        t.start();
    }

    public static synchronized HlsProxy get() throws IOException {
        if (instance == null) {
            instance = new HlsProxy();
        }
        return instance;
    }

    /** Prepare for a new video and return its local playlist URL. */
    public String open(String playerUrl) {
        // Clearing the maps makes ids from the previous video answer 404; the counter is not
        // reset, so new ids keep increasing.
        playlists.clear();
        playlistIds.clear();
        segments.clear();
        segmentIds.clear();
        sequence = new ArrayList<String>();
        positions = new HashMap<String, Integer>();
        loader.reset();
        lastError = null;
        return playlistUrl(playerUrl);
    }

    public String lastError() {
        // An error recorded by the proxy takes priority over the loader's.
        return lastError != null ? lastError : loader.lastError;
    }

    String playlistUrl(String playerUrl) {
        String id = playlistIds.get(playerUrl);
        if (id == null) {
            id = Integer.toString(counter.incrementAndGet());
            playlistIds.put(playerUrl, id);
            playlists.put(id, playerUrl);
        }
        return "http://127.0.0.1:" + port + "/p/" + id + ".m3u8";
    }

    String segmentId(String segmentUrl) {
        String id = segmentIds.get(segmentUrl);
        if (id == null) {
            id = Integer.toString(counter.incrementAndGet());
            segmentIds.put(segmentUrl, id);
            segments.put(id, segmentUrl);
        }
        return id;
    }

    void acceptLoop() {
        while (true) {
            try {
                final Socket socket = server.accept();
                workers.execute(new Runnable() {
                    @Override public void run() { handle(socket); }
                });
            } catch (IOException error) {
                Log.w(TAG, "accept failed", error);
                // A short pause keeps a failing accept from spinning; an interrupt during it is
                // the only way this loop ends.
                try { Thread.sleep(200); } catch (InterruptedException stop) { return; }
            }
        }
    }

    void handle(Socket socket) {
        try {
            // A 60-second read timeout stops a silent client from holding a worker thread
            // indefinitely.
            socket.setSoTimeout(60000);
            socket.setTcpNoDelay(true); // HLS: send ready segments at once
            InputStream input = new BufferedInputStream(socket.getInputStream());
            OutputStream output = socket.getOutputStream();
            String requestLine = readLine(input);
            if (requestLine == null) {
                return;
            }
            Map<String, String> headers = new HashMap<String, String>();
            String line;
            // Headers are read until the blank line; names are lowercased so "Range" is found
            // under "range".
            while ((line = readLine(input)) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US),
                            line.substring(colon + 1).trim());
                }
            }
            // A request line such as "GET /s/12.ts HTTP/1.1" splits into method, path and version.
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                respondError(output, 400, "bad request");
                return;
            }
            boolean head = "HEAD".equals(parts[0]);
            String path = parts[1];
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            if (path.startsWith("/p/") && path.endsWith(".m3u8")) {
                // The id is cut from between prefix and suffix: "/p/7.m3u8" yields "7" and
                // "/s/12.ts" yields "12".
                servePlaylist(output, path.substring(3, path.length() - 5), head);
            } else if (path.startsWith("/s/") && path.endsWith(".ts")) {
                serveSegment(output, path.substring(3, path.length() - 3),
                        headers.get("range"), head);
            } else {
                respondError(output, 404, "not found");
            }
        } catch (Exception error) {
            // Failures are only logged; the finally block closes the socket in every case,
            // matching the Connection: close each response sends.
            Log.w(TAG, "connection failed: " + error);
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    void servePlaylist(OutputStream output, String id, boolean head)
            throws IOException {
        String playerUrl = playlists.get(id);
        if (playerUrl == null) {
            respondError(output, 404, "unknown playlist");
            return;
        }
        Response response = null;
        String text;
        String resolved;
        try {
            Request request = new Request.Builder().url(playerUrl)
                    .header("User-Agent", Net.USER_AGENT).build();
            response = Net.videoClient().newCall(request).execute();
            if (!response.isSuccessful()) {
                lastError = hostOf(playerUrl) + ": " + Str.get(R.string.video_http, response.code());
                respondError(output, 502, "upstream " + response.code());
                return;
            }
            ResponseBody body = response.body();
            text = body != null ? body.string() : "";
            // The URL of the final request after any redirects is used, so relative entries
            // resolve against where the playlist actually came from.
            resolved = response.request().url().toString();
        } catch (IOException error) {
            lastError = hostOf(playerUrl) + ": " + error.getMessage();
            respondError(output, 502, String.valueOf(error.getMessage()));
            return;
        } finally {
            if (response != null) {
                response.close();
            }
        }
        // The mapper runs synchronously inside rewrite, so order lists segment ids in playlist
        // order once rewrite returns.
        final List<String> order = new ArrayList<String>();
        String rewritten;
        try {
            rewritten = HlsPlaylist.rewrite(text, resolved, new HlsPlaylist.Mapper() {
                @Override public String map(String absolute) {
                    String path = absolute;
                    int q = path.indexOf('?');
                    if (q >= 0) {
                        path = path.substring(0, q);
                    }
                    if (path.toLowerCase(Locale.US).endsWith(".m3u8")) {
                        return playlistUrl(absolute);
                    }
                    String segId = segmentId(absolute);
                    order.add(segId);
                    return "http://127.0.0.1:" + port + "/s/" + segId + ".ts";
                }
            });
        } catch (ApiException bad) {
            lastError = bad.getMessage();
            respondError(output, 502, bad.getMessage());
            return;
        }
        // Only playlists that list segments replace the order, so serving a master playlist of
        // variants keeps the last media playlist's order.
        if (!order.isEmpty()) {
            Map<String, Integer> pos = new HashMap<String, Integer>();
            for (int i = 0; i < order.size(); i++) {
                pos.put(order.get(i), i);
            }
            sequence = order;
            positions = pos;
        }
        // Content-Length counts the UTF-8 bytes, and a HEAD request gets the same headers without
        // the body.
        byte[] bytes = rewritten.getBytes("UTF-8");
        output.write(("HTTP/1.1 200 OK\r\nContent-Type: application/vnd.apple.mpegurl\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Cache-Control: no-cache\r\nConnection: close\r\n\r\n")
                .getBytes("US-ASCII"));
        if (!head) {
            output.write(bytes);
        }
        output.flush();
    }

    void serveSegment(OutputStream output, String id, String range, boolean head)
            throws IOException {
        String segmentUrl = segments.get(id);
        if (segmentUrl == null) {
            respondError(output, 404, "unknown segment");
            return;
        }
        // The index is null for segments not in the most recently served media playlist.
        Integer index = positions.get(id);
        // Ranged, HEAD and unordered requests bypass the buffer because the loader is given only a
        // whole segment and its position.
        if (range != null || head || index == null) {
            streamDirect(output, segmentUrl, range, head);
            return;
        }
        SegmentLoader.Segment segment =
                loader.request(id, index, sequence, segments);
        // A null segment or a false result from serve both fall through to direct streaming.
        if (segment != null && loader.serve(segment, output)) {
            return;
        }
        // Fall back to streaming straight from upstream.
        Log.w(TAG, "segment " + index + ": buffer failed, streaming directly");
        streamDirect(output, segmentUrl, null, head);
    }

    void streamDirect(OutputStream output, String segmentUrl, String range,
            boolean head) throws IOException {
        Request.Builder request = new Request.Builder().url(segmentUrl)
                .header("User-Agent", Net.USER_AGENT);
        if (range != null) {
            request.header("Range", range);
        }
        Response response = null;
        try {
            response = Net.videoClient().newCall(request.build()).execute();
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                lastError = hostOf(segmentUrl) + ": " + Str.get(R.string.video_http, response.code());
                respondError(output, 502, "upstream " + response.code());
                return;
            }
            StringBuilder headers = new StringBuilder("HTTP/1.1 ");
            // Only 206 is passed through; every other successful code is reported to the player as
            // 200.
            headers.append(response.code() == 206 ? "206 Partial Content" : "200 OK");
            headers.append("\r\nContent-Type: video/mp2t\r\n");
            // The length is -1 when upstream does not send it, in which case the header is omitted
            // and closing the connection marks the end of the body.
            long length = body.contentLength();
            if (length >= 0) {
                headers.append("Content-Length: ").append(length).append("\r\n");
            }
            String contentRange = response.header("Content-Range");
            if (contentRange != null) {
                headers.append("Content-Range: ").append(contentRange).append("\r\n");
            }
            headers.append("Accept-Ranges: bytes\r\nConnection: close\r\n\r\n");
            output.write(headers.toString().getBytes("US-ASCII"));
            if (!head) {
                InputStream input = body.byteStream();
                byte[] buffer = new byte[32 * 1024];
                int n;
                while ((n = input.read(buffer)) > 0) {
                    output.write(buffer, 0, n);
                }
            }
            output.flush();
        } catch (IOException error) {
            // The error is recorded only when no response arrived; a failure while copying after
            // the headers were sent is just rethrown.
            if (response == null) {
                lastError = hostOf(segmentUrl) + ": " + error.getMessage();
            }
            throw error;
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    static void respondError(OutputStream output, int code, String message)
            throws IOException {
        byte[] bytes = (message != null ? message : "").getBytes("UTF-8");
        // Every status uses the reason phrase "Error" with a plain-text body holding the message.
        output.write(("HTTP/1.1 " + code + " Error\r\n"
                + "Content-Type: text/plain; charset=utf-8\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Connection: close\r\n\r\n").getBytes("US-ASCII"));
        output.write(bytes);
        output.flush();
    }

    /**
     * Reads one line byte by byte, dropping CR, so each byte becomes one char. It returns null
     * only at end of stream with nothing read, and throws once a line passes 8192 chars.
     */
    static String readLine(InputStream input) throws IOException {
        StringBuilder builder = new StringBuilder();
        int value;
        while ((value = input.read()) >= 0) {
            if (value == '\n') {
                break;
            }
            if (value != '\r') {
                builder.append((char) value);
            }
            if (builder.length() > 8192) {
                throw new IOException("header too long");
            }
        }
        if (value < 0 && builder.length() == 0) {
            return null;
        }
        return builder.toString();
    }

    /**
     * Returns just the host for shorter error messages, or the whole string when it does not parse
     * as a URI.
     */
    static String hostOf(String url) {
        try {
            return URI.create(url).getHost();
        } catch (Exception ignored) {
            return url;
        }
    }

}
