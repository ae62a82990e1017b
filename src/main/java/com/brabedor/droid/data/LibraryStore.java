package com.brabedor.droid.data;

import android.content.Context;
import android.util.Log;

import com.brabedor.droid.model.Episode;
import com.brabedor.droid.model.LibraryEntry;
import com.brabedor.droid.model.Release;
import com.brabedor.droid.net.Json;
import com.brabedor.droid.util.Async;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Библиотека тайтлов: статус, рейтинг и прогресс просмотра. Хранится в файле
 * {@code library.json}; в памяти — карта code → запись.
 */
public final class LibraryStore {

    static final String TAG = "BrabeDor.Library";
    static final String FILE_NAME = "library.json";

    /** code → запись. */
    static final Map<String, LibraryEntry> entries = new HashMap<>();

    static File file;
    /**
     * Kept apart from the class lock so disk writes don't block readers. save takes writeLock
     * first, then the class lock inside serialize. Callers holding the class lock only schedule
     * saves and never take writeLock.
     */
    static final Object writeLock = new Object();

    private LibraryStore() { }

    /** Читает файл библиотеки в память. */
    public static synchronized void load(Context context) {
        file = new File(context.getFilesDir(), FILE_NAME);
        if (!file.exists()) return;
        try {
            InputStream in = new FileInputStream(file);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = in.read(chunk)) > 0) buffer.write(chunk, 0, read);
            } finally {
                in.close();
            }
            Object parsed = Json.parse(buffer.toString("UTF-8"));
            if (!(parsed instanceof JSONObject)) return;
            JSONArray list = Json.arr((JSONObject) parsed, "entries");
            if (list == null) return;
            for (int i = 0; i < list.length(); i++) {
                Object item = list.opt(i);
                if (!(item instanceof JSONObject)) continue;
                LibraryEntry entry = LibraryEntry.fromJson((JSONObject) item);
                // Entries with an empty code are dropped. A later entry with the same code
                // replaces an earlier one.
                if (entry.code.length() > 0) entries.put(entry.code, entry);
            }
        } catch (Exception e) {
            // Битый файл → начинаем с пустой библиотеки.
            Log.w(TAG, "library load failed", e);
        }
    }

    /** Запись по коду тайтла — null, если её нет. */
    public static synchronized LibraryEntry get(String code) {
        if (code == null || code.length() == 0) return null;
        return entries.get(code);
    }

    /** Сортировка по названию с учётом локали. */
    static Comparator<LibraryEntry> byTitle() {
        // PRIMARY strength ignores case and accent differences when comparing titles.
        final Collator coll = Collator.getInstance();
        coll.setStrength(Collator.PRIMARY);
        return new Comparator<LibraryEntry>() {
            @Override public int compare(LibraryEntry a, LibraryEntry b) {
                return coll.compare(a.title, b.title);
            }
        };
    }

    /** Тайтлы с данным статусом, отсортированные по названию; для статуса 1 — также записи без статуса, но с прогрессом. */
    public static synchronized List<LibraryEntry> byStatus(int status) {
        List<LibraryEntry> out = new ArrayList<>();
        for (LibraryEntry entry : entries.values()) {
            // An entry with status 0 and progress arises when setStatus(…, 0) hits an entry that
            // has progress: store keeps it, and it is listed here as status 1.
            if (entry.status == status || (status == LibraryEntry.WATCHING && entry.status == LibraryEntry.NONE
                    && entry.hasProgress)) {
                out.add(entry);
            }
        }
        Collections.sort(out, byTitle());
        return out;
    }

    /** «Продолжить просмотр» — записи с прогрессом и статусом не 2 и не 3, свежие первыми. */
    public static synchronized List<LibraryEntry> continueWatching() {
        List<LibraryEntry> out = new ArrayList<>();
        for (LibraryEntry entry : entries.values()) {
            if (entry.hasProgress && entry.status != LibraryEntry.WATCH_LATER
                    && entry.status != LibraryEntry.WATCHED) {
                out.add(entry);
            }
        }
        // Newest watchedAt first. Explicit comparisons avoid the int overflow that subtracting two
        // long timestamps could cause.
        Collections.sort(out, new Comparator<LibraryEntry>() {
            @Override public int compare(LibraryEntry a, LibraryEntry b) {
                if (a.watchedAt < b.watchedAt) return 1;
                if (a.watchedAt > b.watchedAt) return -1;
                return 0;
            }
        });
        return out;
    }

    /**
     * Создаёт или обновляет запись по тайтлу. Поля метаданных обновляются из релиза;
     * статус, оценка и прогресс сохраняются, если запись уже была.
     */
    static LibraryEntry snapshot(Release release) {
        String code = release != null ? release.code() : "";
        if (code.length() == 0) return null;
        LibraryEntry entry = entries.get(code);
        if (entry == null) {
            entry = new LibraryEntry();
            entry.code = code;
        }
        entry.title = release.name;
        if (release.poster.length() > 0) entry.poster = release.poster;
        if (release.thumb.length() > 0) entry.thumb = release.thumb;
        if (release.year.length() > 0) entry.year = release.year;
        if (release.typeText.length() > 0) entry.typeText = release.typeText;
        return entry;
    }

    /** Кладёт изменённую запись, стирает её, если в ней больше не осталось данных, и сохраняет в фоне. */
    static void store(LibraryEntry entry) {
        if (entry.status == LibraryEntry.NONE && entry.rating == 0 && !entry.hasProgress) {
            entries.remove(entry.code);
        } else {
            entries.put(entry.code, entry);
        }
        saveAsync();
    }

    /** Ставит тайтлу статус; статус 0 без оценки и прогресса убирает запись. */
    public static synchronized void setStatus(Release release, int status) {
        LibraryEntry entry = snapshot(release);
        if (entry == null) return;
        entry.status = status;
        store(entry);
    }

    public static synchronized void remove(String code) {
        if (code == null) return;
        if (entries.remove(code) != null) saveAsync();
    }

    /** Оценка 0..5 (0 — без оценки). */
    public static synchronized void setRating(Release release, int rating) {
        LibraryEntry entry = snapshot(release);
        if (entry == null) return;
        // Clamped: 7 becomes 5, and -3 becomes 0 (no rating).
        entry.rating = Math.max(0, Math.min(5, rating));
        store(entry);
    }

    /**
     * Сохраняет позицию просмотра и текущую серию. Статус 0 поднимается до 1,
     * остальные статусы не меняются.
     */
    public static synchronized void saveProgress(Release release, Episode episode, double playbackTime, double duration) {
        LibraryEntry entry = snapshot(release);
        if (entry == null || episode == null) return;
        if (entry.status == LibraryEntry.NONE) entry.status = LibraryEntry.WATCHING;
        entry.hasProgress = true;
        entry.episodeIndex = episode.index;
        entry.episodeNumber = episode.number;
        entry.episodeName = episode.name;
        // Negative positions or durations are stored as 0.
        entry.playbackTime = Math.max(0.0, playbackTime);
        entry.duration = Math.max(0.0, duration);
        entry.watchedAt = System.currentTimeMillis();
        store(entry);
    }

    static synchronized String serialize() throws Exception {
        JSONArray entryList = new JSONArray();
        for (LibraryEntry entry : entries.values()) entryList.put(entry.toJson());
        JSONObject root = new JSONObject();
        root.put("version", 1);
        root.put("entries", entryList);
        return root.toString();
    }

    static void saveAsync() {
        Async.background(new Runnable() {
            @Override public void run() { save(); }
        });
    }

    /** Сериализует и пишет через {@code .tmp} с fsync; под {@code writeLock}, чтобы два фоновых
     *  сохранения не писали один {@code .tmp} одновременно. */
    public static void save() {
        synchronized (writeLock) {
            if (file == null) return; // load никогда не вызывался
            try {
                String payload = serialize();
                // The temp file sits in the same directory as library.json, so the rename stays
                // within one filesystem.
                File tmp = new File(file.getPath() + ".tmp");
                FileOutputStream out = new FileOutputStream(tmp);
                try {
                    out.write(payload.getBytes("UTF-8"));
                    // fsync before the rename, so the renamed file holds the complete payload.
                    out.getFD().sync();
                } finally {
                    out.close();
                }
                // If renaming over the existing file fails, the old file is deleted and the rename
                // is retried.
                if (!tmp.renameTo(file)) {
                    file.delete();
                    tmp.renameTo(file);
                }
            } catch (Exception e) {
                Log.w(TAG, "library save failed", e);
            }
        }
    }
}
