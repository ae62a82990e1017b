package com.brabedor.droid.ui;

import static org.junit.Assert.assertEquals;

import android.app.ActionBar;

import com.brabedor.droid.AppTestCase;
import com.brabedor.droid.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestCase {

    /** The launcher's screen: five tabs, and the Новинки list filled from the server. */
    @Test
    public void startsWithFiveTabsAndTheLatestReleases() throws Exception {
        useStub();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActionBar bar = activity.getActionBar();
        assertEquals(5, bar.getTabCount());
        assertEquals(activity.getString(R.string.tab_downloads), bar.getTabAt(4).getText());
        await(() -> activity.latestLoaded);
        assertEquals(30, activity.latestAdapter.getCount());
        assertEquals("Город туманов", activity.latestAdapter.getItem(0).name);
    }
}
