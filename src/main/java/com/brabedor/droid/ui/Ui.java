/*
 * Static helpers shared by activities: apply locale and theme, keep a process-wide interface
 * generation counter, convert dp to pixels, read the accent colour attribute, show or hide text
 * views by content, and show alerts, confirmation dialogs and toasts.
 */
package com.brabedor.droid.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brabedor.droid.R;
import com.brabedor.droid.data.AppSettings;
import com.brabedor.droid.util.Lang;

public final class Ui {

    /**
     * Process-wide counter, raised by bumpGeneration and read through generation().
     */
    static int generation;

    private Ui() {}

    /** Применяет к Activity локаль и тему. */
    public static void prepare(Activity activity) {
        // Locale is applied before the theme; both must run before setContentView to affect
        // inflated views.
        Lang.apply(activity);
        activity.setTheme(AppSettings.themeRes());
    }

    /** Увеличивает счётчик поколения интерфейса. */
    public static void bumpGeneration() {
        generation++;
    }

    public static int generation() {
        return generation;
    }

    public static int dp(Context context, float value) {
        // Rounds to the nearest pixel: 120 dp at density 2.0 gives 240 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static int accent(Context context) {
        // Reads the theme's accent attribute, with a fixed fallback colour when it is missing; the
        // finally block recycles the TypedArray even if reading fails.
        TypedArray typed = context.obtainStyledAttributes(new int[]{R.attr.agAccent});
        try {
            return typed.getColor(0, 0xFF33B5E5);
        } finally {
            typed.recycle();
        }
    }

    public static void showEmpty(TextView empty, String text) {
        // A null text is stored as an empty string, and both null and empty hide the view.
        empty.setText(text == null ? "" : text);
        empty.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public static void setText(TextView view, String text) {
        view.setText(text);
        // Uses the same visibility rule as showEmpty but passes null to the view unchanged.
        view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public static void alert(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * positive is a string resource id for the confirm button, and action runs only when that
     * button is pressed; cancel just dismisses.
     */
    public static void confirm(Context context, String message, int positive, DialogInterface.OnClickListener action) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(positive, action)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
