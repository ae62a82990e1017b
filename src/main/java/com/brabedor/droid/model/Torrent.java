/*
 * Describes one torrent option of a release, built by parse from an API object and shown as a card
 * through title, detail and peers. The codec may arrive as an object or a plain string, and
 * codecLabel handles both. fileUrlPath and suggestedFileName give the relative download path and a
 * file name passed through TorrentStore.safeFileName.
 */
package com.brabedor.droid.model;

import com.brabedor.droid.R;
import com.brabedor.droid.data.TorrentStore;
import com.brabedor.droid.net.Json;
import com.brabedor.droid.util.Format;
import com.brabedor.droid.util.Str;

import org.json.JSONObject;

/** Torrent download entry. */
public final class Torrent {
    public String id = "";
    public String hash = "";
    public String label = "";
    public String filename = "";
    public String quality = "";
    public String source = "";
    public String codec = "";
    public String episodes = "";
    public String magnet = "";
    public double size;
    public int seeders;
    public int leechers;

    public String title() {
        // Falls back from the quality, source and codec line to the label, then to the literal
        // "torrent".
        String joined = Format.join(quality, source, codec);
        if (joined.length() > 0) return joined;
        if (label.length() > 0) return label;
        return "torrent";
    }

    /** Second card line: episodes and file size. */
    public String detail() {
        String episodes = this.episodes.length() > 0
                ? Str.get(R.string.torrent_episodes, this.episodes) : "";
        return Format.join(episodes, Format.size(size));
    }

    public String peers() {
        // Example: 5 seeders and 2 leechers give "▲ 5   ▼ 2".
        return "▲ " + seeders + "   ▼ " + leechers;
    }

    public boolean hasMagnet() {
        return magnet.length() > 0;
    }

    /** Relative torrent file URL path, or an empty string. */
    public String fileUrlPath() {
        // Hash is preferred over id. With hash "abc" the path is "/anime/torrents/abc/file", and
        // with neither value it is empty.
        String code = hash.length() > 0 ? hash : id;
        return code.length() > 0 ? "/anime/torrents/" + code + "/file" : "";
    }

    /** File name for the downloaded .torrent file. */
    public String suggestedFileName() {
        String base = filename.length() > 0 ? filename
                : label.length() > 0 ? label : "brabedor";
        return TorrentStore.safeFileName(base);
    }

    public static Torrent parse(JSONObject t) {
        Torrent tr = new Torrent();
        tr.id = Json.str(t, "id");
        tr.hash = Json.str(t, "hash");
        tr.label = Json.str(t, "label");
        tr.filename = Json.str(t, "filename");
        tr.quality = Json.described(t, "quality");
        tr.source = Json.described(t, "type");
        tr.codec = codecLabel(t);
        // The description field carries the episode range that detail shows.
        tr.episodes = Json.str(t, "description");
        tr.magnet = Json.str(t, "magnet");
        tr.size = Json.num(t, "size");
        tr.seeders = (int) Json.num(t, "seeders");
        tr.leechers = (int) Json.num(t, "leechers");
        return tr;
    }

    /** Prefers the readable codec label. */
    static String codecLabel(JSONObject t) {
        // Without a codec object the key is read as a plain string; with one, label is preferred
        // over value.
        JSONObject c = Json.obj(t, "codec");
        if (c == null) return Json.str(t, "codec");
        String label = Json.str(c, "label");
        return label.length() > 0 ? label : Json.str(c, "value");
    }
}
