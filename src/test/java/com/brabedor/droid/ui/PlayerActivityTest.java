/*
 * Tests PlayerActivity under Robolectric. The video view's shadow never prepares, fails or
 * completes by itself, so the tests fire onPrepared, onError and onCompletion themselves. Players
 * are opened through the same static open methods the app uses: started runs an opener against a
 * bare host activity and captures the intent, and start builds the player from it. set writes
 * boolean settings to the default preferences, and status reads the overlay text.
 */
package com.brabedor.droid.ui;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.brabedor.droid.App;
import com.brabedor.droid.AppTestCase;
import com.brabedor.droid.R;
import com.brabedor.droid.data.AppSettings;
import com.brabedor.droid.data.LibraryStore;
import com.brabedor.droid.model.Episode;
import com.brabedor.droid.model.LibraryEntry;
import com.brabedor.droid.model.Release;
import com.brabedor.droid.util.Format;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PlayerActivityTest extends AppTestCase {
    static final String CODE = "zvezdnyj-put";
    /**
     * Controller of the most recent player, kept so a test can call lifecycle steps such as pause
     * on it. Each start overwrites it.
     */
    ActivityController<PlayerActivity> controller;

    /** The intent that the given opener starts from an activity. */
    static Intent started(Consumer<Activity> open) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        open.accept(host);
        return shadowOf(host).getNextStartedActivity();
    }

    PlayerActivity player(String code, int index, String number) {
        return start(started(host -> PlayerActivity.open(host, code, index, number, 0)));
    }

    PlayerActivity start(Intent intent) {
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        return controller.get();
    }

    /** Waits for the episode and lets the stand-in decoder prepare it. */
    static PlayerActivity prepared(PlayerActivity p) throws Exception {
        await(() -> p.episode != null);
        // Fires the prepared callback with a null player, which the shadow would otherwise never
        // do.
        shadowOf(p.video).getOnPreparedListener().onPrepared(null);
        return p;
    }

    PlayerActivity playing(int index, String number) throws Exception {
        return prepared(player(CODE, index, number));
    }

    static byte[] fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) { return in.readAllBytes(); }
    }

    static void set(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(App.context()).edit().putBoolean(key, value).commit();
    }

    static String status(PlayerActivity p) {
        return p.statusText.getText().toString();
    }

    @Test
    public void loadsTheReleaseAndFindsTheEpisodeByNumberThenIndex() throws Exception {
        // A bound socket that never accepts leaves the request hanging, so the loading text can be
        // observed. Closing the socket makes the load fail.
        ServerSocket silent = new ServerSocket(0);
        setServer("http://127.0.0.1:" + silent.getLocalPort() + "/api/v1");
        PlayerActivity p = player(CODE, 0, "5");
        assertEquals(p.getString(R.string.player_loading), status(p));
        silent.close();
        await(() -> p.statusSpinner.getVisibility() == View.GONE);
        assertTrue(status(p).startsWith(p.getString(R.string.player_load_episodes_failed)));
        useStub();
        // Tapping the status panel retries the load against the server set by useStub.
        p.statusPanel.performClick();
        await(() -> p.episode != null);
        // Requested with index 0 and number "5", the player picks episode 5, so the number wins.
        // Number "99" matches nothing, so index 2 is used. Index 12 of 12 episodes with no number
        // match gives player_nothing and disables both step buttons.
        assertEquals("5", p.episode.number);
        assertNotNull(shadowOf(p.video).getVideoURIString());
        // Loading in the player also caches the release with its details.
        assertTrue(App.cached(CODE).hasDetails);
        assertEquals(2, player(CODE, 2, "99").episode.index);
        PlayerActivity none = player(CODE, 12, "99");
        assertEquals(none.getString(R.string.player_nothing), status(none));
        assertFalse(none.prevButton.isEnabled() || none.nextButton.isEnabled());
    }

    @Test
    public void playsTheEpisodeFromTheTitleThroughTheLocalProxy() throws Exception {
        useStub();
        TitleActivity t = Robolectric.buildActivity(TitleActivity.class,
                started(host -> TitleActivity.open(host, CODE))).setup().get();
        await(() -> t.release != null && t.release.hasDetails);
        shadowOf(t.episodesList).performItemClick(0);
        PlayerActivity p = start(shadowOf(t).getNextStartedActivity());
        String url = shadowOf(p.video).getVideoURIString();
        // The player plays a loopback proxy: a /p/<n>.m3u8 playlist whose segment lines are
        // rewritten to /s/<n>.ts on the same origin.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/p/\\d+\\.m3u8"));
        // Lines starting with # are playlist tags; every other line is a segment URI.
        String[] segments = Arrays.stream(new String(fetch(url), UTF_8).split("\n"))
                .filter(line -> !line.startsWith("#")).toArray(String[]::new);
        assertEquals(4, segments.length);
        for (String s : segments) assertTrue(s, s.matches(url.substring(0, url.indexOf("/p/")) + "/s/\\d+\\.ts"));
        String upstream = p.episode.streams.get("480p").replace("index.m3u8", "seg0.ts");
        // The proxy passes the upstream segment through unchanged: 600000 bytes, identical to
        // seg0.ts fetched from the 480p stream directly.
        assertEquals(600000, fetch(segments[0]).length);
        assertArrayEquals(fetch(upstream), fetch(segments[0]));

        shadowOf(p.video).getOnPreparedListener().onPrepared(null);
        // After a seek to 60 s, an error shows player_failed. A retry loads a different URL, hides
        // the panel once prepared, and toasts a resume from 60 s.
        p.video.seekTo(60000);
        shadowOf(p.video).getOnErrorListener().onError(null, 1, 0);
        assertTrue(status(p).startsWith(p.getString(R.string.player_failed, "")));
        p.statusPanel.performClick();
        assertNotEquals(url, shadowOf(p.video).getVideoURIString());
        shadowOf(p.video).getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, p.statusPanel.getVisibility());
        assertEquals(p.getString(R.string.player_resume_from, Format.time(60)), ShadowToast.getTextOfLatestToast());

        // A detailed release put into the cache whose single episode has no streams gives
        // player_no_stream.
        Release bare = new Release();
        bare.alias = "bez-potoka";
        bare.hasDetails = true;
        bare.episodes.add(new Episode());
        App.remember(bare);
        PlayerActivity empty = player("bez-potoka", 0, "");
        assertEquals(empty.getString(R.string.player_no_stream), status(empty));
    }

    @Test
    public void togglesControlsAndStepsBetweenEpisodes() throws Exception {
        useStub();
        PlayerActivity p = playing(0, "1");
        // Each tap on the video toggles the controls. On the first episode, previous is disabled.
        p.video.performClick();
        assertEquals(View.GONE, p.controls.getVisibility());
        p.video.performClick();
        assertEquals(View.VISIBLE, p.controls.getVisibility());
        assertFalse(p.prevButton.isEnabled());
        String first = shadowOf(p.video).getVideoURIString();
        p.nextButton.performClick();
        assertEquals("2", p.episode.number);
        assertNotEquals(first, shadowOf(p.video).getVideoURIString());
        assertTrue(p.prevButton.isEnabled());
        // The last episode (index 11, number 12) disables next.
        assertFalse(player(CODE, 11, "12").nextButton.isEnabled());
    }

    @Test
    public void changesQualityAndGoesOnFromTheSamePosition() throws Exception {
        useStub();
        PlayerActivity p = playing(0, "1");
        String first = shadowOf(p.video).getVideoURIString();
        p.video.seekTo(300000);
        // The dialog lists the qualities from lowest to highest. Picking item 1 stores 720p,
        // relabels the button and reloads, and startAt keeps the 300000 ms position as 300
        // seconds.
        p.qualityButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new String[] {"480p", "720p", "1080p"}, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(1);
        assertEquals("720p", AppSettings.quality());
        assertEquals("720p", p.qualityButton.getText().toString());
        assertNotEquals(first, shadowOf(p.video).getVideoURIString());
        assertEquals(300, p.startAt, 0.01);
    }

    @Test
    public void skipsTheOpeningUnlessTurnedOff() throws Exception {
        useStub();
        PlayerActivity p = playing(0, "1");
        assertTrue(p.episode.hasOpening());
        // One second into the opening (68000 ms for marks 67–157), update shows the skip button,
        // and a click seeks to openingStop × 1000, here 157000.
        p.video.seekTo((int) (p.episode.openingStart * 1000) + 1000);
        p.update();
        assertEquals(View.VISIBLE, p.skipButton.getVisibility());
        assertEquals(p.getString(R.string.player_skip_opening), p.skipButton.getText().toString());
        p.skipButton.performClick();
        assertEquals((int) (p.episode.openingStop * 1000), p.video.getCurrentPosition());
        set("skipOpening", false);
        p.video.seekTo((int) (p.episode.openingStart * 1000) + 1000);
        p.update();
        assertEquals(View.GONE, p.skipButton.getVisibility());
    }

    @Test
    public void goesOnToTheNextEpisodeAtTheEndOnlyWithAutoNext() throws Exception {
        useStub();
        PlayerActivity p = playing(0, "1");
        // With autoNext on, completion moves to episode 2. With it off, playback stays on episode
        // 2 and the controls are shown instead.
        shadowOf(p.video).getOnCompletionListener().onCompletion(null);
        assertEquals("2", p.episode.number);
        set("autoNext", false);
        // Episode 2 must be prepared before its completion is fired.
        shadowOf(p.video).getOnPreparedListener().onPrepared(null);
        shadowOf(p.video).getOnCompletionListener().onCompletion(null);
        assertEquals("2", p.episode.number);
        assertEquals(View.VISIBLE, p.controls.getVisibility());
    }

    @Test
    public void savesProgressAndTheContinueTabResumesThere() throws Exception {
        useStub();
        PlayerActivity p = playing(2, "3");
        p.video.seekTo(200000);
        // Idling past SAVE_EVERY runs the periodic save, which stores the episode number and the
        // position in seconds (200000 ms becomes 200).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PlayerActivity.SAVE_EVERY + 1000));
        LibraryEntry entry = LibraryStore.get(CODE);
        assertTrue(entry.hasProgress);
        assertEquals("3", entry.episodeNumber);
        assertEquals(200, entry.playbackTime, 0.01);
        p.video.seekTo(250000);
        // Pausing saves at once, so the 250 s position is stored without waiting for the timer.
        controller.pause();
        assertEquals(250, LibraryStore.get(CODE).playbackTime, 0.01);

        // Clearing the cache makes the resumed player load the release again. The Continue row's
        // intent carries 250 s, and the prepared player seeks to 250000 ms and toasts the resume.
        App.clearCache();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main.continueList).performItemClick(0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CODE, intent.getStringExtra(PlayerActivity.EXTRA_CODE));
        assertEquals("3", intent.getStringExtra(PlayerActivity.EXTRA_NUMBER));
        assertEquals(250, intent.getDoubleExtra(PlayerActivity.EXTRA_START, 0), 0.01);
        PlayerActivity resumed = prepared(start(intent));
        assertEquals("3", resumed.episode.number);
        assertEquals(250000, resumed.video.getCurrentPosition());
        assertEquals(resumed.getString(R.string.player_resume_from, Format.time(250)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void turnsLandscapeOnlyWhenSet() throws Exception {
        useStub();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, playing(0, "1").getRequestedOrientation());
        set("playerLandscape", false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, playing(0, "1").getRequestedOrientation());
    }
}
