package com.brabedor.droid.data;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Папка сохранённых .torrent-файлов во внутреннем хранилище приложения (getFilesDir).
 */
public final class TorrentStore {

    static final String FOLDER_NAME = "torrents";

    private TorrentStore() { }

    public static File folder(Context context) {
        File folder = new File(context.getFilesDir(), FOLDER_NAME);
        if (!folder.exists()) folder.mkdirs();
        return folder;
    }

    /** Заменяет недопустимые в имени файла символы на «_» и добавляет расширение .torrent. */
    public static String safeFileName(String name) {
        String base = name == null ? "" : name.trim();
        if (base.length() == 0) base = "brabedor";
        // Backslash, slash, colon, * ? " < > | and control characters 0x00–0x1F become "_":
        // "a/b:c" → "a_b_c.torrent". A null or blank name becomes "brabedor.torrent".
        base = base.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F]", "_");
        // The check ignores case, so "X.TORRENT" keeps its extension and gets no second one.
        if (!base.toLowerCase(Locale.US).endsWith(".torrent")) base += ".torrent";
        return base;
    }

    /** Записывает байты под {@code name}, не затирая существующий файл: при совпадении имени
     *  добавляется суффикс « (2)», « (3)» и т. д. */
    public static File save(Context context, String name, byte[] data) throws IOException {
        File folder = folder(context);
        String fileName = safeFileName(name);
        File target = new File(folder, fileName);
        // safeFileName always ends in ".torrent" in some letter case, so cutting 8 characters
        // leaves the stem. Example: if "x.torrent" exists, it becomes "x (2).torrent", then "x
        // (3).torrent".
        String stem = fileName.substring(0, fileName.length() - ".torrent".length());
        int suffix = 2;
        while (target.exists()) {
            target = new File(folder, stem + " (" + suffix++ + ").torrent");
        }
        OutputStream out = new FileOutputStream(target);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        return target;
    }

    /** Свежие — первыми. */
    public static List<File> list(Context context) {
        // listFiles returns null when the folder can't be listed, which yields an empty list.
        File[] files = folder(context).listFiles();
        List<File> out = files == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
        Collections.sort(out, new Comparator<File>() {
            @Override public int compare(File a, File b) {
                long ma = a.lastModified(), mb = b.lastModified();
                if (ma < mb) return 1;
                if (ma > mb) return -1;
                return 0;
            }
        });
        return out;
    }

    /** content://-uri файла, обслуживаемый {@link TorrentProvider}. */
    public static Uri uriFor(File file) {
        // Only the file name goes into the uri, and appendPath encodes it. TorrentProvider
        // resolves the name against the same torrents folder.
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(TorrentProvider.AUTHORITY)
                .appendPath(file.getName())
                .build();
    }

    /** Копирует файл в поток; поток {@code to} закрывается. */
    public static void copy(File source, OutputStream to) throws IOException {
        // Both streams are closed in finally, also when reading or writing throws.
        InputStream in = new FileInputStream(source);
        try {
            byte[] chunk = new byte[8192];
            int read;
            while ((read = in.read(chunk)) > 0) to.write(chunk, 0, read);
        } finally {
            in.close();
            to.close();
        }
    }
}
