package com.brabedor.droid.video;

import static org.junit.Assert.*;

import com.brabedor.droid.AppTestCase;
import com.brabedor.droid.R;
import com.brabedor.droid.net.ApiException;
import com.brabedor.droid.net.Net;
import com.brabedor.droid.util.Str;

import java.util.Arrays;

import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;

public class HlsTest extends AppTestCase {

    /**
     * Wraps each URI in angle brackets, so the expected text shows exactly which URIs went through
     * the mapper.
     */
    static final HlsPlaylist.Mapper MARK = url -> "<" + url + ">";

    static Response get(String url, String range) throws Exception {
        Request.Builder request = new Request.Builder().url(url);
        if (range != null) request.header("Range", range);
        return Net.videoClient().newCall(request.build()).execute();
    }

    @Test
    public void rewriteResolvesEveryUriAndPinsTheVersion() throws Exception {
        String base = "http://cdn.example/v/12/480/index.m3u8";
        // Expected output: CRLF becomes LF, blank lines and INDEPENDENT-SEGMENTS are dropped, and
        // VERSION 6 becomes 3. ../key.bin resolves to /v/12/key.bin, and the absolute URL is kept
        // as it is but still mapped.
        assertEquals("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-KEY:METHOD=AES-128,URI=\"<http://cdn.example/v/12/key.bin>\"\n"
                        + "#EXTINF:6.0,\n<http://cdn.example/v/12/480/seg0.ts>\n#EXTINF:6.0,\n<https://b.example/seg1.ts>\n",
                HlsPlaylist.rewrite("#EXTM3U\r\n#EXT-X-VERSION:6\n#EXT-X-INDEPENDENT-SEGMENTS\n\n"
                        + "#EXT-X-KEY:METHOD=AES-128,URI=\"../key.bin\"\n#EXTINF:6.0,\nseg0.ts\n\n"
                        + "#EXTINF:6.0,\nhttps://b.example/seg1.ts\n", base, MARK));
        // With EXT-X-MAP present, VERSION 7 is kept and the map URI is resolved.
        assertEquals("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-MAP:URI=\"<http://cdn.example/v/12/480/init.mp4>\"\n",
                HlsPlaylist.rewrite("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-MAP:URI=\"init.mp4\"\n", base, MARK));
        // Text that is not a playlist throws ApiException with the hls_invalid message.
        assertEquals(Str.get(R.string.hls_invalid),
                assertThrows(ApiException.class, () -> HlsPlaylist.rewrite("<html>", base, MARK)).getMessage());
    }

    @Test
    public void proxyServesThePlaylistAndWholeSegments() throws Exception {
        // The video base is the useStub URL with /api/v1 replaced.
        String video = useStub().replace("/api/v1", "/video/12/1/480/");
        HlsProxy proxy = HlsProxy.get();
        String local = proxy.open(video + "index.m3u8");
        String[] lines;
        try (Response playlist = get(local, null)) {
            assertEquals(200, playlist.code());
            lines = playlist.body().string().split("\n");
        }
        String prefix = "http://127.0.0.1:" + proxy.port + "/s/";
        // Every segment line must point at the proxy's /s/ path, and there must be four of them.
        String[] segments = Arrays.stream(lines).filter(l -> l.startsWith(prefix)).toArray(String[]::new);
        assertEquals(4, segments.length);
        byte[] upstream;
        try (Response direct = get(video + "seg0.ts", null)) {
            upstream = direct.body().bytes();
        }
        try (Response segment = get(segments[0], null)) {
            assertEquals(200, segment.code());
            assertArrayEquals(upstream, segment.body().bytes());
        }
        // The segment id is its file name without .ts. The loader keeps that segment in two parts,
        // yet the plain request must still return the whole upstream body.
        String id = segments[0].substring(prefix.length()).replace(".ts", "");
        assertEquals(2, proxy.loader.segments.get(id).parts.size());
        try (Response part = get(segments[0], "bytes=100-199")) {
            assertEquals(206, part.code());
            // The proxy answers the range itself with 206, bytes 100 to 199 of the 600000 total.
            assertEquals("bytes 100-199/600000", part.header("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(upstream, 100, 200), part.body().bytes());
        }
        try (Response unknown = get(prefix + "999999.ts", null)) {
            // An id the loader does not know gives 404.
            assertEquals(404, unknown.code());
        }
    }

    @Test
    public void upstreamErrorAnswers502AndIsReported() throws Exception {
        String base = useStub().replace("/api/v1", "");
        HlsProxy proxy = HlsProxy.get();
        // Episode 99 is missing upstream, so its 404 becomes 502 from the proxy, and lastError
        // names the host together with the video_http text for 404.
        try (Response playlist = get(proxy.open(base + "/video/12/99/480/index.m3u8"), null)) {
            assertEquals(502, playlist.code());
        }
        assertEquals("127.0.0.1: " + Str.get(R.string.video_http, 404), proxy.lastError());
    }
}
