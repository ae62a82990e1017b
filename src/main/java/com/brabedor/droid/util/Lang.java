package com.brabedor.droid.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.brabedor.droid.data.AppSettings;
import com.brabedor.droid.ui.TitleActivity;

import java.util.Locale;

/** Applies the user-chosen interface language at runtime. */
public final class Lang {

    private Lang() {}

    static Locale locale() {
        // Built from the language setting alone, with no country or variant.
        return new Locale(AppSettings.language());
    }

    /** A wrapped context that uses the chosen locale instead of the
     * system one. */
    public static Context wrap(Context base) {
        // setLocale and createConfigurationContext need API 17. Older devices keep the base
        // context unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return base; // system locale only; nothing to override here
        }
        return wrap17(base);
    }

    static Context wrap17(Context base) {
        // Works on a copy, so the base context's configuration is left as it was.
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale());
        return base.createConfigurationContext(config);
    }

    /** Set the chosen locale as the process default and apply it to the
     * resources of the given context and its application context. */
    public static void apply(Context appContext) {
        Locale target = locale();
        // Also changes Locale.getDefault(), which the formatting helpers read.
        Locale.setDefault(target);
        update(appContext.getResources(), target);
        Context app = appContext.getApplicationContext();
        // Skipped when the given context already is the application context, so its Resources are
        // updated only once.
        if (app != null && app != appContext) {
            update(app.getResources(), target);
        }
    }

    @SuppressWarnings("deprecation")
    static void update(Resources resources, Locale target) {
        Configuration config = new Configuration(resources.getConfiguration());
        // Changes these Resources in place, whereas wrap returns a separate context.
        config.locale = target;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Looks up a system service of the given class for a TitleActivity. Uses the Class overload
     * of getSystemService, which exists only from API 23.
     */
    public static Object systemService(TitleActivity context, Class<?> type) {
        return context.getSystemService(type);
    }
}
