/*
 * Application subclass that, at process start, stores itself for static context lookup, then
 * initializes settings, language, networking and the library store in that order, and reapplies
 * the language on every configuration change; its release cache is shared static state.
 */
package com.brabedor.droid;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.brabedor.droid.data.AppSettings;
import com.brabedor.droid.data.LibraryStore;
import com.brabedor.droid.model.Release;
import com.brabedor.droid.net.Net;
import com.brabedor.droid.util.Lang;

import java.util.HashMap;
import java.util.Map;

/** Holds process-wide state and a shared cache of releases keyed by their code. */
public final class App extends Application {
    static App instance;
    /**
     * A plain HashMap, so each access in this class goes through a synchronized static method that
     * locks on the class.
     */
    static final Map<String, Release> releaseCache = new HashMap<String, Release>();

    public static Context context() {
        return instance;
    }

    public static synchronized void remember(Release release) {
        // Releases with an empty code are skipped, so the empty string is never a key.
        if (release == null || release.code().length() == 0) {
            return;
        }
        Release old = releaseCache.get(release.code());
        // Never replace a fully loaded release with a less detailed one.
        if (old != null && old.hasDetails && !release.hasDetails) {
            return;
        }
        releaseCache.put(release.code(), release);
    }

    public static synchronized Release cached(String code) {
        // A null code returns null instead of reaching the map lookup.
        return code == null ? null : releaseCache.get(code);
    }

    public static synchronized void clearCache() {
        releaseCache.clear();
    }

    @Override public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        Lang.apply(this);
    }

    @Override public void onCreate() {
        super.onCreate();
        // context() returns null until this assignment runs.
        instance = this;
        AppSettings.init(this);
        Lang.apply(this);
        Net.init(this);
        LibraryStore.load(this);
    }
}
