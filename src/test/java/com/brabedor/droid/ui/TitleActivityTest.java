/*
 * Robolectric tests of TitleActivity, which opens one release by the code in its intent and loads
 * it in the background while loading is true. The tests then drive its episode and torrent lists,
 * list status, rating dialog, torrent actions, play intents and shortcut. open builds the activity
 * and keeps its controller; loaded also waits for the load to end. dialog, press and pick act on
 * the newest AlertDialog or PopupMenu. Most tests use CODE, which has 12 episodes and 2 torrents;
 * other codes give a failed load or a release without episodes.
 */
package com.brabedor.droid.ui;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.RatingBar;

import com.brabedor.droid.App;
import com.brabedor.droid.AppTestCase;
import com.brabedor.droid.R;
import com.brabedor.droid.data.LibraryStore;
import com.brabedor.droid.data.TorrentStore;
import com.brabedor.droid.model.Release;
import com.brabedor.droid.model.Torrent;
import com.brabedor.droid.util.Async;
import com.brabedor.droid.util.Format;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class TitleActivityTest extends AppTestCase {
    static final String CODE = "zvezdnyj-put";
    /**
     * Replaced by every call to open, so it holds the controller of the last activity opened,
     * which a test can pause and resume.
     */
    ActivityController<TitleActivity> controller;

    TitleActivity open(String code) {
        controller = Robolectric.buildActivity(TitleActivity.class,
                new Intent(App.context(), TitleActivity.class).putExtra(TitleActivity.EXTRA_CODE, code)).setup();
        return controller.get();
    }

    TitleActivity loaded() throws Exception {
        useStub();
        TitleActivity a = open(CODE);
        await(() -> !a.loading);
        return a;
    }

    static String text(android.widget.TextView view) { return view.getText().toString(); }

    /**
     * Returns the newest dialog shown; earlier dialogs stay open and are not affected.
     */
    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

    static void press(int button) {
        dialog().getButton(button).performClick();
        // Idles the main looper so that work the click posts to the main thread has run before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pick(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's click listener directly with the item of that id. In the list menu,
        // ids 2 and 3 become the stored status and 100 removes the entry.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    @Test
    public void showsCachedSummaryAtOnceThenDetailsAndRefreshes() throws Exception {
        useStub();
        Release summary = new Release();
        summary.alias = CODE;
        summary.name = "Из кэша";
        App.remember(summary);
        CountDownLatch hold = new CountDownLatch(1);
        // Four background tasks block on hold for up to five seconds, which holds back the load
        // that open starts until hold.countDown. This lets the screen be checked while it shows
        // only the cached summary.
        for (int i = 0; i < 4; i++) Async.background(() -> { try { hold.await(5, SECONDS); } catch (InterruptedException e) { } });
        TitleActivity a = open(CODE);
        // The summary stored with App.remember is shown before any details arrive, while episodes
        // still show the loading text and watching is disabled.
        assertEquals("Из кэша", text(a.nameText));
        assertEquals(a.getString(R.string.title_loading_episodes), text(a.episodesEmpty));
        assertFalse(a.watchButton.isEnabled());
        hold.countDown();
        await(() -> !a.loading);
        // The name from the loaded details replaces the cached one.
        assertEquals("Звёздный путь", text(a.nameText));
        assertEquals(12, a.episodesAdapter.getCount());
        assertEquals(2, a.torrentsAdapter.getCount());
        assertEquals(View.GONE, a.episodesEmpty.getVisibility());
        assertTrue(a.watchButton.isEnabled());
        Release first = a.release;
        shadowOf(a).clickMenuItem(R.id.action_refresh);
        // Refresh sets loading at once; once it ends, release must be a new object.
        assertTrue(a.loading);
        await(() -> !a.loading);
        assertNotSame(first, a.release);
    }

    /** A failed load reports on an empty screen but leaves loaded details in place. */
    @Test
    public void loadFailureShowsMessageOnlyWhenNothingWasLoaded() throws Exception {
        useStub();
        TitleActivity a = open("no-such-title");
        await(() -> !a.loading);
        // An unknown code fails the load; both texts only need to start with the failure message,
        // since more text may follow it.
        assertTrue(text(a.episodesEmpty).startsWith(a.getString(R.string.title_load_failed)));
        assertTrue(text(a.descriptionText).startsWith(a.getString(R.string.title_load_failed)));
        TitleActivity b = loaded();
        // The server goes away only after a successful load, so the failed refresh must keep the
        // 12 episodes and hide the empty text.
        useDeadServer();
        shadowOf(b).clickMenuItem(R.id.action_refresh);
        await(() -> !b.loading);
        assertEquals(View.GONE, b.episodesEmpty.getVisibility());
        assertEquals(12, b.episodesAdapter.getCount());
    }

    @Test
    public void titleWithoutEpisodesOrTorrentsSaysSoAndCannotPlay() throws Exception {
        useStub();
        TitleActivity a = open("zerkalnyj-labirint");
        await(() -> !a.loading);
        assertEquals(a.getString(R.string.title_no_episodes), text(a.episodesEmpty));
        assertEquals(a.getString(R.string.title_no_torrents), text(a.torrentsEmpty));
        assertFalse(a.watchButton.isEnabled());
        assertFalse(a.menu.findItem(R.id.action_play).isVisible());
        // clickMenuItem fires the item even though it is hidden, so this checks that play starts
        // nothing when there are no episodes.
        shadowOf(a).clickMenuItem(R.id.action_play);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void listMenuSetsChangesAndRemovesTheStatus() throws Exception {
        TitleActivity a = loaded();
        // With no stored entry, the button offers to add the title to a list.
        assertEquals(a.getString(R.string.title_add_to_list), text(a.listButton));
        a.listButton.performClick();
        // The remove item (id 100) is only offered once a status is stored.
        assertNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(100));
        pick(2);
        assertEquals(2, LibraryStore.get(CODE).status);
        assertEquals(a.getString(R.string.status_watch_later), text(a.libraryText));
        assertEquals(a.getString(R.string.status_watch_later), text(a.listButton));
        shadowOf(a).clickMenuItem(R.id.action_list);
        // The menu's list action opens the same popup, with the current status checked.
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(2).isChecked());
        pick(3);
        assertEquals(3, LibraryStore.get(CODE).status);
        assertEquals(a.getString(R.string.status_watched), text(a.listButton));
        shadowOf(a).clickMenuItem(R.id.action_list);
        pick(100);
        // Choosing 100 deletes the whole entry, so LibraryStore.get returns null.
        assertNull(LibraryStore.get(CODE));
        assertEquals(a.getString(R.string.status_none), text(a.libraryText));
        assertEquals(a.getString(R.string.title_add_to_list), text(a.listButton));
    }

    @Test
    public void ratingDialogStoresAndResetsTheRating() throws Exception {
        TitleActivity a = loaded();
        shadowOf(a).clickMenuItem(R.id.action_rate);
        ((RatingBar) dialog().findViewById(R.id.rating)).setRating(4);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, LibraryStore.get(CODE).rating);
        // The library line joins the status and the stars with a middle dot; with no status set,
        // status_none is shown.
        assertEquals(a.getString(R.string.status_none) + " \u00b7 " + Format.stars(4), text(a.libraryText));
        shadowOf(a).clickMenuItem(R.id.action_rate);
        // The dialog opens with the stored rating already set.
        assertEquals(4, ((RatingBar) dialog().findViewById(R.id.rating)).getRating(), 0);
        press(DialogInterface.BUTTON_NEUTRAL);
        // The neutral button resets the rating; with no status and no rating left, the entry is
        // removed.
        assertNull(LibraryStore.get(CODE));
        assertEquals(a.getString(R.string.status_none), text(a.libraryText));
    }

    @Test
    public void torrentRowDownloadsOpensAndCopiesTheMagnet() throws Exception {
        TitleActivity a = loaded();
        Torrent t = a.torrentsAdapter.getItem(0);
        shadowOf(a.torrentsList).performItemClick(0);
        AlertDialog actions = dialog();
        // The row offers three actions in order: download the file, open the magnet and copy the
        // magnet.
        assertEquals(3, actions.getListView().getAdapter().getCount());
        shadowOf(actions).clickOnItem(0);
        // The download runs asynchronously; a new dialog replacing the action list marks that it
        // has finished.
        await(() -> dialog() != actions);
        File file = new File(TorrentStore.folder(a), t.suggestedFileName());
        // The file is saved under TorrentStore.folder with the torrent's suggested name, and its
        // contents must be bencoded, starting with the announce key.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").startsWith("d8:announce"));
        press(DialogInterface.BUTTON_POSITIVE);
        // The positive button of the completion dialog opens the saved file with ACTION_VIEW at
        // TorrentStore.uriFor.
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(TorrentStore.uriFor(file), view.getData());

        shadowOf(a.torrentsList).performItemClick(0);
        shadowOf(dialog()).clickOnItem(1);
        view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The magnet is opened as a URI of its own.
        assertEquals(Uri.parse(t.magnet), view.getData());

        shadowOf(a.torrentsList).performItemClick(0);
        shadowOf(dialog()).clickOnItem(2);
        ClipboardManager clipboard = a.getSystemService(ClipboardManager.class);
        assertEquals(t.magnet, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.torrent_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedTorrentDownloadSaysWhyAndSavesNothing() throws Exception {
        TitleActivity a = loaded();
        useDeadServer();
        shadowOf(a.torrentsList).performItemClick(0);
        AlertDialog actions = dialog();
        shadowOf(actions).clickOnItem(0);
        await(() -> dialog() != actions);
        // torrent_failed formatted with an empty argument gives its fixed prefix; the reason
        // follows it in the message.
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith(a.getString(R.string.torrent_failed, "")));
        assertTrue(TorrentStore.list(a).isEmpty());
    }

    static void played(TitleActivity a, int index, double start) {
        // getNextStartedActivity takes the intent off the queue, so each call checks one launch.
        // The -1 defaults make a missing extra fail the test.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(CODE, intent.getStringExtra(PlayerActivity.EXTRA_CODE));
        assertEquals(index, intent.getIntExtra(PlayerActivity.EXTRA_INDEX, -1));
        assertEquals(start, intent.getDoubleExtra(PlayerActivity.EXTRA_START, -1), 0);
    }

    @Test
    public void watchStartsAtTheFirstEpisodeOrResumesTheSavedOne() throws Exception {
        TitleActivity a = loaded();
        a.watchButton.performClick();
        // With no saved progress, watching starts at index 0 and position 0.
        played(a, 0, 0);
        Release r = a.release;
        LibraryStore.saveProgress(r, r.episodes.get(3), 300, r.episodes.get(3).duration);
        // Pausing and resuming makes the screen reread the progress, so the button shows the
        // continue text for the saved episode.
        controller.pause().resume();
        assertEquals(a.getString(R.string.title_continue, r.episodes.get(3).title()), text(a.watchButton));
        a.watchButton.performClick();
        played(a, 3, 300);
        // Tapping the episode that has saved progress resumes it at 300; any other episode starts
        // at 0.
        shadowOf(a.episodesList).performItemClick(3);
        played(a, 3, 300);
        shadowOf(a.episodesList).performItemClick(5);
        played(a, 5, 0);
        // A position 20 s before the episode's end makes watching restart episode 3 at 0 rather
        // than resume it.
        LibraryStore.saveProgress(r, r.episodes.get(3), r.episodes.get(3).duration - 20, 0);
        a.watchButton.performClick();
        played(a, 3, 0);
    }

    @Test
    public void shortcutIsPinnedWithAnIntentForTheTitle() throws Exception {
        TitleActivity a = loaded();
        shadowOf(a).clickMenuItem(R.id.action_shortcut);
        // The pinned shortcut opens MainActivity with the title code in EXTRA_TITLE_CODE, not
        // TitleActivity directly.
        List<ShortcutInfo> pinned = a.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        Intent intent = pinned.get(0).getIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(CODE, intent.getStringExtra(MainActivity.EXTRA_TITLE_CODE));
    }
}
