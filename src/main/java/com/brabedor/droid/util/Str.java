package com.brabedor.droid.util;

import android.content.Context;

import com.brabedor.droid.App;
import com.brabedor.droid.data.AppSettings;

/** Global, static string lookup driven by AppSettings.language(). A
 * context wrapped with that locale is cached so switching the language
 * at runtime takes effect for every call immediately. */
public final class Str {

    private Str() {}

    static Context localized;
    static String language;

    static synchronized Context context() {
        String current = AppSettings.language();
        // The wrapped context is rebuilt only when the language setting differs from the one it
        // was built for. synchronized keeps the two fields consistent.
        if (localized == null || !current.equals(language)) {
            localized = Lang.wrap(App.context());
            language = current;
        }
        return localized;
    }

    public static String get(int resId) {
        return context().getString(resId);
    }

    public static String get(int resId, Object... args) {
        // args are formatted with the wrapped context's locale.
        return context().getString(resId, args);
    }
}
