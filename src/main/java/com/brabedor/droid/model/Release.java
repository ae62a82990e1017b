/*
 * Models a release for both card lists and the detail screen, built by parse from an API object.
 * parse reads scalar fields first, then fills name and poster through parseName and parsePoster,
 * which accept either of two payload shapes. It joins genre names into one line and parses the
 * episode and torrent arrays. hasDetails becomes true when either array is present, which
 * separates a card-only object from a detailed one. The getters turn these fields into URLs and
 * display lines.
 */
package com.brabedor.droid.model;

import com.brabedor.droid.R;
import com.brabedor.droid.net.AnimeApi;
import com.brabedor.droid.net.Json;
import com.brabedor.droid.util.Format;
import com.brabedor.droid.util.Str;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Release item in card and detailed catalog views. */
public final class Release {
    public int id;
    public String alias = "";
    public String name = "";
    public String nameEnglish = "";
    public String typeText = "";
    public String year = "";
    public String season = "";
    public String description = "";
    public String poster = "";
    public String thumb = "";
    public boolean isOngoing;
    public String ageRating = "";
    public String publishDay = "";
    public int episodesTotal;
    public String genresText = "";

    /**
     * Filled only by parse; each Episode's index equals its position here.
     */
    public final List<Episode> episodes = new ArrayList<>();
    public final List<Torrent> torrents = new ArrayList<>();

    /** Whether this object came from the full detail payload. */
    public boolean hasDetails;

    /** Release code: alias when present and ID otherwise. */
    public String code() {
        // Example: an empty alias with id 42 gives "42"; with neither, the result is empty.
        if (alias != null && alias.length() > 0) return alias;
        return id > 0 ? Integer.toString(id) : "";
    }

    public String posterUrl() {
        return AnimeApi.absolute(poster);
    }

    public String thumbUrl() {
        return AnimeApi.absolute(poster.length() == 0 ? thumb : poster);
    }

    /** Card metadata line: type, year, season. */
    public String meta() {
        return Format.join(typeText, year, season);
    }

    /** Description squashed into a single line. */
    public String shortDescription() {
        return Format.oneLine(description);
    }

    /** Extended metadata line: episode count, ongoing state and age rating. */
    public String detailsText() {
        // Example: 12 episodes, ongoing, publish day "Friday" gives the episode count text, the
        // ongoing label followed by ", friday", and the age label. Parts that are absent are
        // passed as empty strings.
        String episodes = episodesTotal > 0 ? Str.get(R.string.release_episodes, episodesTotal) : "";
        String ongoing = isOngoing
                ? Str.get(R.string.release_ongoing) + (publishDay.length() > 0 ? ", " + publishDay.toLowerCase(Locale.getDefault()) : "")
                : "";
        return Format.join(episodes, ongoing, ageRating);
    }

    /** Converts one release object from the API. */
    public static Release parse(JSONObject r) {
        Release rel = new Release();
        rel.id = (int) Json.num(r, "id");
        rel.alias = Json.str(r, "alias");
        rel.typeText = Json.described(r, "type");
        rel.year = Json.str(r, "year");
        // Season is lowercased with the device's default locale.
        rel.season = Json.described(r, "season").toLowerCase(Locale.getDefault());
        rel.description = Json.str(r, "description");
        rel.isOngoing = Json.bool(r, "is_ongoing");
        rel.publishDay = Json.described(r, "publish_day");
        rel.episodesTotal = (int) Json.num(r, "episodes_total");
        // These fallbacks run after the primary reads: alias comes from code and description from
        // announce.
        if (rel.alias.length() == 0) rel.alias = Json.str(r, "code");
        if (rel.description.length() == 0) rel.description = Json.str(r, "announce");

        JSONObject ageRating = Json.obj(r, "age_rating");
        rel.ageRating = ageRating != null ? Json.str(ageRating, "label") : "";

        parseName(r, rel);
        parsePoster(r, rel);

        JSONArray genres = Json.arr(r, "genres");
        if (genres != null) {
            List<String> list = new ArrayList<>();
            for (int i = 0; i < genres.length(); i++) {
                Object v = genres.opt(i);
                // Genre entries that are not objects are skipped.
                if (v instanceof JSONObject) list.add(Json.str((JSONObject) v, "name"));
            }
            rel.genresText = Format.joinWith(", ", list.toArray(new String[0]));
        }

        JSONArray episodes = Json.arr(r, "episodes");
        if (episodes != null) {
            // The flag is set even for an empty array, since the array's presence marks a detail
            // payload.
            rel.hasDetails = true;
            for (int i = 0; i < episodes.length(); i++) {
                Object v = episodes.opt(i);
                if (!(v instanceof JSONObject)) continue;
                Episode ep = Episode.parse((JSONObject) v);
                // Episodes without streams come back null and are dropped. index uses the list
                // size, so the kept episodes are numbered 0, 1, 2 with no gaps.
                if (ep == null) continue;
                ep.index = rel.episodes.size();
                rel.episodes.add(ep);
            }
        }

        JSONArray torrents = Json.arr(r, "torrents");
        if (torrents != null) {
            rel.hasDetails = true;
            for (int i = 0; i < torrents.length(); i++) {
                Object v = torrents.opt(i);
                if (v instanceof JSONObject) rel.torrents.add(Torrent.parse((JSONObject) v));
            }
        }
        return rel;
    }

    /** Prefers the main name and falls back to the English name. */
    static void parseName(JSONObject r, Release rel) {
        JSONObject name = Json.obj(r, "name");
        if (name != null) {
            rel.name = Json.str(name, "main");
            rel.nameEnglish = Json.str(name, "english");
            if (rel.name.length() == 0) rel.name = rel.nameEnglish;
        }
        JSONObject names = Json.obj(r, "names");
        if (rel.name.length() == 0 && names != null) {
            rel.name = Json.str(names, "ru");
            rel.nameEnglish = Json.str(names, "en");
            if (rel.name.length() == 0) rel.name = rel.nameEnglish;
        }
        if (rel.name.length() == 0) rel.name = Json.str(r, "name");
        if (rel.name.length() == 0) rel.name = Str.get(R.string.untitled);
        if (rel.nameEnglish.equals(rel.name)) rel.nameEnglish = "";
    }

    /** Prefers the original poster and otherwise uses one of the thumbnails. */
    static void parsePoster(JSONObject r, Release rel) {
        JSONObject poster = Json.obj(r, "poster");
        if (poster != null) {
            rel.poster = Json.str(poster, "src");
            if (rel.poster.length() == 0) rel.poster = Json.str(poster, "preview");
            if (rel.poster.length() == 0) rel.poster = Json.str(poster, "thumbnail");
            return;
        }
        JSONObject posters = Json.obj(r, "posters");
        JSONObject medium = posters != null ? Json.obj(posters, "medium") : null;
        if (medium != null) {
            rel.poster = Json.str(medium, "url");
            if (rel.poster.length() == 0) rel.poster = Json.str(medium, "src");
            JSONObject small = Json.obj(posters, "small");
            rel.thumb = small != null ? Json.str(small, "url") : "";
        } else {
            rel.poster = Json.str(r, "poster");
        }
    }
}
