/*
 * Wraps the catalogue's HTTP API: each public call builds a path, fetch sends a GET for
 * currentBase() plus that path through Net's shared client, json decodes the body, and array or
 * object checks its shape before the model parse methods build Release and Genre objects. Every
 * failure, whether network, HTTP status or unusable JSON, comes out as an ApiException whose
 * message is a string resource, ready to show. The base is read again on every request, so a
 * changed server setting applies to the next call. Net.init must have run first, since fetch uses
 * Net.client().
 */
package com.brabedor.droid.net;

import com.brabedor.droid.R;
import com.brabedor.droid.data.AppSettings;
import com.brabedor.droid.model.Genre;
import com.brabedor.droid.model.Release;
import com.brabedor.droid.model.Torrent;
import com.brabedor.droid.util.Str;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/** The catalogue API: every call runs off the main thread and throws {@link ApiException}. */
public final class AnimeApi {

    /** Used while the "server" setting is empty. */
    public static final String DEFAULT_BASE = "https://api.example.org/api/v1";

    /** One page of a genre's titles. */
    public static final class CatalogPage {
        /**
         * Filled from the answer's data array; a missing or non-array data field makes catalog
         * throw rather than return an empty page.
         */
        public final List<Release> items = new ArrayList<>();
        /** 0 when the answer gives no count. */
        public int totalPages;
    }

    private AnimeApi() {}

    /** The API base URL in use: the "server" setting, else the default. */
    public static String currentBase() {
        String server = AppSettings.server();
        // Any non-empty value is used as it is; fetch appends paths that begin with "/" directly
        // to it.
        return server.length() > 0 ? server : DEFAULT_BASE;
    }

    public static List<Release> latest(int limit) throws ApiException {
        return releases(array(json("/anime/releases/latest?limit=" + limit)));
    }

    public static List<Release> search(String query) throws ApiException {
        // Percent-encoded, with spaces as %20, so a query holding & or ? stays one parameter.
        return releases(array(json("/anime/releases/search?query=" + encode(query))));
    }

    public static List<Genre> genres() throws ApiException {
        JSONArray items = array(json("/anime/genres"));
        List<Genre> out = new ArrayList<>();
        // Entries that are not objects are skipped rather than failing the whole list.
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) out.add(Genre.parse(item));
        }
        return out;
    }

    /** Details (episodes, torrents) of the release with this alias or id. */
    public static Release release(String code) throws ApiException {
        // Encoding turns a slash in the code into %2F, so the code stays one path segment.
        return Release.parse(object(json("/anime/releases/" + encode(code))));
    }

    public static CatalogPage catalog(int genreId, int page, int limit) throws ApiException {
        // The catalogue answers with an object wrapping the page, while latest and search answer
        // with a bare array.
        JSONObject answer = object(json("/anime/catalog/releases?genre=" + genreId + "&page=" + page + "&limit=" + limit));
        CatalogPage out = new CatalogPage();
        out.items.addAll(releases(array(Json.get(answer, "data"))));
        // optDouble gives 0 for a missing or non-numeric total_pages, and the cast truncates, e.g.
        // 3.0 gives 3.
        out.totalPages = (int) Json.num(answer, "total_pages");
        return out;
    }

    /** The bytes of a torrent's .torrent file. */
    public static byte[] downloadTorrent(Torrent torrent) throws ApiException {
        String path = torrent.fileUrlPath();
        // Checked before any request so the user gets the specific no-link message.
        if (path.length() == 0) throw new ApiException(Str.get(R.string.torrent_no_link));
        try {
            return fetch(path);
        } catch (ApiException e) {
            // The fetch message, such as the offline or HTTP-code text, is put inside the
            // torrent_failed text.
            throw new ApiException(Str.get(R.string.torrent_failed, e.getMessage()));
        }
    }

    /** Full URL of an image or preview path: "//host/x" gets https, "/x" the API server's host. */
    public static String absolute(String url) {
        // Null and empty both give "", so callers only need to test the length.
        if (url == null || url.length() == 0) return "";
        // Protocol-relative URLs always become https, whatever scheme the API base uses.
        if (url.startsWith("//")) return "https:" + url;
        HttpUrl base = HttpUrl.parse(currentBase());
        // resolve leaves absolute URLs as they are and puts a "/x" path on the base's host,
        // dropping the base's own path: a base with path /api/v1 and "/img/a.jpg" give that host
        // with path /img/a.jpg.
        HttpUrl full = base != null ? base.resolve(url) : null;
        // An unparsable base, or a url resolve cannot handle, returns the url unchanged.
        return full != null ? full.toString() : url;
    }

    static String encode(String value) {
        try {
            // URLEncoder writes spaces as + for forms; replacing + with %20 makes them valid in
            // paths, and a literal + is already %2B so it is not affected.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            // UTF-8 support is guaranteed by Java, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    static List<Release> releases(JSONArray items) {
        List<Release> out = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) out.add(Release.parse(item));
        }
        return out;
    }

    static JSONArray array(Object answer) throws ApiException {
        if (answer instanceof JSONArray) return (JSONArray) answer;
        throw new ApiException(Str.get(R.string.api_invalid));
    }

    static JSONObject object(Object answer) throws ApiException {
        if (answer instanceof JSONObject) return (JSONObject) answer;
        throw new ApiException(Str.get(R.string.api_invalid));
    }

    static Object json(String path) throws ApiException {
        try {
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return Json.parse(new String(fetch(path), "UTF-8"));
        } catch (ApiException e) {
            // ApiExceptions from fetch pass through with their network or HTTP message; only
            // decoding and parsing errors become api_invalid.
            throw e;
        } catch (Exception e) {
            throw new ApiException(Str.get(R.string.api_invalid));
        }
    }

    /** GET of a path under the base; any failure becomes a readable ApiException. */
    static byte[] fetch(String path) throws ApiException {
        Request request = new Request.Builder().url(currentBase() + path)
                .header("User-Agent", Net.USER_AGENT).build();
        Response response = null;
        try {
            response = Net.client().newCall(request).execute();
            // A 404 gets its own message before the general status check.
            if (response.code() == 404) throw new ApiException(Str.get(R.string.api_not_found));
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new ApiException(Str.get(R.string.api_http, response.code()));
            }
            return body.bytes();
        } catch (IOException e) {
            // IOException covers refused connections and timeouts as well as failed body reads;
            // all are shown as offline.
            throw new ApiException(Str.get(R.string.api_offline));
        } finally {
            // Closing in finally releases the connection on every path, including the thrown
            // ApiExceptions; the bytes have already been read by then.
            if (response != null) response.close();
        }
    }
}
