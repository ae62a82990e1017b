/*
 * Checks the network layer against servers chosen through the AppTestCase helpers (useStub,
 * answer, useDeadServer, setServer). Each test calls one AnimeApi or Json method and asserts
 * either on the parsed models or on the message of the ApiException it throws. Failures are
 * compared with localized strings from Str, so the tests pin the text a user would see rather than
 * the exception type alone. The tests share no state beyond what each one sets up.
 */
package com.brabedor.droid.net;

import static org.junit.Assert.*;

import com.brabedor.droid.AppTestCase;
import com.brabedor.droid.R;
import com.brabedor.droid.model.Episode;
import com.brabedor.droid.model.Genre;
import com.brabedor.droid.model.Release;
import com.brabedor.droid.model.Torrent;
import com.brabedor.droid.util.Str;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class AnimeApiTest extends AppTestCase {

    /**
     * assertThrows fails the test if the call returns normally or throws another type. Returning
     * only the message lets each check compare it with one Str entry.
     */
    static String error(ThrowingRunnable call) {
        return assertThrows(ApiException.class, call).getMessage();
    }

    static String host(String base) {
        return base.replace("/api/v1", "");
    }

    @Test
    public void latestIsNewestFirstAndCutToLimit() throws Exception {
        useStub();
        // The first entry must be the newest release. List entries carry no detail data
        // (hasDetails false); only the per-alias release call fills that.
        List<Release> list = AnimeApi.latest(3);
        assertEquals(3, list.size());
        assertEquals("gorod-tumanov", list.get(0).alias);
        assertEquals(34, list.get(1).id);
        assertFalse(list.get(0).hasDetails);
    }

    @Test
    public void genresGiveCountsAndAbsoluteImages() throws Exception {
        String host = host(useStub());
        List<Genre> genres = AnimeApi.genres();
        assertEquals(8, genres.size());
        assertEquals(32, genres.get(0).total);
        // Genre image paths are resolved against the server's host, not its API base, so "/api/v1"
        // must not appear in the URL.
        assertEquals(host + "/media/genres/1.png", genres.get(0).imageUrl());
    }

    @Test
    public void searchSendsCyrillicEncodedAndNoMatchIsEmpty() throws Exception {
        useStub();
        // The query has Cyrillic letters and a space, so it can only match if the request encodes
        // it correctly. A query with no match yields an empty list, not an error.
        List<Release> found = AnimeApi.search("звёздный путь");
        assertEquals(1, found.size());
        assertEquals("zvezdnyj-put", found.get(0).alias);
        assertTrue(AnimeApi.search("нет такого").isEmpty());
    }

    @Test
    public void releaseByAliasHasEpisodesOpeningsAndTorrents() throws Exception {
        String host = host(useStub());
        Release r = AnimeApi.release("zvezdnyj-put");
        assertTrue(r.hasDetails);
        assertEquals("ТВ", r.typeText);
        assertEquals(12, r.episodes.size());
        Episode first = r.episodes.get(0);
        // Stream links are made absolute against the host, and the qualities are listed from
        // lowest to highest.
        assertEquals(host + "/video/12/1/1080/index.m3u8", first.streams.get("1080p"));
        assertEquals("[480p, 720p, 1080p]", first.availableQualities().toString());
        // Opening marks are compared with delta 0, so 67 and 157 must parse exactly. Episode 4
        // carries no marks, so hasOpening is false there.
        assertEquals(67, first.openingStart, 0);
        assertEquals(157, first.openingStop, 0);
        assertFalse(r.episodes.get(3).hasOpening());
        assertEquals(2, r.torrents.size());
        // The second torrent's title joins its parts with " · ".
        assertEquals("1080p · WEBRip · HEVC", r.torrents.get(1).title());
    }

    @Test
    public void catalogPagesAGenre() throws Exception {
        useStub();
        // Genre 1 has 32 titles, so pages of 30 give totalPages 2, with 30 rows on page 1 and the
        // remaining 2 on page 2.
        AnimeApi.CatalogPage page = AnimeApi.catalog(1, 1, 30);
        assertEquals(30, page.items.size());
        assertEquals(2, page.totalPages);
        page = AnimeApi.catalog(1, 2, 30);
        assertEquals("plamennyj-klinok", page.items.get(0).alias);
        assertEquals(2, page.items.size());
        // A reply with an empty data array and no total_pages field reports zero pages instead of
        // failing.
        answer(200, "{\"data\":[]}");
        assertEquals(0, AnimeApi.catalog(1, 1, 30).totalPages);
    }

    @Test
    public void downloadTorrentGivesTheFileOrSaysWhy() throws Exception {
        useStub();
        Torrent torrent = AnimeApi.release("zvezdnyj-put").torrents.get(0);
        String file = new String(AnimeApi.downloadTorrent(torrent), "ISO-8859-1");
        assertTrue(file.startsWith("d8:announce") && file.endsWith("e"));
        // A Torrent with no hash gives torrent_no_link. A well-formed 40-character hash the server
        // does not know gives api_not_found, wrapped inside torrent_failed.
        assertEquals(Str.get(R.string.torrent_no_link), error(() -> AnimeApi.downloadTorrent(new Torrent())));
        torrent.hash = "0123456789012345678901234567890123456789";
        assertEquals(Str.get(R.string.torrent_failed, Str.get(R.string.api_not_found)),
                error(() -> AnimeApi.downloadTorrent(torrent)));
    }

    @Test
    public void failuresBecomeReadableMessages() throws Exception {
        useStub();
        // Error mapping: an unknown alias gives api_not_found, status 500 gives api_http with the
        // code, and a non-JSON body gives api_invalid.
        assertEquals(Str.get(R.string.api_not_found), error(() -> AnimeApi.release("net-takogo")));
        answer(500, "{}");
        assertEquals(Str.get(R.string.api_http, 500), error(() -> AnimeApi.genres()));
        answer(200, "<html>busy</html>");
        assertEquals(Str.get(R.string.api_invalid), error(() -> AnimeApi.latest(5)));
        // The same object-wrapped reply that catalog accepts is api_invalid for search, so each
        // call checks the shape of reply it expects. An unreachable server gives api_offline.
        answer(200, "{\"data\":[]}");
        assertEquals(Str.get(R.string.api_invalid), error(() -> AnimeApi.search("a")));
        useDeadServer();
        assertEquals(Str.get(R.string.api_offline), error(() -> AnimeApi.latest(5)));
    }

    @Test
    public void jsonReadersTolerateMissingAndNull() throws Exception {
        // Covers every shape the readers handle: a plain string, a described object with and
        // without a description, an integer, a fraction, JSON null and a boolean.
        JSONObject o = new JSONObject("{\"s\":\"ТВ\",\"d\":{\"value\":\"TV\",\"description\":\"ТВ\"},"
                + "\"v\":{\"value\":\"TV\"},\"n\":12,\"f\":1.5,\"z\":null,\"b\":true}");
        // described prefers the description, falls back to value and then to a plain string, and
        // gives "" for a missing key.
        assertEquals("ТВ", Json.described(o, "s"));
        assertEquals("ТВ", Json.described(o, "d"));
        assertEquals("TV", Json.described(o, "v"));
        assertEquals("", Json.described(o, "x"));
        // str renders numbers as text ("12", "1.5"). JSON null, a missing key and a null object
        // all become "".
        assertEquals("12", Json.str(o, "n"));
        assertEquals("1.5", Json.str(o, "f"));
        assertEquals("", Json.str(o, "z") + Json.str(o, "x") + Json.str(null, "s"));
        // get turns JSON null into Java null. num gives 0 and bool gives false for missing keys or
        // a null object.
        assertNull(Json.get(o, "z"));
        assertEquals(0, Json.num(o, "x") + Json.num(null, "n"), 0);
        assertTrue(Json.bool(o, "b"));
        assertFalse(Json.bool(o, "x") || Json.bool(null, "b"));
        assertNull(Json.obj(null, "d"));
        assertNull(Json.arr(null, "d"));
        // arr returns null when the key holds an object rather than an array.
        assertNull(Json.arr(o, "d"));
    }

    @Test
    public void absoluteCompletesLinksAgainstTheServer() throws Exception {
        String host = host(useStub());
        // absolute leaves empty strings and full URLs unchanged, gives protocol-relative links
        // https, and prefixes root-relative paths with the server's origin, keeping a non-default
        // port.
        assertEquals("", AnimeApi.absolute(""));
        assertEquals("https://cdn.example/p.png", AnimeApi.absolute("https://cdn.example/p.png"));
        assertEquals("https://cdn.example/p.png", AnimeApi.absolute("//cdn.example/p.png"));
        assertEquals(host + "/media/p.png", AnimeApi.absolute("/media/p.png"));
        assertEquals(host + "/x", Json.link(new JSONObject("{\"u\":\"/x\"}"), "u"));
        setServer("https://other.example:8443/api/v1");
        assertEquals("https://other.example:8443/media/p.png", AnimeApi.absolute("/media/p.png"));
        // With an empty server setting, links resolve against a built-in default host.
        setServer("");
        assertEquals("https://api.example.org/media/p.png", AnimeApi.absolute("/media/p.png"));
    }
}
