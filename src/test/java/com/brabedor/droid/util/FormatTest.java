/*
 * Checks Format's time, size, join, star and single-line helpers against strings built with the
 * app's own unit words from Str.get.
 */
package com.brabedor.droid.util;

import static org.junit.Assert.assertEquals;

import com.brabedor.droid.AppTestCase;
import com.brabedor.droid.R;

import org.junit.Test;

public class FormatTest extends AppTestCase {

    @Test
    public void timeAndSize() {
        // 3725.9 s is 1 h 2 min 5 s. The fraction is dropped, not rounded, so 59.9 gives 0:59.
        assertEquals("1:02:05", Format.time(3725.9));
        assertEquals("0:59", Format.time(59.9));
        assertEquals("--:-- --:--", Format.time(-1) + " " + Format.time(Double.NaN));
        // Zero and negative sizes give an empty string.
        assertEquals("", Format.size(0) + Format.size(-5));
        assertEquals("512 " + Str.get(R.string.size_b), Format.size(512));
        // 1536 B is 1.5 KB but shows as 2, because KB has no decimal place while MB and larger
        // show one.
        assertEquals("2 " + Str.get(R.string.size_kb), Format.size(1536));
        // The app's default language ru gives the decimal comma.
        assertEquals("1,5 " + Str.get(R.string.size_mb), Format.size(1572864));
        assertEquals("1,0 " + Str.get(R.string.size_gb), Format.size(1L << 30));
        // 2·1024^5 B is beyond the TB range yet stays in TB as 2048,0.
        assertEquals("2048,0 " + Str.get(R.string.size_tb), Format.size(Math.pow(1024, 5) * 2));
    }

    @Test
    public void textHelpers() {
        // Null and blank parts are dropped and the rest are joined with " · ".
        assertEquals("ТВ · 2019", Format.join("ТВ", null, " ", "2019", ""));
        assertEquals("", Format.joinWith(", ", null, "\n"));
        assertEquals("★★★☆☆", Format.stars(3));
        // The star count is capped at five.
        assertEquals("★★★★★", Format.stars(9));
        assertEquals("", Format.stars(0) + Format.stars(-2));
        assertEquals("a b c", Format.oneLine("a\r\n\nb\nc\n"));
    }
}
