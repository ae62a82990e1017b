/*
 * Robolectric tests that the language, theme and accent preferences in the default
 * SharedPreferences reach every screen. Activities that already exist are replaced, including one
 * left stopped in the background, and cached releases are dropped. Styles and colours must follow
 * each choice. The helpers write a preference, read the first action-bar tab, resolve the theme's
 * primary text colour and compute a contrast ratio. The last test checks that the server row shows
 * the base URL in use and that the version row shows the version.
 */
package com.brabedor.droid.ui;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.brabedor.droid.App;
import com.brabedor.droid.AppTestCase;
import com.brabedor.droid.R;
import com.brabedor.droid.data.AppSettings;
import com.brabedor.droid.model.Release;
import com.brabedor.droid.net.AnimeApi;
import com.brabedor.droid.util.Str;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsActivityTest extends AppTestCase {

    /**
     * Uses commit rather than apply, so the write has finished when set returns. The tests check
     * Ui.generation and cached data straight after calling set.
     */
    static void set(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(App.context()).edit().putString(key, value).commit();
    }

    /**
     * Tab 0 is the latest-releases tab; the tests compare it with R.string.tab_latest.
     */
    static String latestTab(Activity a) {
        return a.getActionBar().getTabAt(0).getText().toString();
    }

    static int textColor(Activity a) {
        // Resolves textColorPrimary against the activity's own theme, with 0 when it is missing.
        // The finally block recycles the TypedArray even if getColor throws.
        TypedArray typed = a.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try { return typed.getColor(0, 0); } finally { typed.recycle(); }
    }

    /** WCAG contrast ratio of two opaque colours. */
    static double contrast(int a, int b) {
        // Color.luminance gives relative luminance from 0 to 1, so the ratio runs from 1 to 21.
        // For example, white on black gives (1 + 0.05) / (0 + 0.05) = 21.
        double la = Color.luminance(a), lb = Color.luminance(b);
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    static ActivityController<MainActivity> backgroundMain() {
        // setup takes the activity through create, start and resume. Pausing and stopping it then
        // leaves it like a screen hidden behind another one.
        return Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
    }

    static MainActivity resume(ActivityController<MainActivity> main) throws Exception {
        MainActivity old = main.get();
        // Brings the stopped activity back to the front. A rebuild is seen as the controller
        // holding a new instance, which await polls for, so the returned activity is the recreated
        // one.
        main.restart().resume();
        await(() -> main.get() != old);
        return main.get();
    }

    @Test
    public void switchingLanguageChangesTheTexts() throws Exception {
        useStub();
        set("language", "ru");
        // Built while ru is set and then sent to the background, so that resume can later show it
        // was rebuilt in the new language.
        ActivityController<MainActivity> main = backgroundMain();
        assertEquals("Новинки", latestTab(main.get()));
        // Str.get reads app-level resources, so it must follow the language as well as the
        // activity does.
        assertEquals("Новинки", Str.get(R.string.tab_latest));
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity old = settings.get();
        Release cached = new Release();
        cached.alias = "x";
        // Stores a release in the cache and reads the generation before switching, so the test can
        // see that the switch drops the cache and bumps the generation exactly once.
        App.remember(cached);
        int generation = Ui.generation();
        set("language", "en");
        assertEquals(generation + 1, Ui.generation());
        assertNull(App.cached("x"));
        // The SettingsActivity in the foreground is recreated without being resumed again, unlike
        // the background main screen.
        await(() -> settings.get() != old);
        assertEquals("Settings", settings.get().getTitle().toString());
        assertEquals("Latest", latestTab(resume(main)));
        // A MainActivity built after the switch must also start in the new language.
        assertEquals("Latest", latestTab(Robolectric.buildActivity(MainActivity.class).setup().get()));
        assertEquals("Latest", Str.get(R.string.tab_latest));
    }

    @Test
    public void eachThemeAndAccentGivesItsStyleAndColours() throws Exception {
        useStub();
        // choices[i] pairs with styles[i], accents[i] and chipFills[i]. For example, i = 2 is
        // light/blue: AppTheme_Light_Blue, accent holo_blue_dark and chip fill holo_blue.
        String[][] choices = {{"dark", "blue"}, {"dark", "red"}, {"light", "blue"}, {"light", "red"}};
        int[] styles = {R.style.AppTheme_Dark_Blue, R.style.AppTheme_Dark_Red, R.style.AppTheme_Light_Blue, R.style.AppTheme_Light_Red};
        // Only light/blue changes the accent, to holo_blue_dark. The red accent and every chip
        // fill stay the same in both themes.
        int[] accents = {R.color.holo_blue, R.color.brand_red, R.color.holo_blue_dark, R.color.brand_red};
        int[] chipFills = {R.color.holo_blue, R.color.brand_red, R.color.holo_blue, R.color.brand_red};
        int[] text = new int[4];
        for (int i = 0; i < 4; i++) {
            set("theme", choices[i][0]);
            set("accent", choices[i][1]);
            // themeRes is read straight after set, so AppSettings must read the current
            // preferences rather than a value kept from earlier.
            assertEquals(styles[i], AppSettings.themeRes());
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(a.getColor(accents[i]), Ui.accent(a));
            text[i] = textColor(a);
            // Библиотека's selected chip: its word reads on the accent fill.
            assertTrue(a.filters[0].isSelected());
            // 4.5:1 is the WCAG AA minimum for normal-size text.
            assertTrue(contrast(a.filters[0].getCurrentTextColor(), a.getColor(chipFills[i])) >= 4.5);
        }
        // The primary text colour depends only on the theme: it is the same across accents and
        // differs between dark and light.
        assertEquals(text[0], text[1]);
        assertEquals(text[2], text[3]);
        assertNotEquals(text[0], text[2]);
    }

    /** BaseActivity's generation check: theme and accent changes rebuild a screen in the background; other keys do not. */
    @Test
    public void themeOrAccentChangeRecreatesABackgroundScreen() throws Exception {
        useStub();
        ActivityController<MainActivity> main = backgroundMain();
        // Built before any theme is set, and the variable is named dark, so the test takes the
        // default theme to be dark.
        int dark = textColor(main.get());
        // A live SettingsActivity exists while the preferences change, as in the first test.
        Robolectric.buildActivity(SettingsActivity.class).setup();
        int generation = Ui.generation();
        set("quality", "720p");
        assertEquals(generation, Ui.generation());
        set("theme", "light");
        MainActivity light = resume(main);
        assertNotEquals(dark, textColor(light));
        // The accent is unchanged, and in the light theme it gives holo_blue_dark, so the default
        // accent is blue.
        assertEquals(light.getColor(R.color.holo_blue_dark), Ui.accent(light));
        // Sent back to the background before the accent changes, so the next resume shows a
        // rebuild caused by the accent alone.
        main.pause().stop();
        set("accent", "red");
        assertEquals(light.getColor(R.color.brand_red), Ui.accent(resume(main)));
    }

    @Test
    public void showsTheServerInUseAndTheVersion() throws Exception {
        // No useStub has been called yet, so the server row shows AnimeApi.DEFAULT_BASE with the
        // hint as its summary.
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference server = a.findPreference("server");
        assertEquals(AnimeApi.DEFAULT_BASE, server.getTitle().toString());
        assertEquals(a.getString(R.string.pref_server_hint), server.getSummary().toString());
        assertEquals(a.getString(R.string.about_version, "1.0"), a.findPreference("version").getTitle().toString());
        // useStub returns the base URL it switched to, and an activity built afterwards must show
        // that URL.
        String url = useStub();
        a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(url, a.findPreference("server").getTitle().toString());
    }
}
