/*
 * Pure formatting helpers for the UI that turn durations, byte counts, ratings and text into
 * display strings; every method is static and keeps no state, and only size() reads localized unit
 * labels through Str.
 */
package com.brabedor.droid.util;

import com.brabedor.droid.R;

import java.util.Locale;

/** Formatting helpers shared across the UI. */
public final class Format {

    private Format() {}

    /** Seconds -> h:mm:ss or m:ss. Negative/NaN/infinite gives --:--. */
    public static String time(double seconds) {
        // NaN fails every comparison, so it is tested explicitly rather than caught by the
        // negative check.
        if (Double.isNaN(seconds) || Double.isInfinite(seconds) || seconds < 0) {
            return "--:--";
        }
        // Fractions are dropped, not rounded: 3725.9 gives total 3725, so h = 1, m = 2, s = 5 and
        // the result is 1:02:05.
        long total = (long) Math.floor(seconds);
        long h = total / 3600;
        long m = (total / 60) % 60;
        long s = total % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    /** Bytes -> human size using binary units (KB = 1024). Empty for
     *  unknown. */
    public static String size(double bytes) {
        if (bytes <= 0) {
            return "";
        }
        int[] units = {
            R.string.size_b, R.string.size_kb, R.string.size_mb,
            R.string.size_gb, R.string.size_tb
        };
        int u = 0;
        // Division stops at the last unit, so values past the TB range stay in TB. For example,
        // 1536 divides once to 1.5 with u = 1.
        while (bytes >= 1024 && u < units.length - 1) {
            bytes /= 1024;
            u++;
        }
        // Bytes and KB show no decimals and MB and up show one, so 1.5 KB prints as 2 with the
        // size_kb label, since the formatter rounds half up.
        return String.format(Locale.getDefault(), u >= 2 ? "%.1f %s" : "%.0f %s", bytes, Str.get(units[u]));
    }

    /** Join non-empty parts with a separator (no leading/trailing sep). */
    public static String join(String... parts) {
        return joinWith(" · ", parts);
    }

    public static String joinWith(String sep, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            // Null and whitespace-only parts are skipped before the separator is added, so no
            // doubled or trailing separators appear.
            if (p == null || p.trim().length() == 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(sep);
            }
            sb.append(p);
        }
        return sb.toString();
    }

    /** 0..5 stars rendered as ★ / ☆; empty for 0. */
    public static String stars(int value) {
        // Out-of-range input is clamped to 0..5, so 7 draws five filled stars and -2 returns
        // empty.
        int v = Math.max(0, Math.min(5, value));
        if (v == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            sb.append(i < v ? '★' : '☆');
        }
        return sb.toString();
    }

    /** Strip newlines for single-line display. */
    public static String oneLine(String text) {
        // Each run of CR/LF characters becomes a single space, so "a\r\nb" gives "a b".
        return text == null ? "" : text.replaceAll("[\\r\\n]+", " ").trim();
    }
}
