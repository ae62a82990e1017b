/*
 * Shows the preferences from R.xml.preferences and reacts to language, theme and accent changes.
 * onCreate records Ui.generation() after Ui.prepare. A change to one of those three keys calls
 * Ui.bumpGeneration and recreates the screen, and onResume also recreates it if the generation
 * moved while it was paused. The change listener is registered only between onResume and onPause.
 */
package com.brabedor.droid.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.brabedor.droid.App;
import com.brabedor.droid.R;
import com.brabedor.droid.net.AnimeApi;
import com.brabedor.droid.util.Lang;

/**
 * Options. Changing the language, theme or accent bumps the {@link Ui}
 * generation and recreates this screen; {@link Lang#wrap} localises its base
 * Context.
 */
public final class SettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /** Theme generation this Activity was created under; see {@link Ui#generation()}. */
    int createdGeneration;

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(Lang.wrap(base));
    }

    @SuppressWarnings("deprecation")
    @Override protected void onCreate(Bundle savedInstanceState) {
        Ui.prepare(this);   // before super
        // Recorded here so onResume can compare it with the current generation.
        createdGeneration = Ui.generation();
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings);

        ActionBar bar = getActionBar();
        if (bar != null) bar.setDisplayHomeAsUpEnabled(true);

        addPreferencesFromResource(R.xml.preferences);

        Preference server = findPreference("server");
        // The server entry's title shows the current AnimeApi base instead of a fixed label.
        server.setTitle(AnimeApi.currentBase());
        server.setSummary(R.string.pref_server_hint);

        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Any lookup failure shows "?" as the version.
            version = "?";
        }
        findPreference("version").setTitle(getString(R.string.about_version, version));
        findPreference("forkOf").setSummary(getString(R.string.about_channel, "t.me/example_upstream"));
        findPreference("forkDeveloper").setSummary(getString(R.string.about_channel, "t.me/example_developer"));
    }

    @SuppressWarnings("deprecation")
    @Override protected void onResume() {
        super.onResume();
        // Recreate if the theme generation changed while this screen was away.
        if (createdGeneration != Ui.generation()) {
            // Returns before registering the listener; the recreated instance registers its own in
            // its onResume.
            recreate();
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override protected void onPause() {
        // Unregistering here keeps a paused screen from recreating itself on changes made
        // elsewhere.
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Other keys are ignored, so those preferences change without a recreate.
        if (!"language".equals(key) && !"theme".equals(key) && !"accent".equals(key)) return;
        // Only a language change calls App.clearCache; all three keys bump the generation.
        if ("language".equals(key)) App.clearCache();
        Ui.bumpGeneration();
        recreate();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
