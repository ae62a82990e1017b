/*
 * Stores one library item with its list status, rating and an optional playback snapshot, and
 * converts it to and from JSON for saving. toJson writes the progress fields only when hasProgress
 * is set, and fromJson sets hasProgress from whether playbackTime is present, so the flag survives
 * a round trip. The text helpers build status, episode and progress lines for display, and
 * toRelease turns the entry back into a card-level Release.
 */
package com.brabedor.droid.model;

import com.brabedor.droid.R;
import com.brabedor.droid.net.AnimeApi;
import com.brabedor.droid.net.Json;
import com.brabedor.droid.util.Format;
import com.brabedor.droid.util.Str;

import org.json.JSONException;
import org.json.JSONObject;

/** One saved library item and optional playback snapshot. */
public final class LibraryEntry {
    /** List status values. */
    public static final int NONE = 0;
    public static final int WATCHING = 1;
    public static final int WATCH_LATER = 2;
    public static final int WATCHED = 3;

    public String code = "";
    public String title = "";
    public String poster = "";
    public String thumb = "";
    public String year = "";
    public String typeText = "";

    /**
     * One of NONE, WATCHING, WATCH_LATER or WATCHED; any other value displays as the NONE name.
     */
    public int status;
    public int rating;

    public boolean hasProgress; // a playback position is saved
    /**
     * The progress fields below carry meaning only while hasProgress is true.
     */
    public int episodeIndex;
    public String episodeNumber = "";
    public String episodeName = "";
    public double playbackTime; // seconds
    public double duration;
    public long watchedAt;

    public String thumbUrl() {
        // Prefers the full poster over the thumbnail, the same as Release.thumbUrl.
        return AnimeApi.absolute(poster.length() == 0 ? thumb : poster);
    }

    public String meta() {
        return Format.join(typeText, year, Format.stars(rating));
    }

    public static String statusName(int status) {
        switch (status) {
            case WATCHING: return Str.get(R.string.status_watching);
            case WATCH_LATER: return Str.get(R.string.status_watch_later);
            case WATCHED: return Str.get(R.string.status_watched);
            default: return Str.get(R.string.status_none);
        }
    }

    public String statusText() {
        // An unlisted item with saved progress is shown as being watched without changing status.
        if (status == NONE && hasProgress) return statusName(WATCHING);
        return statusName(status);
    }

    public String episodeText() {
        if (!hasProgress) return "";
        String number = episodeNumber.length() > 0 ? Str.get(R.string.episode_title, episodeNumber) : Str.get(R.string.episode_title_no_number);
        return number + (episodeName.length() > 0 ? " · " + episodeName : "");
    }

    public String progressText() {
        if (!hasProgress) return "";
        return duration > 0
                ? Str.get(R.string.progress_of, Format.time(playbackTime), Format.time(duration))
                : Format.time(playbackTime);
    }

    /** Playback completion from 0 to 100 percent. */
    public int progressPercent() {
        // Returns 0 without progress or when duration is zero or negative, which avoids a division
        // by zero. Example: 600 s of 1440 s gives 41.67, truncated to 41; a time past the duration
        // clamps to 100.
        if (!hasProgress || duration <= 0) return 0;
        return (int) Math.max(0, Math.min(100, playbackTime / duration * 100));
    }

    /** Converts the item back to the release-card model. */
    public Release toRelease() {
        // Copies only card fields. id stays 0, so Release.code() returns the alias, which is this
        // entry's code, and hasDetails stays false.
        Release r = new Release();
        r.alias = code;
        r.name = title;
        r.poster = poster;
        r.thumb = thumb;
        r.year = year;
        r.typeText = typeText;
        return r;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("code", code);
        o.put("title", title);
        o.put("poster", poster);
        o.put("thumb", thumb);
        o.put("year", year);
        o.put("type", typeText);
        o.put("status", status);
        o.put("rating", rating);
        if (hasProgress) {
            o.put("episodeIndex", episodeIndex);
            o.put("episodeNumber", episodeNumber);
            o.put("episodeName", episodeName);
            o.put("playbackTime", playbackTime);
            o.put("duration", duration);
            o.put("watchedAt", watchedAt);
        }
        return o;
    }

    public static LibraryEntry fromJson(JSONObject o) {
        LibraryEntry e = new LibraryEntry();
        e.code = Json.str(o, "code");
        e.title = Json.str(o, "title");
        e.poster = Json.str(o, "poster");
        e.thumb = Json.str(o, "thumb");
        e.year = Json.str(o, "year");
        e.typeText = Json.str(o, "type");
        e.status = (int) Json.num(o, "status");
        e.rating = (int) Json.num(o, "rating");
        // The presence of playbackTime, not its value, decides hasProgress. This matches toJson,
        // which writes that key only for entries with progress.
        e.hasProgress = Json.get(o, "playbackTime") != null;
        if (e.hasProgress) {
            e.episodeIndex = (int) Json.num(o, "episodeIndex");
            e.episodeNumber = Json.str(o, "episodeNumber");
            e.episodeName = Json.str(o, "episodeName");
            e.playbackTime = Json.num(o, "playbackTime");
            e.duration = Json.num(o, "duration");
            e.watchedAt = (long) Json.num(o, "watchedAt");
        }
        return e;
    }
}
