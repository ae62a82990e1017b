/*
 * The server address is stored in the default preferences before the activity is built, so it is
 * in place when MainActivity starts. The activity is then driven through create, start, resume and
 * visible, polled until the latest list loads or its empty label appears, and its title, tabs and
 * rows are written to standard output.
 */
package com.brabedor.droid.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.brabedor.droid.App;
import com.brabedor.droid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: Robolectric is the app's host here. It starts the app as the manifest
 * declares it (App, then MainActivity) against the API server given as -Dserver, waits until the
 * Новинки page has loaded or failed, and prints what the screen shows. README names its command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        // commit writes synchronously, so the value is stored before the activity is built.
        // Without -Dserver, a local address on port 8080 is used.
        PreferenceManager.getDefaultSharedPreferences(App.context()).edit()
                .putString("server", System.getProperty("server", "http://127.0.0.1:8080/api/v1")).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class)
                .create().start().resume().visible().get();
        // Polls for at most 30 seconds. Each pass sleeps 20 ms and then idles the main looper,
        // because results posted to the main thread are only delivered when it is idled.
        long until = System.currentTimeMillis() + 30000;
        while (!activity.latestLoaded && activity.latestEmpty.getVisibility() != View.VISIBLE
                && System.currentTimeMillis() < until) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A final idle delivers anything posted after the last check.
        shadowOf(Looper.getMainLooper()).idle();

        ActionBar bar = activity.getActionBar();
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < bar.getTabCount(); i++) {
            // The selected tab is wrapped in brackets: with the first of tabs A and B selected,
            // this prints "[A]  B".
            tabs.append(i == bar.getSelectedNavigationIndex() ? "[" + bar.getTabAt(i).getText() + "]" : bar.getTabAt(i).getText()).append("  ");
        }
        System.out.println(activity.getTitle() + "  |  " + tabs.toString().trim());
        if (activity.latestEmpty.getVisibility() == View.VISIBLE) System.out.println(activity.latestEmpty.getText());
        // Only rows the list has laid out as child views are printed, not every adapter item.
        for (int i = 0; i < activity.latestList.getChildCount(); i++) {
            View row = activity.latestList.getChildAt(i);
            System.out.println(" - " + ((TextView) row.findViewById(R.id.title)).getText()
                    + "  (" + ((TextView) row.findViewById(R.id.meta)).getText() + ")");
        }
    }
}
