package com.brabedor.droid.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brabedor.droid.R;

/**
 * Настройки приложения (SharedPreferences): язык, тема, качество и параметры плеера.
 * Хранятся в default-prefs приложения.
 */
public final class AppSettings {

    static SharedPreferences prefs;

    private AppSettings() { }

    /**
     * Must run before any getter: prefs stays null until then, and every accessor below
     * dereferences it.
     */
    public static void init(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Записываем дефолты из preferences.xml в prefs; повторные вызовы ничего не меняют.
        PreferenceManager.setDefaultValues(context, R.xml.preferences, /*readAgain*/ false);
    }

    public static String language()   { return prefs.getString("language", "ru"); }
    public static boolean lightTheme(){ return "light".equals(prefs.getString("theme", "dark")); }
    public static boolean redAccent() { return "red".equals(prefs.getString("accent", "blue")); }

    /** id темы: тёмная/светлая × синий/красный. */
    public static int themeRes() {
        // Four combinations. Any theme value other than "light" counts as dark, and any accent
        // other than "red" counts as blue.
        boolean light = lightTheme(), red = redAccent();
        if (light) return red ? R.style.AppTheme_Light_Red : R.style.AppTheme_Light_Blue;
        return red ? R.style.AppTheme_Dark_Red : R.style.AppTheme_Dark_Blue;
    }

    /** Выбранное качество видео (по умолчанию 480p). */
    public static String quality() { return prefs.getString("quality", "480p"); }

    /**
     * commit blocks the calling thread until the write to disk finishes.
     */
    public static void setQuality(String value) {
        prefs.edit().putString("quality", value).commit();
    }

    public static boolean showSkipOpening() { return prefs.getBoolean("skipOpening", true); }
    public static boolean showSkipEnding()  { return prefs.getBoolean("skipEnding", true); }

    /** Авто-переход на следующую серию в конце текущей. */
    public static boolean autoNext() { return prefs.getBoolean("autoNext", true); }

    public static boolean playerLandscape() { return prefs.getBoolean("playerLandscape", true); }

    /** Сервер API, заданный пользователем; пусто — сервер по умолчанию. */
    public static String server() { return prefs.getString("server", "").trim(); }
}
