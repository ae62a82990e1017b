/*
 * Drives GenreActivity in Robolectric for genre 1. start opens the activity and waits until its
 * first load ends. scroll feeds the list's scroll listener directly, with the adapter's current
 * count as the total. Because loading happens in the background, every assertion made after a load
 * first waits for busy to clear.
 */
package com.brabedor.droid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.brabedor.droid.App;
import com.brabedor.droid.AppTestCase;
import com.brabedor.droid.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GenreActivityTest extends AppTestCase {

    static GenreActivity start() throws Exception {
        GenreActivity activity = Robolectric.buildActivity(GenreActivity.class, new Intent(App.context(), GenreActivity.class)
                .putExtra(GenreActivity.EXTRA_ID, 1).putExtra(GenreActivity.EXTRA_NAME, "Экшен")).setup().get();
        // busy clears when a load finishes, whether it succeeded or failed (the dead-server test
        // waits on it too). Without this wait the adapter may still be empty.
        await(() -> !activity.busy);
        return activity;
    }

    static void scroll(GenreActivity activity, int first, int visible) {
        // Passing getCount as the total lets the activity compare the last visible row with the
        // rows it already holds.
        shadowOf(activity.list).getOnScrollListener().onScroll(activity.list, first, visible, activity.adapter.getCount());
    }

    /** Paging: first page, the next near the end only, none past the last page; refresh starts over. */
    @Test
    public void pagesThroughTheGenreAndReloads() throws Exception {
        useStub();
        GenreActivity activity = start();
        // The title is the lowercased EXTRA_NAME.
        assertEquals("экшен", activity.getTitle().toString());
        assertEquals(30, activity.adapter.getCount());
        // Rows 0–4 of 30 are far from the end, so no load starts. Rows 25–29 reach the end and
        // request page 2, which brings the count to 32.
        scroll(activity, 0, 5);
        assertFalse(activity.busy);
        scroll(activity, 25, 5);
        assertTrue(activity.busy);
        await(() -> !activity.busy);
        assertEquals(32, activity.adapter.getCount());
        // After page 2 of 2, reaching the end requests nothing more.
        scroll(activity, 27, 5);
        assertFalse(activity.busy);
        shadowOf(activity).clickMenuItem(R.id.action_refresh_genre);
        // Refresh clears the adapter at once and then reloads page 1.
        assertEquals(0, activity.adapter.getCount());
        await(() -> !activity.busy);
        assertEquals(30, activity.adapter.getCount());
    }

    /** A title seen on an earlier page is not listed again. */
    @Test
    public void dropsDuplicatesAcrossPages() throws Exception {
        // Every request gets the same two titles with total_pages 2, so page 2 repeats ids 1 and
        // 2. The repeats are dropped: the count stays 2 and nextPage still advances to 3.
        answer(200, "{\"total_pages\":2,\"data\":[{\"id\":1,\"name\":\"A\"},{\"id\":2,\"name\":\"B\"}]}");
        GenreActivity activity = start();
        scroll(activity, 0, 2);
        await(() -> !activity.busy);
        assertEquals(3, activity.nextPage);
        assertEquals(2, activity.adapter.getCount());
        assertEquals(View.GONE, activity.empty.getVisibility());
    }

    @Test
    public void failureShowsItsReason() throws Exception {
        useDeadServer();
        GenreActivity activity = start();
        // The failure text is the generic line, a newline, then the reason.
        assertEquals(activity.getString(R.string.genre_failed) + "\n" + activity.getString(R.string.api_offline),
                activity.empty.getText().toString());
        assertEquals(View.VISIBLE, activity.empty.getVisibility());
    }
}
