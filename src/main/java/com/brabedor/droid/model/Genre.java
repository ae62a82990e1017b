/*
 * Holds one genre from reference data, built by parse and read by display helpers that lowercase
 * the name, hide a zero count and resolve the image to an absolute URL.
 */
package com.brabedor.droid.model;

import com.brabedor.droid.net.AnimeApi;
import com.brabedor.droid.net.Json;

import java.util.Locale;

import org.json.JSONObject;

/** Reference-catalog genre item. */
public final class Genre {
    public int id;
    public String name = "";
    public String image = "";
    public int total;

    public String displayName() {
        return name.toLowerCase(Locale.getDefault());
    }

    /** Formatted title count, or an empty string. */
    public String totalText() {
        return total > 0 ? Integer.toString(total) : "";
    }

    public String imageUrl() {
        return AnimeApi.absolute(image);
    }

    /** Reads a genre from the reference data object. */
    public static Genre parse(JSONObject obj) {
        // The image path prefers the preview entry and falls back to thumbnail, and it stays empty
        // when the image object is absent.
        String img = "";
        JSONObject image = Json.obj(obj, "image");
        if (image != null) img = Json.str(image, "preview");
        if (img.length() == 0 && image != null) img = Json.str(image, "thumbnail");

        Genre g = new Genre();
        g.id = (int) Json.num(obj, "id");
        g.name = Json.str(obj, "name");
        g.image = img;
        g.total = (int) Json.num(obj, "total_releases");
        return g;
    }
}
