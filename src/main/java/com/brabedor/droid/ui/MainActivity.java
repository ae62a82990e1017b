/*
 * Hosts the home screen. Five pages are built in onCreate and handed to a TabPager, and its
 * onPageShown callback loads or refreshes whichever page comes into view. Network pages (latest
 * releases, genres, search) call AnimeApi through run with Async.Work and Async.Done callbacks,
 * and they share one busy counter that drives the loading spinner. Local pages re-read
 * LibraryStore and TorrentStore on resume and when shown. Search state lives in currentQuery and
 * searchVersion, which the search field listeners, refresh and the catalog page all share.
 * Releases opened from a list go to App.remember before TitleActivity or PlayerActivity starts.
 */
package com.brabedor.droid.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.brabedor.droid.App;
import com.brabedor.droid.R;
import com.brabedor.droid.data.LibraryStore;
import com.brabedor.droid.data.TorrentStore;
import com.brabedor.droid.model.Genre;
import com.brabedor.droid.model.LibraryEntry;
import com.brabedor.droid.model.Release;
import com.brabedor.droid.net.AnimeApi;
import com.brabedor.droid.util.Async;

import java.io.File;
import java.util.List;

/**
 * Home screen: a swipe-pager with five sections — Новинки / Каталог / Продолжить
 * / Библиотека / Загрузки — switched by swiping or tapping the ActionBar tabs.
 * The pager and tab strip are wired together by {@link TabPager}. The options
 * menu holds search, refresh and settings.
 */
public final class MainActivity extends BaseActivity implements TabPager.Listener {

    /** Intent extra carrying a title code to open directly. */
    public static final String EXTRA_TITLE_CODE = "title_code";

    /**
     * Page indices in the order the pages are added to tabs in onCreate; onPageShown,
     * onOptionsItemSelected and the saved "tab" value all depend on that order.
     */
    static final int PAGE_LATEST = 0, PAGE_CATALOG = 1, PAGE_CONTINUE = 2,
            PAGE_LIBRARY = 3, PAGE_DOWNLOADS = 4;

    /**
     * Set in onCreateOptionsMenu; its expand and collapse listeners switch to the catalog and end
     * a search.
     */
    MenuItem searchItem;

    // ── Новинки ───────────────────────────────────────────────────────────────
    View latestPage;
    ListView latestList;
    TextView latestEmpty;
    Adapters.Releases latestAdapter;

    // ── Каталог ───────────────────────────────────────────────────────────────
    View catalogPage;
    View genresPanel;
    GridView genresGrid;
    ListView searchList;
    TextView catalogEmpty;
    Adapters.Genres genresAdapter;
    Adapters.Releases searchAdapter;

    // ── Продолжить ────────────────────────────────────────────────────────────
    ListView continueList;
    TextView continueEmpty;
    Adapters.Library continueAdapter;

    // ── Библиотека ────────────────────────────────────────────────────────────
    ListView libraryList;
    TextView libraryEmpty;
    TextView[] filters;
    Adapters.Library libraryAdapter;

    // ── Загрузки ──────────────────────────────────────────────────────────────
    ListView downloadsList;
    TextView downloadsEmpty;
    Adapters.Downloads downloadsAdapter;

    // ── Host state ────────────────────────────────────────────────────────────
    TabPager tabs;
    /**
     * Library status shown on the Библиотека page; the filter buttons change it and
     * refreshLocalLists applies it.
     */
    int filter = LibraryEntry.WATCHING;
    /** Current search query (trimmed); empty when not searching. */
    String currentQuery = "";
    int searchVersion;       // guards against stale async search results
    boolean latestLoaded, genresLoaded;
    int busy;                // http spinner nesting counter

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pager);

        ActionBar bar = getActionBar();
        LayoutInflater inflater = LayoutInflater.from(this);
        SwipePager pager = (SwipePager) findViewById(R.id.pager);
        // This activity is passed as the TabPager.Listener, which is how onPageShown gets called.
        tabs = new TabPager(bar, pager, this);

        // Every build method must run before the tabs.add calls below, because those calls hand
        // over the page views these methods create.
        buildLatest(inflater);
        buildCatalog(inflater);
        buildContinue(inflater);
        buildLibrary(inflater);
        buildDownloads(inflater);

        tabs.add(R.string.tab_latest, latestPage);
        tabs.add(R.string.tab_catalog, catalogPage);
        // Only the lists are kept as fields, so each page root is reached through getParent; the
        // library list sits two levels deep inside page_library.
        tabs.add(R.string.tab_continue, (View) continueList.getParent());
        tabs.add(R.string.tab_library, (View) libraryList.getParent().getParent());
        tabs.add(R.string.tab_downloads, (View) downloadsList.getParent());

        // Restores the tab saved by onSaveInstanceState; on a fresh start no tab is selected here.
        if (savedInstanceState != null) tabs.select(savedInstanceState.getInt("tab", PAGE_LATEST));
        // A launch intent may name a title, which is opened on top of this screen; the latest list
        // still loads behind it.
        handleShortcut(getIntent());
        loadLatest();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab", tabs.current());
    }

    /** A shortcut intent arrives while the activity is already running. */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleShortcut(intent);
    }

    /**
     * Opens a title named by EXTRA_TITLE_CODE. The extra is consumed so the same
     * intent does not open it again.
     */
    void handleShortcut(Intent intent) {
        // A null intent, or a missing or empty code, means there is nothing to open.
        String code = intent != null ? intent.getStringExtra(EXTRA_TITLE_CODE) : null;
        if (code == null || code.length() == 0) return;
        // With the extra removed, a later handleShortcut call on the same Intent object finds no
        // code.
        intent.removeExtra(EXTRA_TITLE_CODE);
        TitleActivity.open(this, code);
    }

    @Override protected void onResume() {
        super.onResume();
        refreshLocalLists();   // local-only — cheap, keeps progress/library fresh
        // The download list is read from disk on every resume, not only when its page is shown.
        refreshDownloads();
    }

    /**
     * Counts overlapping requests instead of toggling, so each setBusy(true) must be matched by
     * exactly one setBusy(false). If latest and genres load together, the counter reaches 2, and
     * the spinner stays visible until the second callback brings it back to 0.
     */
    void setBusy(boolean busy) {
        this.busy += busy ? 1 : -1;
        int visibility = this.busy > 0 ? View.VISIBLE : View.GONE;
        // The spinner is shown on the Новинки and Каталог pages only.
        latestPage.findViewById(R.id.loading).setVisibility(visibility);
        catalogPage.findViewById(R.id.loading).setVisibility(visibility);
    }

    // ── Новинки ───────────────────────────────────────────────────────────────

    void buildLatest(LayoutInflater inflater) {
        latestPage = inflater.inflate(R.layout.page_list, null);
        latestList = (ListView) latestPage.findViewById(R.id.list);
        latestEmpty = (TextView) latestPage.findViewById(R.id.empty);
        latestAdapter = new Adapters.Releases(this);
        latestList.setAdapter(latestAdapter);
        latestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openRelease(latestAdapter.getItem(position));
            }
        });
    }

    void loadLatest() {
        setBusy(true);
        Ui.showEmpty(latestEmpty, null);
        run(new Async.Work<List<Release>>() {
            // Asks for the 30 newest releases.
            public List<Release> run() throws Exception { return AnimeApi.latest(30); }
        }, new Async.Done<List<Release>>() {
            public void ok(List<Release> result) {
                setBusy(false);
                // Each result goes to App.remember before display, the same as search results.
                for (Release r : result) App.remember(r);
                latestAdapter.setItems(result);
                latestLoaded = true;
                Ui.showEmpty(latestEmpty, result.isEmpty() ? getString(R.string.latest_empty) : null);
            }
            @Override public void fail(Exception error) {
                setBusy(false);
                // A failed refresh with releases already listed leaves them in place; the error
                // text goes to Ui.showEmpty only when the list is empty.
                if (latestAdapter.getCount() == 0)
                    Ui.showEmpty(latestEmpty, getString(R.string.latest_failed) + "\n" + Async.message(error));
            }
        });
    }

    // ── Каталог ───────────────────────────────────────────────────────────────

    void buildCatalog(LayoutInflater inflater) {
        catalogPage = inflater.inflate(R.layout.page_catalog, null);
        genresPanel = catalogPage.findViewById(R.id.genres_panel);
        genresGrid = (GridView) catalogPage.findViewById(R.id.genres);
        searchList = (ListView) catalogPage.findViewById(R.id.search_results);
        catalogEmpty = (TextView) catalogPage.findViewById(R.id.empty);

        genresAdapter = new Adapters.Genres(this);
        genresGrid.setAdapter(genresAdapter);
        genresGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Genre genre = genresAdapter.getItem(position);
                GenreActivity.open(MainActivity.this, genre.id, genre.name);
            }
        });

        searchAdapter = new Adapters.Releases(this);
        searchList.setAdapter(searchAdapter);
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openRelease(searchAdapter.getItem(position));
            }
        });
    }

    /**
     * Reached from the catalog page on first display, from clearSearch while genres are not yet
     * loaded, and from refresh.
     */
    void loadGenres() {
        setBusy(true);
        run(new Async.Work<List<Genre>>() {
            public List<Genre> run() throws Exception { return AnimeApi.genres(); }
        }, new Async.Done<List<Genre>>() {
            public void ok(List<Genre> result) {
                setBusy(false);
                genresAdapter.setItems(result);
                genresLoaded = true;
                // While a search is showing, catalogEmpty belongs to the search results, so genre
                // outcomes leave it alone.
                if (currentQuery.length() == 0)
                    Ui.showEmpty(catalogEmpty, null);
            }
            @Override public void fail(Exception error) {
                setBusy(false);
                if (currentQuery.length() == 0)
                    Ui.showEmpty(catalogEmpty, getString(R.string.genres_failed) + "\n" + Async.message(error));
            }
        });
    }

    void search(final String query) {
        // Each search takes a new version number, and its callbacks compare it with searchVersion.
        // Example: searching "a" gets version 1, then "b" gets 2; when "a" answers, 1 differs from
        // 2 and its results are dropped.
        final int version = ++searchVersion;
        currentQuery = query;
        // A search always lands on the catalog page and swaps the genre grid for the result list.
        tabs.select(PAGE_CATALOG);
        genresPanel.setVisibility(View.GONE);
        searchList.setVisibility(View.VISIBLE);
        searchAdapter.setItems(null);
        Ui.showEmpty(catalogEmpty, null);
        setBusy(true);
        run(new Async.Work<List<Release>>() {
            public List<Release> run() throws Exception { return AnimeApi.search(query); }
        }, new Async.Done<List<Release>>() {
            public void ok(List<Release> result) {
                // setBusy(false) runs before the version check, so a stale answer still balances
                // its own setBusy(true).
                setBusy(false);
                if (version != searchVersion) return;             // a newer search has started
                for (Release r : result) App.remember(r);
                searchAdapter.setItems(result);
                Ui.showEmpty(catalogEmpty,
                        result.isEmpty() ? getString(R.string.search_empty, query) : null);
            }
            @Override public void fail(Exception error) {
                setBusy(false);
                if (version != searchVersion) return;
                Ui.showEmpty(catalogEmpty, getString(R.string.search_failed) + "\n" + Async.message(error));
            }
        });
    }

    /**
     * Bumping the version makes any search still in flight drop its answer when it returns.
     */
    void clearSearch() {
        searchVersion++;
        currentQuery = "";
        searchAdapter.setItems(null);
        searchList.setVisibility(View.GONE);
        genresPanel.setVisibility(View.VISIBLE);
        Ui.showEmpty(catalogEmpty, null);
        // Genres are fetched lazily, only if no earlier load has succeeded.
        if (!genresLoaded) loadGenres();
    }

    // ── Продолжить / Библиотека ───────────────────────────────────────────────

    void buildContinue(LayoutInflater inflater) {
        View page = inflater.inflate(R.layout.page_list, null);
        continueList = (ListView) page.findViewById(R.id.list);
        continueEmpty = (TextView) page.findViewById(R.id.empty);
        continueAdapter = new Adapters.Library(this, true);
        continueList.setAdapter(continueAdapter);
        continueList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LibraryEntry entry = continueAdapter.getItem(position);
                // Makes sure App has a cached release for this code, built from the library entry
                // when none is cached, before the player starts.
                if (App.cached(entry.code) == null) App.remember(entry.toRelease());
                PlayerActivity.resume(MainActivity.this, entry);
            }
        });
    }

    void buildLibrary(LayoutInflater inflater) {
        View page = inflater.inflate(R.layout.page_library, null);
        libraryList = (ListView) page.findViewById(R.id.list);
        libraryEmpty = (TextView) page.findViewById(R.id.empty);
        libraryAdapter = new Adapters.Library(this, false);
        libraryList.setAdapter(libraryAdapter);
        libraryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LibraryEntry entry = libraryAdapter.getItem(position);
                // Same cache step as on the continue list, here before the title screen opens.
                if (App.cached(entry.code) == null) App.remember(entry.toRelease());
                TitleActivity.open(MainActivity.this, entry.code);
            }
        });

        // The three buttons are listed in the same order as statuses below, so index i of one
        // matches index i of the other.
        filters = new TextView[] {
                (TextView) page.findViewById(R.id.filter_watching),
                (TextView) page.findViewById(R.id.filter_later),
                (TextView) page.findViewById(R.id.filter_watched) };
        final int[] statuses = { LibraryEntry.WATCHING, LibraryEntry.WATCH_LATER, LibraryEntry.WATCHED };
        for (int i = 0; i < filters.length; i++) {
            // Copied into a final local so each listener keeps its own status.
            final int value = statuses[i];
            filters[i].setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    filter = value;
                    // Redraws both local lists, which also moves the selected state to the tapped
                    // button.
                    refreshLocalLists();
                }
            });
        }
    }

    /** Redraws the continue / library pages from LibraryStore. Runs on every resume. */
    void refreshLocalLists() {
        List<LibraryEntry> continueItems = LibraryStore.continueWatching();
        continueAdapter.setItems(continueItems);
        Ui.showEmpty(continueEmpty,
                continueItems.isEmpty() ? getString(R.string.continue_empty) : null);

        // The button matching filter is marked selected and the other two are cleared.
        filters[0].setSelected(filter == LibraryEntry.WATCHING);
        filters[1].setSelected(filter == LibraryEntry.WATCH_LATER);
        filters[2].setSelected(filter == LibraryEntry.WATCHED);
        List<LibraryEntry> shelf = LibraryStore.byStatus(filter);
        libraryAdapter.setItems(shelf);
        // Any filter other than WATCH_LATER or WATCHED falls back to the watching empty text.
        int emptyText = filter == LibraryEntry.WATCH_LATER ? R.string.library_empty_later
                : filter == LibraryEntry.WATCHED ? R.string.library_empty_watched
                : R.string.library_empty_watching;
        Ui.showEmpty(libraryEmpty, shelf.isEmpty() ? getString(emptyText) : null);
    }

    // ── Загрузки ──────────────────────────────────────────────────────────────

    void buildDownloads(LayoutInflater inflater) {
        View page = inflater.inflate(R.layout.page_list, null);
        downloadsList = (ListView) page.findViewById(R.id.list);
        downloadsEmpty = (TextView) page.findViewById(R.id.empty);
        downloadsAdapter = new Adapters.Downloads(this);
        downloadsList.setAdapter(downloadsAdapter);
        downloadsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openTorrentFile(MainActivity.this, downloadsAdapter.getItem(position));
            }
        });
        // Long-press opens management — open, export, delete.
        downloadsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showDownloadActions(downloadsAdapter.getItem(position));
                // Returning true consumes the long press, so no click fires after it.
                return true;
            }
        });
    }

    /** Re-reads the saved torrent files from TorrentStore. */
    void refreshDownloads() {
        // Read fresh each time; called on resume, on page show, after a delete and on refresh.
        List<File> files = TorrentStore.list(this);
        downloadsAdapter.setItems(files);
        Ui.showEmpty(downloadsEmpty,
                files.isEmpty() ? getString(R.string.downloads_empty) : null);
    }

    /** Management menu for one saved .torrent: open, export, or delete. */
    void showDownloadActions(final File file) {
        // Order matters: in the click handler, index 0 opens, 1 exports, and any other index
        // deletes.
        final String[] choices = {
                getString(R.string.open),
                getString(R.string.downloads_save_to),
                getString(R.string.delete) };
        new AlertDialog.Builder(this)
                .setTitle(file.getName())
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) openTorrentFile(MainActivity.this, file);
                        else if (which == 1) Exporter.export(MainActivity.this, file);
                        else confirmDelete(file);
                    }
                })
                .show();
    }

    void confirmDelete(final File file) {
        Ui.confirm(this, getString(R.string.downloads_delete_confirm, file.getName()),
                R.string.delete, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // A failed delete is reported, and the list is re-read either way so it
                        // matches the disk.
                        if (!file.delete())
                            Ui.alert(MainActivity.this, getString(R.string.downloads_delete_failed));
                        refreshDownloads();
                    }
                });
    }

    /**
     * Hands a saved .torrent to the user's torrent client. The content URI gives
     * the receiving app read access for this open.
     */
    static boolean openTorrentFile(Context context, File file) {
        // Returns true only when an activity was started; both failure paths alert the user and
        // return false.
        Intent open = new Intent(Intent.ACTION_VIEW);
        open.setDataAndType(TorrentStore.uriFor(file), "application/x-bittorrent");
        open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(open);
            return true;
        } catch (ActivityNotFoundException e) {
            // No torrent client installed: tell the user.
            Ui.alert(context, context.getString(R.string.downloads_no_app));
            return false;
        } catch (Exception e) {
            // Any other failure from startActivity is shown with its message.
            Ui.alert(context, context.getString(R.string.downloads_open_failed, Async.message(e)));
            return false;
        }
    }

    // ── Export result ─────────────────────────────────────────────────────────

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result goes to Exporter.onResult, which receives the request code along
        // with the data.
        Exporter.onResult(this, requestCode, resultCode, data);
    }

    // ── Navigation ────────────────────────────────────────────────────────────

    void openRelease(Release release) {
        // The release is stored before TitleActivity.open, which is given only its code.
        App.remember(release);
        TitleActivity.open(this, release.code());
    }

    /**
     * Reached through TabPager.Listener when a page comes into view.
     */
    @Override public void onPageShown(int position) {
        switch (position) {
            case PAGE_LATEST: break;                                    // loaded at launch
            // Genres load on first display only, and not while a search owns the catalog page.
            case PAGE_CATALOG: if (!genresLoaded && currentQuery.length() == 0) loadGenres(); break;
            case PAGE_CONTINUE:
            // Both local pages share one refresh, which redraws the continue and library lists
            // together.
            case PAGE_LIBRARY: refreshLocalLists(); break;
            case PAGE_DOWNLOADS: refreshDownloads(); break;
        }
    }

    // ── Menu ──────────────────────────────────────────────────────────────────

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        final SearchView searchView =
                (SearchView) (searchItem = menu.findItem(R.id.action_search)).getActionView();
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override public boolean onQueryTextSubmit(String query) {
                String trimmed = query == null ? "" : query.trim();
                // Blank or null submissions are absorbed: returning true stops further handling
                // without starting a search.
                if (trimmed.length() == 0) return true;
                hideKeyboard(searchView);
                search(trimmed);
                return true;
            }
            @Override public boolean onQueryTextChange(String newText) {
                // Erasing the text while a search is active brings the genre grid back; returning
                // false leaves the SearchView's own handling in place.
                if ((newText == null || newText.trim().length() == 0) && currentQuery.length() > 0)
                    clearSearch();
                return false;
            }
        });
        // Collapsing the search field (back / ✕) restores the full catalog.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            // Expanding jumps to the catalog, and returning true lets the field expand.
            @Override public boolean onMenuItemActionExpand(MenuItem item) { tabs.select(PAGE_CATALOG); return true; }
            @Override public boolean onMenuItemActionCollapse(MenuItem item) {
                if (currentQuery.length() > 0) clearSearch();
                return true;
            }
        });
        return true;
    }

    void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when getSystemService returns a manager.
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        view.clearFocus();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_refresh) {
            switch (tabs.current()) {
                case PAGE_LATEST: loadLatest(); break;
                // Refresh repeats the active search, which takes a new version, or reloads genres
                // even if they loaded before.
                case PAGE_CATALOG: if (currentQuery.length() > 0) search(currentQuery); else loadGenres(); break;
                case PAGE_DOWNLOADS: refreshDownloads(); break;
                case PAGE_CONTINUE:
                case PAGE_LIBRARY:
                // The default branch also covers any unexpected page index.
                default: refreshLocalLists(); break;
            }
            return true;
        }
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
