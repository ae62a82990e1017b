package com.brabedor.droid.video;

import android.os.SystemClock;
import android.util.Log;

import com.brabedor.droid.net.Net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads HLS segments ahead of playback as ranged parts on a few worker
 * threads, and streams each segment to the player as its bytes arrive in order.
 */
final class SegmentLoader {

    static final String TAG = "BrabeDor.Proxy";
    /** Concurrent download threads. */
    static final int WORKERS = 3;
    /** Segments downloaded ahead of the requested one. */
    static final int AHEAD = 3;
    static final int ATTEMPTS = 4;
    /** Size of one ranged part. */
    static final int CHUNK = 512 * 1024;

    static final class Segment {
        final String id;
        final int position;
        final String url;
        final long created = SystemClock.elapsedRealtime();

        final List<Part> parts = new ArrayList<>();
        byte[] data;
        long total = -1; // length known once the first part reports it
        volatile boolean cancelled;
        boolean sized;
        boolean queued;
        boolean done;
        String error;
        /** The URL after redirects; later parts go there directly. */
        volatile String resolved;

        Segment(String id, int position, String url) {
            this.id = id;
            this.position = position;
            this.url = url;
        }

        /** How much contiguous data from offset 0 is present — what can be served. */
        long contiguous() {
            // Parts are listed in ascending start order. For example, with parts of 524288 bytes
            // filled 524288, 100 and 524288, the result is 524388: the sum stops at the first part
            // that is not full.
            long end = 0;
            for (Part p : parts) {
                end += p.filled;
                if (p.filled < p.length()) break;
            }
            return end;
        }
    }

    /**
     * One ranged request and its piece of the segment.
     */
    static final class Part {
        final Segment segment;
        final long start;
        /** Inclusive upper bound; negative means open-ended. */
        long end;
        long filled;
        /** The live request, for cancellation. */
        volatile Call call;

        Part(Segment segment, long start, long end) {
            this.segment = segment;
            this.start = start;
            this.end = end;
        }

        long length() {
            // The end is inclusive, so 0..524287 gives 524288.
            return end - start + 1;
        }
    }

    final Map<String, Segment> segments = new HashMap<>();
    /**
     * Earlier segments download first. Within a segment, parts go in byte order.
     */
    final PriorityBlockingQueue<Part> queue = new PriorityBlockingQueue<>(32,
            new Comparator<Part>() {
                @Override
                public int compare(Part a, Part b) {
                    if (a.segment.position != b.segment.position) {
                        return a.segment.position < b.segment.position ? -1 : 1;
                    }
                    return a.start < b.start ? -1 : a.start > b.start ? 1 : 0;
                }
            });
    final Object lock = new Object();
    volatile String lastError;

    SegmentLoader() {
        for (int i = 0; i < WORKERS; i++) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    workLoop();
                }
            }, "hls-segment-" + i);
            // Daemon workers do not keep the process alive. They block forever on take().
            t.setDaemon(true);
            t.start();
        }
    }

    void reset() {
        synchronized (lock) {
            for (Segment s : segments.values()) cancel(s);
            segments.clear();
            queue.clear();
            lock.notifyAll();
        }
        // This is set outside the lock. It is volatile, so readers still see it.
        lastError = null;
    }

    void cancel(Segment s) {
        s.cancelled = true;
        for (Part p : s.parts) {
            Call c = p.call;
            if (c != null) c.cancel();
        }
        // A segment that already finished keeps its result. An unfinished one becomes a failure
        // with the reason "cancelled".
        if (!s.done) {
            s.done = true;
            s.error = "cancelled";
        }
    }

    /**
     * Priorities follow the playback position: segments outside
     * position..position+AHEAD are abandoned, and missing or failed ones in
     * that range are created anew.
     */
    Segment request(String id, int position, List<String> order, Map<String, String> urls) {
        synchronized (lock) {
            for (Iterator<Map.Entry<String, Segment>> it = segments.entrySet().iterator(); it.hasNext(); ) {
                Segment s = it.next().getValue();
                // Position 10 keeps segments 10 to 13.
                if (s.position < position || s.position > position + AHEAD) {
                    cancel(s);
                    it.remove();
                }
            }
            // The window is cut short at the end of the playlist.
            for (int i = position; i <= position + AHEAD && i < order.size(); i++) {
                String name = order.get(i);
                Segment existing = segments.get(name);
                // Unfinished and completed segments are kept. Only a finished segment with an
                // error is replaced, which is how failed segments get retried.
                if (existing != null && (!existing.done || existing.error == null)) continue;
                String url = urls.get(name);
                if (url == null) continue;
                segments.put(name, new Segment(name, i, url));
            }
            kick();
            lock.notifyAll();
            // This may be null when the id has no URL or lies outside the window.
            return segments.get(id);
        }
    }

    /**
     * Queues the first part of the earliest segment not yet queued, once every
     * earlier segment knows its length.
     */
    void kick() {
        List<Segment> live = new ArrayList<>(segments.values());
        Collections.sort(live, new Comparator<Segment>() {
            @Override
            public int compare(Segment a, Segment b) {
                return a.position < b.position ? -1 : a.position > b.position ? 1 : 0;
            }
        });
        for (Segment s : live) {
            if (s.done) continue;
            if (!s.queued) {
                Part first = new Part(s, 0, CHUNK - 1); // one round trip reveals the length
                s.parts.add(first);
                s.queued = true;
                queue.add(first);
                return;
            }
            // Only one segment at a time may be waiting for its length. Later segments start once
            // this one's first reply has fixed its parts.
            if (!s.sized) return; // wait for its length before starting the next
        }
    }

    /**
     * Serving a segment is a wait for contiguous bytes: pieces finish out of
     * order, but what flows to the player is what exists from the start.
     */
    boolean serve(Segment s, OutputStream out) throws IOException {
        long start = SystemClock.elapsedRealtime();
        long sent = 0;
        boolean headers = false;
        while (true) {
            byte[] data;
            long ready;
            long total;
            synchronized (lock) {
                // Waits until the length is known and the header is still unsent, or more
                // contiguous bytes exist than were sent, or the segment ends. The 1000 ms timeout
                // only makes the loop recheck.
                while (!s.done && (!s.sized || s.contiguous() <= sent) && (!s.sized || headers)) {
                    try {
                        lock.wait(1000);
                    } catch (InterruptedException e) {
                        return false;
                    }
                }
                // Before the header is written, a failure returns false and nothing has gone to
                // the player. After it, the response is half sent, so the only option is to throw.
                if (s.error != null && !headers) return false;
                if (s.error != null) throw new IOException("segment failed: " + s.error);
                data = s.data;
                ready = s.contiguous();
                total = s.total;
            }
            if (!headers) {
                out.write(("HTTP/1.1 200 OK\r\n" +
                        "Content-Type: video/mp2t\r\n" +
                        "Content-Length: " + total + "\r\n" +
                        "Connection: close\r\n\r\n").getBytes("US-ASCII"));
                headers = true;
            }
            if (ready > sent) {
                out.write(data, (int) sent, (int) (ready - sent));
                sent = ready;
            }
            // The casts above fit because total is at most 64 MiB.
            if (sent >= total) break;
        }
        out.flush();
        long waited = SystemClock.elapsedRealtime() - start;
        if (waited > 1000) {
            // The player had to wait for this segment.
            Log.i(TAG, "segment " + s.position + ": player waited " + waited + " ms");
        }
        return true;
    }

    // -- fetching --------------------------------------------------------------

    void workLoop() {
        byte[] buf = new byte[32 * 1024];
        while (true) {
            Part next;
            try {
                next = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            // This part belongs to a dropped or failed segment.
            if (next.segment.cancelled) continue;
            try {
                load(next, buf);
            } catch (Throwable e) {
                Log.w(TAG, "segment " + next.segment.position + ": " + e);
                fail(next.segment, String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * Downloads one piece. The piece arrives into the segment's buffer as soon
     * as the reply starts — there is no staging copy and no separate commit —
     * so a server dying in the middle costs the bytes it delivered, nothing
     * more: the retry does not start over.
     */
    void load(Part part, byte[] buf) {
        Segment s = part.segment;
        String lastError = null;
        for (int attempt = 1; attempt <= ATTEMPTS; attempt++) {
            if (s.cancelled) return;
            // The retry resumes after the bytes this part already holds.
            long offset = part.start + part.filled;
            String target = s.resolved != null ? s.resolved : s.url;
            String range = "bytes=" + offset + "-"
                    + (part.end >= 0 ? Long.toString(part.end) : "");
            Request request = new Request.Builder()
                    .url(target)
                    .header("User-Agent", Net.USER_AGENT)
                    .header("Range", range)
                    .build();
            // The call is stored so that cancel and fail can abort it from another thread.
            Call c = part.call = Net.videoClient().newCall(request);
            Response response = null;
            try {
                response = c.execute();
                ResponseBody body = response.body();
                int code = response.code();
                if (body == null || (code != 200 && code != 206)) {
                    lastError = "HTTP " + code;
                    // A failing redirect target is dropped, and the next attempt goes to the
                    // original URL. This uses up an attempt.
                    if (s.resolved != null) { // retry with the original URL
                        s.resolved = null;
                        continue;
                    }
                    // A 4xx other than 408 or 429 ends the attempts at once. Other bad codes retry
                    // immediately, with no sleep.
                    if (code >= 400 && code < 500 && code != 408 && code != 429) break;
                    continue;
                }
                // Later parts and retries go to the post-redirect URL.
                s.resolved = response.request().url().toString();
                if (!s.sized) {
                    // A reply without a usable length counts as a failed attempt and is retried.
                    if (!size(s, part, response, body)) {
                        lastError = "bad size";
                        continue;
                    }
                } else if (code == 200 && offset > 0) {
                    lastError = "range ignored";
                    continue;
                }
                InputStream in = body.byteStream();
                long limit = part.end >= 0 ? part.length() : Long.MAX_VALUE;
                while (part.filled < limit) {
                    // The read never overruns the part's range, and the min keeps the int cast in
                    // range.
                    int read = in.read(buf, 0, (int) Math.min(buf.length, limit - part.filled));
                    if (read <= 0) break;
                    // Copying under the lock lets serve read contiguous() and data consistently.
                    // The cancelled check stops writes into a segment that was dropped.
                    synchronized (lock) {
                        if (s.cancelled) return;
                        System.arraycopy(buf, 0, s.data, (int) (part.start + part.filled), read);
                        part.filled += read;
                        lock.notifyAll();
                    }
                }
                if (part.filled >= limit || part.end < 0) {
                    complete(part);
                    return;
                }
                lastError = "short read";
            } catch (IOException e) {
                if (s.cancelled) return;
                lastError = e.getMessage();
                Log.w(TAG, "segment " + s.position + " @" + offset + ": attempt " + attempt + " failed: " + e);
                // The backoff applies only to I/O errors: 300, 600, 900, then 1200 ms.
                SystemClock.sleep(300L * attempt);
            } catch (OutOfMemoryError oom) {
                lastError = "out of memory";
                break;
            } finally {
                part.call = null;
                if (response != null) response.close();
            }
        }
        if (!s.cancelled) {
            // This is the loader-wide field, kept separately from the local message of this part.
            this.lastError = HlsProxy.hostOf(s.url) + ": " + lastError;
            fail(s, lastError);
        }
    }

    static final Pattern CONTENT_RANGE =
            Pattern.compile("bytes\\s+(\\d+)-(\\d+)/(\\d+)");

    /**
     * The first part fixes the total: its reply carries the length of the
     * whole segment, and from that every other part knows where it lives.
     */
    boolean size(Segment s, Part part, Response response, ResponseBody body) {
        long total;
        if (response.code() == 206) {
            Matcher m = CONTENT_RANGE.matcher(
                    String.valueOf(response.header("Content-Range")));
            // For "bytes 0-524287/1300000", group 3 gives 1300000.
            total = m.find() ? Long.parseLong(m.group(3)) : -1;
        } else {
            total = body.contentLength(); // the server ignored the range: the whole segment follows
        }
        // The 64 MiB cap (67,108,864) also keeps the int casts on total and offsets valid.
        if (total <= 0 || total > 64 * 1024 * 1024) return false;
        synchronized (lock) {
            s.total = total;
            s.data = new byte[(int) total];
            // Set before the other parts are queued: a worker that takes one must not size again.
            s.sized = true;
            if (response.code() != 200) {
                // With a total of 1,300,000, the first part becomes 0-524287 and the new parts are
                // 524288-1048575 and 1048576-1299999. A total of 300,000 trims the first part to
                // 0-299999 and adds none.
                part.end = Math.min(part.end, total - 1);
                for (long start = part.end + 1; start < total; start += CHUNK) {
                    long end = Math.min(start + CHUNK, total) - 1;
                    Part p = new Part(s, start, end);
                    s.parts.add(p);
                    queue.add(p);
                }
            } else {
                part.end = total - 1; // no ranges: the first part is all of it
            }
            kick();
            lock.notifyAll();
        }
        return true;
    }

    void complete(Part part) {
        Segment s = part.segment;
        synchronized (lock) {
            // A part that finishes after fail or cancel must not mark the segment done again. The
            // segment is done only when every part is full.
            if (s.done) return;
            for (Part p : s.parts) {
                if (p.filled < p.length()) return; // the segment is not here yet
            }
            s.done = true;
            kick(); // the next segment may start
            lock.notifyAll();
        }
        long ms = Math.max(1, SystemClock.elapsedRealtime() - s.created);
        Log.d(TAG, "segment " + s.position + ": " + (s.total / 1024) + " KB in " + ms
                + " ms (" + (s.total / ms) + " KB/s, " + s.parts.size() + " parts)");
    }

    void fail(Segment s, String error) {
        synchronized (lock) {
            // Only the first outcome counts. A segment that is already done or failed stays as it
            // is.
            if (s.done) return;
            s.error = error;
            s.done = true;
            for (Part p : s.parts) { // the rest of the segment is now pointless
                Call c = p.call;
                if (c != null) c.cancel();
            }
            // Workers skip the parts still queued for a cancelled segment.
            s.cancelled = true;
            kick();
            lock.notifyAll();
        }
        Log.w(TAG, "segment " + s.position + " failed: " + error);
    }
}
