/*
 * Shows one release, identified by a code from the launching intent, as three swipeable tabs:
 * overview, episodes and torrents. onCreate builds every page, shows any cached release at once,
 * and calls load only when no detailed release is held; load fetches the release, caches it
 * through App and passes it to show, which fills every view. updateLibraryState reads LibraryStore
 * on resume, after show and after every list or rating change, and shares progressEpisode with
 * watch and the episode list to decide where playback resumes. Torrent rows open a dialog to
 * download, open or copy a magnet link, and the options menu adds rating, refresh and a home
 * screen shortcut.
 */
package com.brabedor.droid.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;

import com.brabedor.droid.App;
import com.brabedor.droid.R;
import com.brabedor.droid.data.LibraryStore;
import com.brabedor.droid.data.TorrentStore;
import com.brabedor.droid.model.Episode;
import com.brabedor.droid.model.LibraryEntry;
import com.brabedor.droid.model.Release;
import com.brabedor.droid.model.Torrent;
import com.brabedor.droid.net.AnimeApi;
import com.brabedor.droid.util.Async;
import com.brabedor.droid.util.Format;

import java.io.File;

public final class TitleActivity extends BaseActivity {

    /**
     * Intent extra key for the release code; open writes it and onCreate reads it.
     */
    static final String EXTRA_CODE = "code";

    /**
     * Never null after onCreate; an empty code makes load return without fetching.
     */
    String code = "";
    /**
     * Null until show runs, so most actions return early before any release is displayed.
     */
    Release release;
    /**
     * Blocks overlapping fetches from onCreate and the refresh action; finishLoading clears it on
     * both success and failure.
     */
    boolean loading;

    Menu menu;

    TabPager tabs;
    View overviewPage;
    ListView episodesList;
    TextView episodesEmpty;
    ListView torrentsList;
    TextView torrentsEmpty;

    ImageView posterImage;
    TextView nameText;
    TextView englishText;
    TextView metaText;
    TextView detailsText;
    TextView libraryText;
    TextView genresHeader;
    View genresRule;
    TextView genresText;
    TextView descriptionText;
    Button watchButton;
    Button listButton;

    Adapters.Episodes episodesAdapter;
    Adapters.Torrents torrentsAdapter;

    /**
     * Ignores a null or empty code, so the activity is not started without something to load.
     */
    public static void open(Context context, String code) {
        if (code == null || code.length() == 0) return;
        context.startActivity(new Intent(context, TitleActivity.class).putExtra(EXTRA_CODE, code));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pager);
        enableUp();
        // getStringExtra yields null when the extra is absent; the next line turns that into an
        // empty string so later code can call code.length() safely.
        code = getIntent().getStringExtra(EXTRA_CODE);
        if (code == null) code = "";

        LayoutInflater inflater = LayoutInflater.from(this);

        buildOverview(inflater);

        View episodesPage = inflater.inflate(R.layout.page_list, null);
        episodesList = (ListView) episodesPage.findViewById(R.id.list);
        episodesEmpty = (TextView) episodesPage.findViewById(R.id.empty);
        episodesAdapter = new Adapters.Episodes(this);
        episodesList.setAdapter(episodesAdapter);
        episodesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Resumes at the saved time only when the tapped episode is the same object that
                // progressEpisode picks; any other episode starts at 0. entry is read only after
                // that match, which requires a non-null entry.
                Episode episode = episodesAdapter.getItem(position);
                LibraryEntry entry = LibraryStore.get(code);
                Episode continueAt = progressEpisode(entry);
                double start = continueAt == episode ? entry.playbackTime : 0;
                play(episode, start);
            }
        });

        View torrentsPage = inflater.inflate(R.layout.page_list, null);
        torrentsList = (ListView) torrentsPage.findViewById(R.id.list);
        torrentsEmpty = (TextView) torrentsPage.findViewById(R.id.empty);
        torrentsAdapter = new Adapters.Torrents(this);
        torrentsList.setAdapter(torrentsAdapter);
        torrentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showTorrentActions(torrentsAdapter.getItem(position));
            }
        });

        ActionBar actionBar = getActionBar();
        // Tabs appear in the order they are added below, linking action bar tabs to the swipe
        // pager.
        tabs = new TabPager(actionBar, (SwipePager) findViewById(R.id.pager), null);
        tabs.add(R.string.tab_overview, overviewPage);
        tabs.add(R.string.tab_episodes, episodesPage);
        tabs.add(R.string.tab_torrents, torrentsPage);

        // These placeholders stay until show, for a detailed release, or the fail callback
        // replaces them.
        Ui.showEmpty(episodesEmpty, getString(R.string.title_loading_episodes));
        Ui.showEmpty(torrentsEmpty, getString(R.string.title_loading_torrents));

        // A cached release may lack details; showing it first gives immediate content, and the
        // check below then fetches the full release.
        Release cached = App.cached(code);
        if (cached != null) {
            show(cached);
        } else {
            setTitle(R.string.app_name);
        }

        if (release == null || !release.hasDetails) load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads LibraryStore on every resume, so status, rating and resume point reflect
        // changes made while the activity was paused.
        updateLibraryState();
    }

    void buildOverview(LayoutInflater inflater) {
        overviewPage = inflater.inflate(R.layout.page_overview, null);
        posterImage = (ImageView) overviewPage.findViewById(R.id.poster);
        nameText = (TextView) overviewPage.findViewById(R.id.name);
        englishText = (TextView) overviewPage.findViewById(R.id.english);
        metaText = (TextView) overviewPage.findViewById(R.id.meta);
        detailsText = (TextView) overviewPage.findViewById(R.id.details);
        libraryText = (TextView) overviewPage.findViewById(R.id.library);
        genresHeader = (TextView) overviewPage.findViewById(R.id.genres_header);
        genresRule = overviewPage.findViewById(R.id.genres_rule);
        genresText = (TextView) overviewPage.findViewById(R.id.genres);
        descriptionText = (TextView) overviewPage.findViewById(R.id.description);
        watchButton = (Button) overviewPage.findViewById(R.id.watch);
        listButton = (Button) overviewPage.findViewById(R.id.list_button);

        watchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { watch(); }
        });
        listButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { showListMenu(view); }
        });
    }

    void load() {
        // The loading spinner lives on the overview page and is also reused by download.
        if (loading || code.length() == 0) return;
        loading = true;
        overviewPage.findViewById(R.id.loading).setVisibility(View.VISIBLE);
        run(new Async.Work<Release>() {
            public Release run() throws Exception {
                return AnimeApi.release(code);
            }
        }, new Async.Done<Release>() {
            // finishLoading runs first so the spinner hides even if show throws; remembering the
            // value lets a later open show it from the cache.
            public void ok(Release value) {
                finishLoading();
                App.remember(value);
                show(value);
            }
            public void fail(Exception e) {
                finishLoading();
                String text = getString(R.string.title_load_failed) + "\n" + Async.message(e);
                // Error text replaces placeholders only when no detailed release is shown, and the
                // description only when nothing is shown, so cached partial data stays visible.
                if (release == null || !release.hasDetails) {
                    Ui.showEmpty(episodesEmpty, text);
                    Ui.showEmpty(torrentsEmpty, text);
                    if (release == null) descriptionText.setText(text);
                }
            }
        });
    }

    void finishLoading() {
        loading = false;
        overviewPage.findViewById(R.id.loading).setVisibility(View.GONE);
    }

    void show(Release value) {
        release = value;
        setTitle(value.name);

        nameText.setText(value.name);
        Ui.setText(englishText, value.nameEnglish);
        Ui.setText(metaText, value.meta());
        Ui.setText(detailsText, value.detailsText());

        // Falls back to the thumbnail when the poster URL is empty; the image is requested at 120
        // dp converted to pixels.
        String imageUrl = value.posterUrl().length() > 0 ? value.posterUrl() : value.thumbUrl();
        ImageLoader.load(posterImage, imageUrl, Ui.dp(this, 120));

        // The header, rule and text of the genres section are hidden together when the release has
        // no genres.
        boolean hasGenres = value.genresText.length() > 0;
        genresText.setText(value.genresText);
        genresHeader.setVisibility(hasGenres ? View.VISIBLE : View.GONE);
        genresRule.setVisibility(hasGenres ? View.VISIBLE : View.GONE);
        genresText.setVisibility(hasGenres ? View.VISIBLE : View.GONE);

        // Converts CRLF line breaks to LF before display.
        descriptionText.setText(value.description.length() > 0 ? value.description.replace("\r\n", "\n") : getString(R.string.title_no_description));

        episodesAdapter.setItems(value.episodes);
        torrentsAdapter.setItems(value.torrents);
        // Empty-list messages are set only for a detailed release; for a partial one, empty lists
        // may just mean the details are not fetched, so the loading placeholders remain.
        if (value.hasDetails) {
            Ui.showEmpty(episodesEmpty, value.episodes.isEmpty() ? getString(R.string.title_no_episodes) : null);
            Ui.showEmpty(torrentsEmpty, value.torrents.isEmpty() ? getString(R.string.title_no_torrents) : null);
        }

        watchButton.setEnabled(!value.episodes.isEmpty());
        updateLibraryState();
        invalidateOptionsMenu();
    }

    /**
     * Finds the episode to resume: first by matching the saved episode number, then by the saved
     * index. Example: a saved number "5" among episodes "1" to "12" returns episode "5"; with no
     * number match, index 3 of 12 returns the fourth episode, and index 20 returns null.
     */
    Episode progressEpisode(LibraryEntry entry) {
        if (release == null || entry == null || !entry.hasProgress) return null;
        for (Episode episode : release.episodes) {
            // Episodes with an empty number are skipped, so they can match only through the index
            // fallback.
            if (episode.number.length() > 0 && episode.number.equals(entry.episodeNumber)) return episode;
        }
        if (entry.episodeIndex < release.episodes.size()) return release.episodes.get(entry.episodeIndex);
        return null;
    }

    void updateLibraryState() {
        if (release == null) return;
        LibraryEntry entry = LibraryStore.get(release.code());
        int status = entry != null ? entry.status : LibraryEntry.NONE;
        int rating = entry != null ? entry.rating : 0;
        String statusLabel = entry != null ? entry.statusText() : getString(R.string.status_none);
        // A positive rating is appended after a middle dot; a rating of 0 (unrated or reset) shows
        // the status alone.
        String libraryLabel = rating > 0 ? statusLabel + " \u00b7 " + Format.stars(rating) : statusLabel;
        libraryText.setText(libraryLabel);

        // entry is non-null on the else branch, because status is NONE whenever entry is null.
        listButton.setText(status == LibraryEntry.NONE ? getString(R.string.title_add_to_list) : entry.statusText());

        Episode continueAt = progressEpisode(entry);
        // Clears the marker on every other episode so a previous resume point does not linger
        // after progress moves.
        for (Episode episode : release.episodes) {
            episode.progressText = episode == continueAt
                    ? getString(R.string.title_stopped_at, Format.time(entry.playbackTime)) : "";
        }
        // Items were changed in place, so the adapter must be told to redraw its rows.
        episodesAdapter.notifyDataSetChanged();

        watchButton.setText(continueAt != null
                ? getString(R.string.title_continue, continueAt.title()) : getString(R.string.title_watch));
        // Makes onPrepareOptionsMenu rerun so the list icon follows the new status.
        invalidateOptionsMenu();
    }

    /**
     * Resumes the progress episode at its saved time, or else starts the first episode from 0.
     */
    void watch() {
        if (release == null || release.episodes.isEmpty()) return;
        LibraryEntry entry = LibraryStore.get(release.code());
        Episode continueAt = progressEpisode(entry);
        if (continueAt != null) { play(continueAt, entry.playbackTime); return; }
        play(release.episodes.get(0), 0);
    }

    void play(Episode episode, double start) {
        if (release == null) return;
        double position = start;
        // A start within the last 30 duration units restarts from 0: duration 1440 and start 1420
        // give 0, while start 1400 is kept. A duration of 0 or less never triggers the reset.
        if (episode.duration > 0 && position > episode.duration - 30) position = 0;
        PlayerActivity.open(this, release.code(), episode.index, episode.number, position);
    }

    void showListMenu(View anchor) {
        if (release == null) return;
        LibraryEntry entry = LibraryStore.get(release.code());
        int status = entry != null ? entry.status : LibraryEntry.NONE;
        PopupMenu menu = new PopupMenu(this, anchor);
        Menu items = menu.getMenu();
        // Each status code doubles as the menu item id, so the click handler passes the id
        // straight to setStatus; id 100 is reserved for removal.
        int[] codes = {LibraryEntry.WATCHING, LibraryEntry.WATCH_LATER, LibraryEntry.WATCHED};
        for (int i = 0; i < codes.length; i++) {
            items.add(1, codes[i], i, LibraryEntry.statusName(codes[i])).setChecked(codes[i] == status);
        }
        // Makes group 1 single-choice, so only the current status shows as checked.
        items.setGroupCheckable(1, true, true);
        // Removal is offered only when the release already has a library entry.
        if (entry != null) items.add(2, 100, 10, R.string.title_remove_from_lists);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 100) LibraryStore.remove(release.code());
                else LibraryStore.setStatus(release, item.getItemId());
                updateLibraryState();
                return true;
            }
        });
        menu.show();
    }

    /**
     * Opens a dialog with a rating bar set to the stored rating, 0 when there is no entry.
     */
    void showRating() {
        if (release == null) return;
        LibraryEntry entry = LibraryStore.get(release.code());
        int current = entry != null ? entry.rating : 0;
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_rating, null);
        final RatingBar bar = (RatingBar) view.findViewById(R.id.rating);
        bar.setRating(current);
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_rate)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The bar's float rating is rounded to the integer that LibraryStore
                        // stores.
                        LibraryStore.setRating(release, Math.round(bar.getRating()));
                        updateLibraryState();
                    }
                })
                .setNeutralButton(R.string.title_reset_rating, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A reset stores 0, which updateLibraryState treats as unrated and shows
                        // no stars.
                        LibraryStore.setRating(release, 0);
                        updateLibraryState();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    void showTorrentActions(final Torrent torrent) {
        String[] labels;
        // Dialog indexes follow label order: 0 download, 1 open magnet, 2 copy magnet. Without a
        // magnet only index 0 exists, so the other branches cannot be reached.
        if (torrent.hasMagnet()) {
            labels = new String[]{getString(R.string.torrent_download), getString(R.string.torrent_open_magnet), getString(R.string.torrent_copy_magnet)};
        } else {
            labels = new String[]{getString(R.string.torrent_download)};
        }
        new AlertDialog.Builder(this)
                .setTitle(torrent.title())
                .setItems(labels, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) download(torrent);
                        else if (which == 1) openMagnet(torrent);
                        else copyMagnet(torrent);
                    }
                })
                .show();
    }

    /**
     * Hands the magnet URI to any app that handles ACTION_VIEW; when none is installed, the user
     * sees an alert instead of a crash.
     */
    void openMagnet(Torrent torrent) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(torrent.magnet)));
        } catch (ActivityNotFoundException e) {
            Ui.alert(this, getString(R.string.torrent_no_magnet_app));
        }
    }

    void copyMagnet(Torrent torrent) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Does nothing when no clipboard service is available.
        if (clipboard == null) return;
        clipboard.setPrimaryClip(ClipData.newPlainText("magnet", torrent.magnet));
        Ui.toast(this, getString(R.string.torrent_copied));
    }

    /**
     * Shows the shared loading spinner, fetches the torrent bytes, saves them under the torrent's
     * suggested name, then offers to open the saved file. It does not check the loading flag.
     */
    void download(final Torrent torrent) {
        final View loadingView = overviewPage.findViewById(R.id.loading);
        loadingView.setVisibility(View.VISIBLE);
        run(new Async.Work<File>() {
            public File run() throws Exception {
                byte[] data = AnimeApi.downloadTorrent(torrent);
                return TorrentStore.save(TitleActivity.this, torrent.suggestedFileName(), data);
            }
        }, new Async.Done<File>() {
            public void ok(final File file) {
                // The spinner is hidden on both success and failure.
                loadingView.setVisibility(View.GONE);
                Ui.confirm(TitleActivity.this,
                        getString(R.string.torrent_saved, file.getName()),
                        R.string.open,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                MainActivity.openTorrentFile(TitleActivity.this, file);
                            }
                        });
            }
            public void fail(Exception e) {
                loadingView.setVisibility(View.GONE);
                Ui.alert(TitleActivity.this, Async.message(e));
            }
        });
    }

    void addShortcut() {
        if (release == null) return;
        // The shortcut targets MainActivity with the title code, using NEW_TASK and CLEAR_TOP so
        // it opens cleanly from the launcher.
        Intent open = new Intent(this, MainActivity.class).setAction(Intent.ACTION_MAIN)
                .putExtra(MainActivity.EXTRA_TITLE_CODE, release.code())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // From API 26 the pinned shortcut API is used; older systems get the launcher's
        // install-shortcut broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pinShortcut(open);
            return;
        }
        Intent install = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, open);
        install.putExtra(Intent.EXTRA_SHORTCUT_NAME, release.name);
        install.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(this, R.mipmap.ic_launcher));
        // Asks the launcher not to create a second copy of an existing shortcut.
        install.putExtra("duplicate", false);
        sendBroadcast(install);
        // The toast is shown once the broadcast is sent, whether or not a launcher acted on it.
        Ui.toast(this, getString(R.string.title_shortcut_done));
    }

    /**
     * Returns silently when pinning is unsupported. The id "title-" plus the code is stable per
     * release, and the short label is cut to 24 characters, so a 30-character name keeps its first
     * 24.
     */
    void pinShortcut(Intent open) {
        ShortcutManager manager = getSystemService(ShortcutManager.class);
        if (manager == null || !manager.isRequestPinShortcutSupported()) return;
        String label = release.name.length() > 0 ? release.name : getString(R.string.app_name);
        ShortcutInfo shortcut = new ShortcutInfo.Builder(this, "title-" + release.code())
                .setShortLabel(label.length() > 24 ? label.substring(0, 24) : label)
                .setLongLabel(label)
                .setIcon(Icon.createWithResource(this, R.mipmap.ic_launcher))
                .setIntent(open)
                .build();
        manager.requestPinShortcut(shortcut, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.title, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The play action is hidden until a release with at least one episode is shown.
        boolean hasEpisodes = release != null && !release.episodes.isEmpty();
        menu.findItem(R.id.action_play).setEnabled(hasEpisodes).setVisible(hasEpisodes);
        LibraryEntry entry = release != null ? LibraryStore.get(release.code()) : null;
        // The list icon shows whether the release has a status other than NONE.
        boolean inList = entry != null && entry.status != LibraryEntry.NONE;
        menu.findItem(R.id.action_list).setIcon(inList ? R.drawable.ic_action_list : R.drawable.ic_action_list_add);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_play) { watch(); return true; }
        if (id == R.id.action_list) {
            // The popup anchors to the action bar view when one is found, otherwise to the
            // overview's list button, for example when the item sits in the overflow menu.
            View anchor = findViewById(R.id.action_list);
            showListMenu(anchor != null ? anchor : listButton);
            return true;
        }
        if (id == R.id.action_rate) { showRating(); return true; }
        if (id == R.id.action_refresh) { load(); return true; }
        if (id == R.id.action_shortcut) { addShortcut(); return true; }
        return super.onOptionsItemSelected(item);
    }
}
