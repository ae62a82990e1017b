// Stand-in for the anime catalogue API server that the app talks to: a small HTTP
// server on 127.0.0.1 serving catalogue JSON (latest, search, genres, catalog pages,
// release details), .torrent files, PNG images and HLS playlists/segments, all
// computed at run time from stubs/releases.tsv. JDK only.
// Run: java stubs/ApiServer.java [port=8080] [data=stubs/releases.tsv]
// Tests: HttpServer s = ApiServer.start(0, path); s.getAddress().getPort(); ... s.stop(0);

package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class ApiServer {
    static final String API = "/api/v1/anime/";
    static final int SEGMENTS = 4, SEGMENT_SECONDS = 6, SEGMENT_BYTES = 600_000, PIECE = 4 << 20;
    static final Map<String, String> TYPES = Map.of("TV", "ТВ", "MOVIE", "Фильм", "OVA", "OVA", "ONA", "ONA", "SPECIAL", "Спешл");
    static final Map<String, String> SEASONS = Map.of("winter", "Зима", "spring", "Весна", "summer", "Лето", "autumn", "Осень");
    static final String[] DAYS = {"Понедельник", "Вторник", "Среда", "Четверг", "Пятница", "Суббота", "Воскресенье"};
    static final Pattern RELEASE = Pattern.compile(API + "releases/([^/]+)"),
            TORRENT = Pattern.compile(API + "torrents/([0-9a-fA-F]{40})/file"),
            IMAGE = Pattern.compile("/media/(posters|genres)/(\\d{1,9})\\.png"),
            PREVIEW = Pattern.compile("/media/previews/(\\d{1,9})/(\\d{1,9})\\.png"),
            VIDEO = Pattern.compile("/video/(\\d{1,9})/(\\d{1,9})/(\\d{1,5})/(index\\.m3u8|seg(\\d{1,9})\\.ts)"),
            RANGE = Pattern.compile("bytes=(\\d{1,15})-(\\d{0,15})");

    record Release(int id, String alias, String name, String english, String type, int year, String season,
                   List<Integer> genres, int episodes, boolean ongoing, String age, List<String> hls,
                   List<Torrent> torrents, String description) {}

    record Torrent(int id, String quality, String label, String filename, String episodes, long size, String hash, byte[] info) {}

    final Map<Integer, String> genres = new LinkedHashMap<>();
    final List<Release> releases = new ArrayList<>();          // newest (highest id) first
    final Map<String, Torrent> torrents = new HashMap<>();     // by info-hash

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = start(port, Path.of(args.length > 1 ? args[1] : "stubs/releases.tsv"));
        System.out.println("API stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1");
    }

    public static HttpServer start(int port, Path data) throws IOException {
        ApiServer api = new ApiServer(data);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", api::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    // ---- data file: a [genres] section (id, name) and a [releases] section (14 columns) ----

    ApiServer(Path data) throws IOException {
        String section = "";
        int lineNo = 0;
        for (String line : Files.readAllLines(data, UTF_8)) {
            lineNo++;
            if (line.isBlank() || line.startsWith("#")) continue;
            if (line.startsWith("[")) { section = line.trim(); continue; }
            String[] c = line.split("\t", -1);
            try {
                if (section.equals("[genres]") && c.length == 2) genres.put(Integer.parseInt(c[0]), c[1]);
                else if (section.equals("[releases]") && c.length == 14) releases.add(release(c));
                else throw new IllegalArgumentException("unexpected line");
            } catch (RuntimeException e) {
                throw new IOException(data + ":" + lineNo + ": " + e.getMessage(), e);
            }
        }
        releases.sort((a, b) -> b.id - a.id);
    }

    Release release(String[] c) {
        int id = Integer.parseInt(c[0]), episodes = Integer.parseInt(c[8]);
        List<Integer> ids = new ArrayList<>();
        for (String g : c[7].split(",")) ids.add(Integer.parseInt(g));
        if (!genres.keySet().containsAll(ids)) throw new IllegalArgumentException("unknown genre");
        List<Torrent> list = new ArrayList<>();
        if (!c[12].equals("-")) for (String q : c[12].split(",")) {
            int tid = id * 100 + list.size() + 1;
            String eps = episodes == 1 ? "1" : "1-" + episodes, filename = c[1] + "-" + q + ".torrent";
            long size = (episodes * (q.equals("1080p") ? 240 : q.equals("720p") ? 120 : 60) + id) * 1_048_576L + tid * 4099L;
            byte[] info = info(filename, size);
            Torrent t = new Torrent(tid, q, c[2] + " [" + eps + "] " + q, filename, eps, size, HexFormat.of().formatHex(sha1(info)), info);
            list.add(t);
            torrents.put(t.hash, t);
        }
        return new Release(id, c[1], c[2], c[3], c[4], Integer.parseInt(c[5]), c[6], ids, episodes, c[9].equals("1"),
                c[10], c[11].equals("-") ? List.of() : List.of(c[11].split(",")), list, c[13]);
    }

    Release find(String code) {
        for (Release r : releases) if (r.alias.equals(code) || Integer.toString(r.id).equals(code)) return r;
        return null;
    }

    // ---- HTTP (GET; HEAD gets the same headers without a body) ----

    void handle(HttpExchange ex) throws IOException {
        try {
            route(ex, ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()), host(ex));
        } catch (IOException e) {
            // the client hung up (the app's loader cancels segments it no longer needs)
        } catch (IllegalArgumentException e) {
            send(ex, 400, json(obj("error", "bad request: " + e.getMessage())));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, json(obj("error", String.valueOf(e))));
        } finally {
            ex.close();
        }
    }

    void route(HttpExchange ex, String path, Map<String, String> q, String host) throws IOException {
        Matcher m;
        if (path.equals(API + "releases/latest")) {
            int limit = Math.max(0, num(q, "limit", 30));
            send(ex, 200, json(arr(releases.stream().limit(limit).map(r -> release(r, null)).toList())));
        } else if (path.equals(API + "releases/search")) {
            String s = q.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
            send(ex, 200, json(arr(releases.stream().filter(r -> !s.isEmpty() && (r.name.toLowerCase(Locale.ROOT).contains(s)
                    || r.english.toLowerCase(Locale.ROOT).contains(s))).map(r -> release(r, null)).toList())));
        } else if (path.equals(API + "genres")) {
            List<Object> list = new ArrayList<>();
            genres.forEach((id, name) -> list.add(obj("id", id, "name", name, "image", obj("preview", "/media/genres/" + id + ".png"),
                    "total_releases", releases.stream().filter(r -> r.genres.contains(id)).count())));
            send(ex, 200, json(arr(list)));
        } else if (path.equals(API + "catalog/releases")) {   // no genre = every release
            String genre = q.get("genre");
            int page = Math.max(1, num(q, "page", 1)), limit = num(q, "limit", 30), per = limit > 0 ? limit : 30;
            List<Release> all = releases.stream().filter(r -> genre == null || r.genres.contains(Integer.parseInt(genre))).toList();
            List<Object> data = all.stream().skip((long) (page - 1) * per).limit(per).map(r -> release(r, null)).toList();
            send(ex, 200, json(obj("data", arr(data), "total_pages", (all.size() + per - 1) / per)));
        } else if ((m = RELEASE.matcher(path)).matches() && find(m.group(1)) != null) {
            send(ex, 200, json(release(find(m.group(1)), host)));
        } else if ((m = TORRENT.matcher(path)).matches() && torrents.containsKey(m.group(1).toLowerCase(Locale.ROOT))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.writeBytes("d8:announce".getBytes(UTF_8));
            bstr(out, ("http://" + host + "/announce").getBytes(UTF_8));
            out.writeBytes("4:info".getBytes(UTF_8));
            out.writeBytes(torrents.get(m.group(1).toLowerCase(Locale.ROOT)).info);
            out.write('e');
            send(ex, 200, "application/x-bittorrent", out.toByteArray());
        } else if ((m = IMAGE.matcher(path)).matches() && m.group(1).equals("posters") && find(m.group(2)) != null) {
            send(ex, 200, "image/png", png(60, 90, Integer.parseInt(m.group(2)) * 0.618034f));
        } else if (m.matches() && m.group(1).equals("genres") && genres.containsKey(Integer.parseInt(m.group(2)))) {
            send(ex, 200, "image/png", png(64, 64, Integer.parseInt(m.group(2)) * 0.381966f + 0.1f));
        } else if ((m = PREVIEW.matcher(path)).matches() && episode(m.group(1), m.group(2)) != null) {
            send(ex, 200, "image/png", png(64, 36, Integer.parseInt(m.group(1)) * 0.618034f + Integer.parseInt(m.group(2)) * 0.07f));
        } else if ((m = VIDEO.matcher(path)).matches() && episode(m.group(1), m.group(2)) != null
                && episode(m.group(1), m.group(2)).hls.contains(m.group(3))) {
            if (m.group(5) == null) send(ex, 200, "application/vnd.apple.mpegurl", playlist(host, path).getBytes(UTF_8));
            else segment(ex, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(5)));
        } else {
            notFound(ex);
        }
    }

    /** The release when it has episode n, else null. */
    Release episode(String id, String n) {
        Release r = find(id);
        return r != null && Integer.parseInt(n) >= 1 && Integer.parseInt(n) <= r.episodes ? r : null;
    }

    /** Summary of a release, or its details (plus episodes and torrents) when host is given. */
    Object release(Release r, String host) {
        String poster = "/media/posters/" + r.id + ".png";
        int day = r.id % 7 + 1;
        List<Object> genreList = new ArrayList<>();
        for (int g : r.genres) genreList.add(obj("id", g, "name", genres.get(g)));
        List<Object> f = new ArrayList<>(List.of("id", r.id, "alias", r.alias, "name", obj("main", r.name, "english", r.english),
                "type", obj("value", r.type, "description", TYPES.getOrDefault(r.type, r.type)), "year", r.year,
                "season", obj("value", r.season, "description", SEASONS.getOrDefault(r.season, r.season)),
                "description", r.description, "is_ongoing", r.ongoing));
        if (r.ongoing) f.addAll(List.of("publish_day", obj("value", day, "description", DAYS[day - 1])));
        f.addAll(List.of("episodes_total", r.episodes, "age_rating", obj("label", r.age),
                "poster", obj("src", poster, "thumbnail", poster), "genres", arr(genreList)));
        if (host != null) {
            List<Object> episodes = new ArrayList<>(), torrentList = new ArrayList<>();
            for (int n = 1; n <= r.episodes; n++) episodes.add(episode(r, n, host));
            for (Torrent t : r.torrents) torrentList.add(torrent(t, r.type.equals("MOVIE") ? "BDRip" : "WEBRip"));
            f.addAll(List.of("episodes", arr(episodes), "torrents", arr(torrentList)));
        }
        return obj(f.toArray());
    }

    Object episode(Release r, int n, String host) {
        int duration = r.type.equals("MOVIE") ? 5400 + r.id * 37 % 900 : 1380 + (r.id * 37 + n * 11) % 120;
        int open = 30 + (r.id * 7 + n * 13) % 60;
        String name = r.episodes == 1 ? r.name : n == 1 ? "Начало" : n == r.episodes ? "Финал" : "Серия " + n;
        List<Object> f = new ArrayList<>(List.of("ordinal", n, "name", name, "duration", duration));
        for (String q : r.hls) f.addAll(List.of("hls_" + q, "http://" + host + "/video/" + r.id + "/" + n + "/" + q + "/index.m3u8"));
        if ((r.id + n) % 4 != 0)   // a few episodes have no opening/ending marks
            f.addAll(List.of("opening", obj("start", open, "stop", open + 90), "ending", obj("start", duration - 120, "stop", duration - 30)));
        f.addAll(List.of("preview", obj("src", "/media/previews/" + r.id + "/" + n + ".png")));
        return obj(f.toArray());
    }

    static Object torrent(Torrent t, String source) {
        boolean hevc = t.quality.equals("1080p");
        return obj("id", t.id, "hash", t.hash, "label", t.label, "filename", t.filename,
                "quality", obj("value", t.quality, "description", t.quality), "type", obj("value", source, "description", source),
                "codec", obj("value", hevc ? "h265" : "h264", "label", hevc ? "HEVC" : "AVC"), "description", t.episodes,
                "magnet", "magnet:?xt=urn:btih:" + t.hash + "&dn=" + URLEncoder.encode(t.label, UTF_8).replace("+", "%20"),
                "size", t.size, "seeders", t.id * 7 % 41 + 1, "leechers", t.id * 3 % 11);
    }

    // ---- torrents, images, video ----

    /** Bencoded info dictionary (keys sorted); its SHA-1 is the info-hash. Piece i hashes name + i. */
    static byte[] info(String name, long size) {
        ByteArrayOutputStream pieces = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        for (long i = 0; i < (size + PIECE - 1) / PIECE; i++) pieces.writeBytes(sha1((name + i).getBytes(UTF_8)));
        out.writeBytes(("d6:lengthi" + size + "e4:name").getBytes(UTF_8));
        bstr(out, name.getBytes(UTF_8));
        out.writeBytes(("12:piece lengthi" + PIECE + "e6:pieces").getBytes(UTF_8));
        bstr(out, pieces.toByteArray());
        out.write('e');
        return out.toByteArray();
    }

    static void bstr(ByteArrayOutputStream out, byte[] b) {
        out.writeBytes((b.length + ":").getBytes(UTF_8));
        out.writeBytes(b);
    }

    static byte[] png(int w, int h, float hue) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(hue % 1f, 0.55f, 0.85f);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Media playlist: odd segments get absolute URIs, even ones relative. */
    static String playlist(String host, String path) {
        String dir = "http://" + host + path.substring(0, path.lastIndexOf('/') + 1);
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:6\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-INDEPENDENT-SEGMENTS\n");
        for (int k = 0; k < SEGMENTS; k++)
            b.append("#EXTINF:").append(SEGMENT_SECONDS).append(".000,\n").append(k % 2 == 1 ? dir : "").append("seg").append(k).append(".ts\n");
        return b.append("#EXT-X-ENDLIST\n").toString();
    }

    /** SEGMENT_BYTES of deterministic bytes; honours "Range: bytes=a-b" and "bytes=a-". */
    static void segment(HttpExchange ex, int id, int n, int k) throws IOException {
        if (k >= SEGMENTS) { notFound(ex); return; }
        byte[] body = new byte[SEGMENT_BYTES];
        // Each byte comes from a repeating arithmetic pattern of its index, the segment number,
        // the episode and the release id, so the body is not a real MPEG transport stream:
        // although it is sent as video/mp2t, it is not laid out as 188-byte packets that each
        // begin with the 0x47 sync byte.
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 31 + k + n + id);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = RANGE.matcher(range == null ? "" : range.trim());
        if (!m.matches()) { send(ex, 200, "video/mp2t", body); return; }
        long start = Long.parseLong(m.group(1)), end = m.group(2).isEmpty() ? body.length - 1 : Long.parseLong(m.group(2));
        end = Math.min(end, body.length - 1);
        if (start > end) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
            send(ex, 416, "video/mp2t", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
        send(ex, 206, "video/mp2t", Arrays.copyOfRange(body, (int) start, (int) end + 1));
    }

    // ---- helpers ----

    static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, json(obj("error", "not found")));
    }

    static byte[] json(Object value) {
        return value.toString().getBytes(UTF_8);
    }

    static void send(HttpExchange ex, int code, byte[] json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", json);
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
        }
    }

    static String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        return h != null && !h.isBlank() ? h.trim() : "127.0.0.1:" + ex.getLocalAddress().getPort();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            map.putIfAbsent(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), UTF_8));
        }
        return map;
    }

    static int num(Map<String, String> q, String key, int fallback) {
        String v = q.get(key);
        return v == null || v.isEmpty() ? fallback : Integer.parseInt(v);
    }

    static byte[] sha1(byte[] b) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(b);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- tiny JSON builder: a String value is quoted, a StringBuilder is already JSON
    // (from obj/arr), anything else (numbers, booleans) is written as it prints ----

    static StringBuilder obj(Object... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) value(quote(b.length() > 1 ? b.append(',') : b, (String) kv[i]).append(':'), kv[i + 1]);
        return b.append('}');
    }

    static StringBuilder arr(List<?> items) {
        StringBuilder b = new StringBuilder("[");
        for (Object v : items) value(b.length() > 1 ? b.append(',') : b, v);
        return b.append(']');
    }

    static void value(StringBuilder b, Object v) {
        if (v instanceof String s) quote(b, s);
        else b.append(v);
    }

    static StringBuilder quote(StringBuilder b, String s) {
        b.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"');
    }
}
