package com.brabedor.droid.video;

import com.brabedor.droid.R;
import com.brabedor.droid.net.ApiException;
import com.brabedor.droid.util.Str;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** M3U8 rewriter: every URL in a playlist is resolved against the
 * playlist URL and replaced with the one the mapper returns. */
public final class HlsPlaylist {

    private HlsPlaylist() {}

    public interface Mapper {
        String map(String absoluteUrl);
    }

    /** Matches the quoted URI attribute of a tag line. */
    static final Pattern URI_ATTR =
            Pattern.compile("URI=\"([^\"]*)\"");

    /**
     * Rewrites a playlist, resolving relative URIs against {@code baseUrl}
     * and handing every one to {@code mapper}. Blank lines and
     * {@code #EXT-X-INDEPENDENT-SEGMENTS} are dropped, and the version is
     * pinned to 3 unless the playlist carries {@code #EXT-X-MAP}.
     */
    public static String rewrite(String body, String baseUrl, Mapper mapper)
            throws ApiException {
        // #EXTM3U may appear anywhere in the body, not only on the first line.
        if (body == null || !body.contains("#EXTM3U")) {
            throw new ApiException(Str.get(R.string.hls_invalid));
        }
        // Checked over the whole body first, because the version tag usually comes before
        // #EXT-X-MAP.
        boolean hasMap = body.contains("#EXT-X-MAP");
        URI base = URI.create(baseUrl);
        StringBuilder out = new StringBuilder(body.length() + 1024);
        // Splits on LF only; the trim removes the CR left by CRLF line endings.
        for (String raw : body.split("\n")) {
            String line = raw.trim();
            if (line.length() == 0) {
                continue;
            }
            if (line.startsWith("#EXT-X-VERSION:")) {
                // Keep the original version only for playlists that use
                // #EXT-X-MAP.
                if (!hasMap) {
                    line = "#EXT-X-VERSION:3";
                }
            } else if (line.equals("#EXT-X-INDEPENDENT-SEGMENTS")) {
                continue;
            } else if (line.startsWith("#")) {
                Matcher m = URI_ATTR.matcher(line);
                // Only the first URI="..." on a tag is rewritten. The replacement goes between the
                // existing quotes, at the group's start and end offsets.
                if (m.find()) {
                    String rewritten = mapper.map(resolve(base, m.group(1)));
                    line = line.substring(0, m.start(1)) + rewritten
                            + line.substring(m.end(1));
                }
            } else {
                // Any non-tag, non-blank line is a segment or variant URI.
                line = mapper.map(resolve(base, line));
            }
            out.append(line).append('\n');
        }
        return out.toString();
    }

    /** Resolves a (possibly relative) reference against the base,
     * leaving already-absolute URLs untouched; returns the reference
     * as is if it cannot be resolved. */
    static String resolve(URI base, String ref) {
        try {
            // Spaces become %20 because URI parsing rejects them. Other unparsable references fall
            // through to the catch and are returned raw.
            return base.resolve(ref.replace(" ", "%20")).toString();
        } catch (Exception e) {
            return ref;
        }
    }
}
