/*
 * Models one episode parsed from a release's episode array. Episode.parse reads the name,
 * duration, per-quality HLS links, numbering, opening and ending marks and a preview image, and it
 * rejects entries that have no stream at all. Release.parse then sets index to the episode's
 * position among the kept episodes. The display helpers format these fields, and streamFor picks
 * one URL from streams by a preferred quality with a fixed fallback order, reporting the chosen
 * key through an array the caller supplies.
 */
package com.brabedor.droid.model;

import com.brabedor.droid.R;
import com.brabedor.droid.net.AnimeApi;
import com.brabedor.droid.net.Json;
import com.brabedor.droid.util.Format;
import com.brabedor.droid.util.Str;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Data model for one released episode and its playback choices. */
public final class Episode {
    /**
     * Position in Release.episodes, set by Release.parse; parse itself leaves it at 0.
     */
    public int index;
    public String number = "";
    public String name = "";
    /** Duration, seconds. */
    public double duration;

    /** Available stream URLs keyed by quality. */
    public final Map<String, String> streams = new HashMap<>();

    /**
     * A pair whose stop is not after its start, such as 0 and 0, means there is no segment; see
     * hasOpening and hasEnding.
     */
    public double openingStart;   // seconds
    public double openingStop;
    public double endingStart;
    public double endingStop;

    public String preview = "";

    /** Playback progress text, or an empty string. */
    public String progressText = "";

    /**
     * Display order of qualities, also used by parse to build the hls_ keys and by
     * availableQualities to order its result.
     */
    public static final String[] QUALITY_KEYS = {"360p", "480p", "720p", "1080p"};

    public String title() {
        if (number.length() > 0) return Str.get(R.string.episode_title, number);
        return Str.get(R.string.episode_title_no_number);
    }

    public String subtitle() {
        if (name.length() > 0) return name;
        return Str.get(R.string.untitled);
    }

    public String durationText() {
        return duration > 0 ? Format.time(duration) : "";
    }

    public String previewUrl() {
        return AnimeApi.absolute(preview);
    }

    public boolean hasOpening() {
        return openingStop > openingStart;
    }

    public boolean hasEnding() {
        return endingStop > endingStart;
    }

    public List<String> availableQualities() {
        List<String> list = new ArrayList<>();
        for (String q : QUALITY_KEYS) if (streams.containsKey(q)) list.add(q);
        return list;
    }

    /** The preferred quality when it exists, otherwise the nearest fallback, with the used quality in info[0]. */
    public String streamFor(String preferred, String[] info) {
        if (preferred != null && streams.containsKey(preferred)) {
            info[0] = preferred;
            return streams.get(preferred);
        }
        for (String q : new String[]{"480p", "720p", "1080p", "360p"}) {
            if (streams.containsKey(q)) {
                info[0] = q;
                return streams.get(q);
            }
        }
        info[0] = "";
        return "";
    }

    /** Reads one episode object from the episode array. */
    public static Episode parse(JSONObject obj) {
        Episode e = new Episode();
        e.name = Json.str(obj, "name");
        e.duration = Json.num(obj, "duration");

        for (String q : QUALITY_KEYS) {
            // Strips the trailing p, so "720p" becomes "720" and the key read is "hls_720".
            String num = q.substring(0, q.length() - 1);
            String url = Json.link(obj, "hls_" + num);
            if (url.length() > 0) e.streams.put(q, url);
        }
        // A single combined link is filed under 480p, the first key streamFor falls back to.
        if (e.streams.isEmpty()) {
            String combined = Json.link(obj, "hls");
            if (combined.length() > 0) e.streams.put("480p", combined);
        }
        // Returning null lets Release.parse drop episodes that cannot be played, so callers must
        // check for it.
        if (e.streams.isEmpty()) return null;

        // The number falls back from ordinal to sort_order and finally to the episode name.
        e.number = Json.str(obj, "ordinal");
        if (e.number.length() == 0) e.number = Json.str(obj, "sort_order");
        if (e.number.length() == 0) e.number = e.name;

        JSONObject opening = Json.obj(obj, "opening");
        e.openingStart = Json.num(opening, "start");
        e.openingStop = Json.num(opening, "stop");
        JSONObject ending = Json.obj(obj, "ending");
        e.endingStart = Json.num(ending, "start");
        e.endingStop = Json.num(ending, "stop");

        JSONObject preview = Json.obj(obj, "preview");
        if (preview != null) {
            e.preview = Json.str(preview, "src");
            if (e.preview.length() == 0) e.preview = Json.str(preview, "thumbnail");
        }
        return e;
    }
}
