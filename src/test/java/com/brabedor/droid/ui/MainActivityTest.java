/*
 * Exercises MainActivity's five tabs under Robolectric. Tests that need stored data seed
 * LibraryStore or TorrentStore before start, then interact through Robolectric shadows and check
 * adapters, empty labels and started intents. Loads run in the background, so tests wait on
 * latestLoaded, genresLoaded, or busy dropping to zero. next checks the class of the next started
 * activity and returns its intent for further checks on extras.
 */
package com.brabedor.droid.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;

import com.brabedor.droid.App;
import com.brabedor.droid.AppTestCase;
import com.brabedor.droid.R;
import com.brabedor.droid.data.LibraryStore;
import com.brabedor.droid.data.TorrentStore;
import com.brabedor.droid.model.Episode;
import com.brabedor.droid.model.Release;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends AppTestCase {

    /** The launcher's screen: five tabs, and the Новинки list filled from the server. */
    @Test
    public void startsWithFiveTabsAndTheLatestReleases() throws Exception {
        useStub();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActionBar bar = activity.getActionBar();
        assertEquals(5, bar.getTabCount());
        assertEquals(activity.getString(R.string.tab_downloads), bar.getTabAt(4).getText());
        // The latest list fills only after its background load, and then holds 30 rows, newest
        // first.
        await(() -> activity.latestLoaded);
        assertEquals(30, activity.latestAdapter.getCount());
        assertEquals("Город туманов", activity.latestAdapter.getItem(0).name);
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static Release release(String alias, String name) {
        Release r = new Release();
        r.alias = alias;
        r.name = name;
        return r;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so successive calls see successive
     * starts. If nothing was started the intent is null and the test fails on it.
     */
    static Intent next(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Goes through the same options handler as the menu. busy counts loads still running, so zero
     * means every refresh has finished.
     */
    static void refresh(MainActivity activity) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        await(() -> activity.busy == 0);
    }

    /** Новинки: failure text with its reason, refresh recovers, later failures keep rows, empty answer. */
    @Test
    public void latestShowsFailureRefreshAndEmpty() throws Exception {
        useDeadServer();
        MainActivity activity = start();
        // When started against an unreachable server, the label shows latest_failed with the
        // offline reason beneath it.
        await(() -> activity.busy == 0);
        assertEquals(activity.getString(R.string.latest_failed) + "\n" + activity.getString(R.string.api_offline),
                activity.latestEmpty.getText().toString());
        assertEquals(View.VISIBLE, activity.latestEmpty.getVisibility());
        useStub();
        refresh(activity);
        assertEquals(30, activity.latestAdapter.getCount());
        assertEquals(View.GONE, activity.latestEmpty.getVisibility());
        // A failing refresh after a success keeps the 30 rows and the hidden label. Only an empty
        // reply clears the list and shows latest_empty.
        useDeadServer();
        refresh(activity);
        assertEquals(30, activity.latestAdapter.getCount());
        assertEquals(View.GONE, activity.latestEmpty.getVisibility());
        answer(200, "[]");
        refresh(activity);
        assertEquals(0, activity.latestAdapter.getCount());
        assertEquals(activity.getString(R.string.latest_empty), activity.latestEmpty.getText().toString());
    }

    @Test
    public void catalogTabLoadsGenresAndOpensOne() throws Exception {
        useStub();
        MainActivity activity = start();
        activity.getActionBar().getTabAt(MainActivity.PAGE_CATALOG).select();
        await(() -> activity.genresLoaded);
        assertEquals(8, activity.genresAdapter.getCount());
        // Position 1 is the second genre, so the intent carries id 2 and its name.
        shadowOf(activity.genresGrid).performItemClick(1);
        Intent intent = next(activity, GenreActivity.class);
        assertEquals(2, intent.getIntExtra(GenreActivity.EXTRA_ID, 0));
        assertEquals("Приключения", intent.getStringExtra(GenreActivity.EXTRA_NAME));
    }

    /** Search from the action bar: results replace genres, blank does nothing, no match, collapse restores. */
    @Test
    public void searchFromTheActionBar() throws Exception {
        useStub();
        MainActivity activity = start();
        shadowOf(Looper.getMainLooper()).idle();
        SearchView view = (SearchView) activity.searchItem.getActionView();
        // The listener is read from SearchView's private field so a blank query can be submitted
        // directly.
        SearchView.OnQueryTextListener listener = ReflectionHelpers.getField(view, "mOnQueryChangeListener");
        // A blank query is consumed (true) but starts no search, so searchVersion stays 0.
        assertTrue(listener.onQueryTextSubmit("  "));
        assertEquals(0, activity.searchVersion);
        // Submitting switches to the catalog tab, swaps the genre panel for the results list, and
        // trims the query: " туман " still finds "Город туманов".
        view.setQuery(" туман ", true);
        assertEquals(MainActivity.PAGE_CATALOG, activity.tabs.current());
        assertEquals(View.GONE, activity.genresPanel.getVisibility());
        assertEquals(View.VISIBLE, activity.searchList.getVisibility());
        await(() -> activity.busy == 0);
        assertEquals("Город туманов", activity.searchAdapter.getItem(0).name);
        view.setQuery("жжжж", true);
        await(() -> activity.busy == 0);
        assertEquals(0, activity.searchAdapter.getCount());
        // An empty result shows search_empty with the query inserted.
        assertEquals(activity.getString(R.string.search_empty, "жжжж"), activity.catalogEmpty.getText().toString());
        // Collapsing the search restores the genres and hides both the results list and the empty
        // label.
        activity.searchItem.collapseActionView();
        assertEquals(View.VISIBLE, activity.genresPanel.getVisibility());
        assertEquals(View.GONE, activity.searchList.getVisibility());
        assertEquals(View.GONE, activity.catalogEmpty.getVisibility());
    }

    /** Библиотека: the three filter chips switch the shelf; an empty shelf says so; a row opens its title. */
    @Test
    public void libraryFiltersAndOpensTitle() throws Exception {
        useStub();
        // Status 1 lands on the default first shelf and status 2 on the filter_later shelf. Both
        // are stored before start so the activity reads them as it starts.
        LibraryStore.setStatus(release("alfa", "Альфа"), 1);
        LibraryStore.setStatus(release("beta", "Бета"), 2);
        MainActivity activity = start();
        assertTrue(activity.filters[0].isSelected());
        assertEquals("Альфа", activity.libraryAdapter.getItem(0).title);
        activity.findViewById(R.id.filter_later).performClick();
        assertFalse(activity.filters[0].isSelected());
        assertTrue(activity.filters[1].isSelected());
        assertEquals(1, activity.libraryAdapter.getCount());
        assertEquals("Бета", activity.libraryAdapter.getItem(0).title);
        // A library row opens TitleActivity with the entry's alias as EXTRA_CODE.
        shadowOf(activity.libraryList).performItemClick(0);
        assertEquals("beta", next(activity, TitleActivity.class).getStringExtra(TitleActivity.EXTRA_CODE));
        activity.findViewById(R.id.filter_watched).performClick();
        assertTrue(activity.filters[2].isSelected());
        assertEquals(0, activity.libraryAdapter.getCount());
        assertEquals(activity.getString(R.string.library_empty_watched), activity.libraryEmpty.getText().toString());
        assertEquals(View.VISIBLE, activity.libraryEmpty.getVisibility());
    }

    /** Продолжить: newest progress first; a row resumes the player at the saved episode and position. */
    @Test
    public void continueListsNewestFirstAndResumes() throws Exception {
        useStub();
        Episode episode = new Episode();
        episode.index = 2;
        episode.number = "3";
        LibraryStore.saveProgress(release("alfa", "Альфа"), episode, 10, 1400);
        long first = LibraryStore.get("alfa").watchedAt;
        // Waiting until the clock passes the first watchedAt gives the second save a later
        // timestamp, so the newest-first order is fixed.
        await(() -> System.currentTimeMillis() > first);
        LibraryStore.saveProgress(release("beta", "Бета"), episode, 125.5, 1400);
        MainActivity activity = start();
        assertEquals(2, activity.continueAdapter.getCount());
        assertEquals("beta", activity.continueAdapter.getItem(0).code);
        shadowOf(activity.continueList).performItemClick(0);
        // The resume intent carries the saved episode index, number and position, here 125.5
        // seconds.
        Intent intent = next(activity, PlayerActivity.class);
        assertEquals("beta", intent.getStringExtra(PlayerActivity.EXTRA_CODE));
        assertEquals(2, intent.getIntExtra(PlayerActivity.EXTRA_INDEX, -1));
        assertEquals("3", intent.getStringExtra(PlayerActivity.EXTRA_NUMBER));
        assertEquals(125.5, intent.getDoubleExtra(PlayerActivity.EXTRA_START, 0), 0);
        // Opening from the Continue tab also puts the release into App's cache under its alias.
        assertEquals("Бета", App.cached("beta").name);
    }

    /** Загрузки: open in a torrent client, export through the picker, delete after confirmation. */
    @Test
    public void downloadsOpenExportAndDelete() throws Exception {
        useStub();
        byte[] bytes = {'d', '4', 'e'};
        // The saved file is listed on the Downloads tab once the activity starts.
        File file = TorrentStore.save(App.context(), "Тест", bytes);
        MainActivity activity = start();
        assertEquals(1, activity.downloadsAdapter.getCount());
        // A tap offers the file to other apps: ACTION_VIEW with the store's URI, the bittorrent
        // MIME type and a read grant, so the receiving app can open the content URI.
        shadowOf(activity.downloadsList).performItemClick(0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(TorrentStore.uriFor(file), open.getData());
        assertEquals("application/x-bittorrent", open.getType());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Menu item 1 exports. It starts an ACTION_CREATE_DOCUMENT picker, and the picked URI,
        // registered on the shadow resolver, receives exactly the stored bytes.
        longPress(activity).clickOnItem(1);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        Uri target = Uri.parse("content://docs/1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(target, out);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(target));
        assertArrayEquals(bytes, out.toByteArray());

        // Menu item 2 deletes only after the positive button is pressed. Idling runs the posted
        // work, after which the file is gone and the empty label shows.
        longPress(activity).clickOnItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertEquals(0, activity.downloadsAdapter.getCount());
        assertEquals(View.VISIBLE, activity.downloadsEmpty.getVisibility());
    }

    static ShadowAlertDialog longPress(MainActivity activity) {
        // Calls the long-click listener directly with a null row view for position 0.
        activity.downloadsList.getOnItemLongClickListener().onItemLongClick(activity.downloadsList, null, 0, 0);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Home-screen shortcut: at launch and while running, the extra opens its title once. */
    @Test
    public void shortcutOpensTitle() throws Exception {
        useStub();
        // The extra on the launch intent opens its title, and newIntent opens the new code. After
        // recreate nothing starts, so the handled extra is not replayed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(App.context(), MainActivity.class).putExtra(MainActivity.EXTRA_TITLE_CODE, "zvezdnyj-put")).setup();
        MainActivity activity = controller.get();
        assertEquals("zvezdnyj-put", next(activity, TitleActivity.class).getStringExtra(TitleActivity.EXTRA_CODE));
        controller.newIntent(new Intent().putExtra(MainActivity.EXTRA_TITLE_CODE, "gorod-tumanov"));
        assertEquals("gorod-tumanov", next(activity, TitleActivity.class).getStringExtra(TitleActivity.EXTRA_CODE));
        controller.recreate();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void latestRowGetsItsPoster() throws Exception {
        useStub();
        MainActivity activity = start();
        await(() -> activity.latestLoaded);
        // Binds row 0 into a fresh view. The poster arrives in the background, so the test waits
        // for a drawable.
        ImageView poster = activity.latestAdapter.getView(0, null, activity.latestList).findViewById(R.id.poster);
        await(() -> poster.getDrawable() != null);
    }
}
