/*
 * Saves a downloaded torrent file where the user can reach it. On KitKat and later it opens the
 * system create-document picker and remembers the file in the static pending slot; the hosting
 * screen must forward onActivityResult to onResult, which copies the file into the chosen
 * document. On older systems, or when the picker cannot start, the file is copied straight into
 * the public Downloads folder and the path is reported.
 */
package com.brabedor.droid.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import com.brabedor.droid.R;
import com.brabedor.droid.data.TorrentStore;
import com.brabedor.droid.util.Async;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Saving a finished download outside the app's internal storage. */
final class Exporter {
    /**
     * Request code that onResult matches to recognise the picker's answer.
     */
    static final int REQUEST = 4201;
    /**
     * One slot only: a second export before the first picker returns replaces the file, and
     * because it is static it is empty after the process restarts, so the result is then ignored.
     */
    static File pending;

    private Exporter() {
    }

    /** Pick a destination with the SAF picker on KitKat+, public Downloads otherwise. */
    static void export(final Activity activity, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            exportWithPicker(activity, file);
        } else {
            exportToDownloads(activity, file);
        }
    }

    static void exportWithPicker(Activity activity, File file) {
        pending = file;
        Intent picker = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        picker.setType("application/x-bittorrent");
        picker.putExtra(Intent.EXTRA_TITLE, file.getName());
        try {
            activity.startActivityForResult(picker, REQUEST);
        } catch (Exception e) {
            // No picker could be started; fall back to the public folder.
            exportToDownloads(activity, file);
        }
    }

    /** Copy into public Downloads. */
    static void exportToDownloads(final Activity activity, File file) {
        try {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Keeps the source's name; an existing file of that name is truncated and overwritten.
            File target = new File(dir, file.getName());
            TorrentStore.copy(file, new FileOutputStream(target));
            Ui.alert(activity, activity.getString(R.string.downloads_saved, target.getPath()));
        } catch (Exception e) {
            Ui.alert(activity, activity.getString(R.string.downloads_save_failed, Async.message(e)));
        }
    }

    /** Called from the hosting Activity's {@code onActivityResult}. */
    static void onResult(Activity activity, int request, int result, Intent data) {
        if (request != REQUEST) {
            return;
        }
        // Cleared before any check so a cancelled or failed pick cannot leave a file behind for a
        // later result.
        File file = pending;
        pending = null;
        if (result != Activity.RESULT_OK || data == null || data.getData() == null || file == null) {
            return; // picker was cancelled or yielded no document
        }
        try {
            OutputStream stream = activity.getContentResolver().openOutputStream(data.getData());
            if (stream == null) {
                throw new IOException("no stream");
            }
            TorrentStore.copy(file, stream);
            // Only the file name is shown, since the chosen document has a content uri rather than
            // a path.
            Ui.toast(activity, activity.getString(R.string.downloads_saved, file.getName()));
        } catch (Exception e) {
            Ui.alert(activity, activity.getString(R.string.downloads_save_failed, Async.message(e)));
        }
    }
}
