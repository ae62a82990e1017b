/*
 * Shows the releases of one genre, fetched from AnimeApi.catalog 30 at a time. reload resets the
 * paging state and loads page one; the scroll listener calls loadMore near the end of the list,
 * which does nothing while a page is in flight or when none are left. Each result is checked
 * against the version it was started under, filtered against ids already shown, and appended. A
 * failure stops paging until the refresh action reloads.
 */
package com.brabedor.droid.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brabedor.droid.App;
import com.brabedor.droid.R;
import com.brabedor.droid.model.Release;
import com.brabedor.droid.net.AnimeApi;
import com.brabedor.droid.util.Async;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * All the titles of one genre, appended page by page as the reader nears the bottom
 * of the list.
 */
public final class GenreActivity extends BaseActivity {
    static final String EXTRA_ID = "genre_id";
    static final String EXTRA_NAME = "genre_name";
    static final int PAGE_SIZE = 30;

    Adapters.Releases adapter;
    ListView list;
    TextView empty;
    View loading;
    /**
     * A missing extra leaves 0, which is passed to the catalog as is.
     */
    int genreId;
    // Bumped on reload so a slow page of an abandoned query cannot append itself
    // onto the new one.
    int version;
    int nextPage = 1;
    // Unknown until a page says otherwise.
    int totalPages = Integer.MAX_VALUE;
    /**
     * True while a page request is running; keeps scroll events from starting a second one.
     */
    boolean busy;
    /**
     * Release ids already on screen, so a release repeated across pages is shown once.
     */
    final Set<Integer> known = new HashSet<>();

    public static void open(Context context, int id, String name) {
        context.startActivity(new Intent(context, GenreActivity.class)
                .putExtra(EXTRA_ID, id).putExtra(EXTRA_NAME, name));
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.page_list);
        enableUp();
        genreId = getIntent().getIntExtra(EXTRA_ID, 0);
        // The genre name is shown in lower case.
        String name = getIntent().getStringExtra(EXTRA_NAME);
        setTitle(name != null && name.length() > 0 ? name.toLowerCase(Locale.getDefault())
                : getString(R.string.genre_default));
        list = (ListView) findViewById(R.id.list);
        empty = (TextView) findViewById(R.id.empty);
        loading = findViewById(R.id.loading);
        adapter = new Adapters.Releases(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Release release = adapter.getItem(position);
                App.remember(release);
                TitleActivity.open(GenreActivity.this, release.code());
            }
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int first, int visible, int total) {
                // Fires when the last visible row is within five of the end, e.g. 20 first plus 6
                // visible against 30 rows gives 26 >= 25; an empty list never triggers this,
                // because the first page comes from reload.
                if (total > 0 && first + visible >= total - 5) {
                    loadMore();
                }
            }
        });
        reload();
    }

    void reload() {
        version++;
        // Clearing busy lets the new first page start at once; any older request still running is
        // discarded by the version check.
        busy = false;
        nextPage = 1;
        totalPages = Integer.MAX_VALUE;
        known.clear();
        adapter.setItems(new ArrayList<Release>());
        Ui.showEmpty(empty, null);
        loadMore();
    }

    boolean hasMore() {
        // nextPage starts at 1 and only grows; totalPages 0 marks the end after an empty page or a
        // failure.
        return !busy && nextPage > 0 && nextPage <= totalPages;
    }

    void loadMore() {
        if (!hasMore()) {
            return;
        }
        busy = true;
        // Page and version are captured now because the callbacks run later, when reload may have
        // changed both.
        final int page = nextPage;
        final int current = version;
        loading.setVisibility(View.VISIBLE);
        run(new Async.Work<AnimeApi.CatalogPage>() {
            public AnimeApi.CatalogPage run() throws Exception {
                return AnimeApi.catalog(genreId, page, PAGE_SIZE);
            }
        }, new Async.Done<AnimeApi.CatalogPage>() {
            public void ok(AnimeApi.CatalogPage page) {
                if (current != version) {
                    return;
                }
                busy = false;
                loading.setVisibility(View.GONE);
                // Without a page count from the site, keep paging until a page comes back empty.
                totalPages = page.totalPages > 0 ? page.totalPages
                        : (page.items.isEmpty() ? 0 : Integer.MAX_VALUE);
                // A reported count above 0 is used as is, e.g. 4 stops paging once nextPage
                // reaches 5; without a count, a non-empty page leaves it at MAX_VALUE. An empty
                // page ends paging even when a count was reported.
                if (page.items.isEmpty()) {
                    totalPages = 0;
                }
                nextPage++;
                List<Release> fresh = new ArrayList<>();
                for (Release release : page.items) {
                    if (known.add(release.id)) {
                        fresh.add(release);
                    }
                }
                adapter.addItems(fresh);
                // The empty message appears only when nothing is shown and no page is left, so a
                // duplicate-only page that still promises more pages does not show it.
                if (adapter.getCount() == 0 && !hasMore()) {
                    Ui.showEmpty(empty, getString(R.string.genre_empty));
                }
            }

            public void fail(Exception e) {
                if (current != version) {
                    return;
                }
                busy = false;
                loading.setVisibility(View.GONE);
                // Stops further paging after a failure; only the refresh action, through reload,
                // resumes it.
                totalPages = 0;
                // Do not overwrite the titles already on screen just because one page
                // after them failed. The failure owns the screen only when there is no
                // list under it; otherwise say it and keep what the reader is looking at.
                if (adapter.getCount() > 0) {
                    Ui.alert(GenreActivity.this,
                            getString(R.string.genre_more_failed, Async.message(e)));
                } else {
                    Ui.showEmpty(empty, getString(R.string.genre_failed) + "\n" + Async.message(e));
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, R.id.action_refresh_genre, 0, R.string.refresh)
                .setIcon(R.drawable.ic_action_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh restarts from page one; other items, including the up button, go to
        // BaseActivity, which finishes the screen.
        if (item.getItemId() == R.id.action_refresh_genre) {
            reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
