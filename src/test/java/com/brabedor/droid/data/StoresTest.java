package com.brabedor.droid.data;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.brabedor.droid.App;
import com.brabedor.droid.AppTestCase;
import com.brabedor.droid.model.Episode;
import com.brabedor.droid.model.LibraryEntry;
import com.brabedor.droid.model.Release;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StoresTest extends AppTestCase {

    static Release release(String code) {
        Release r = new Release();
        r.alias = code;
        r.name = code.toUpperCase();
        return r;
    }

    static String codes(List<?> items) {
        return items.stream().map(o -> o instanceof File ? ((File) o).getName() : ((LibraryEntry) o).code)
                .collect(Collectors.joining(","));
    }

    @Test
    public void librarySurvivesSaveAndLoad() throws Exception {
        Release a = release("a");
        LibraryStore.setStatus(a, LibraryEntry.WATCH_LATER);
        LibraryStore.setRating(a, 4);
        Episode episode = new Episode();
        episode.index = 2;
        episode.number = "3";
        LibraryStore.saveProgress(release("b"), episode, 61.5, 1400);
        synchronized (LibraryStore.writeLock) {
            LibraryStore.save();
            LibraryStore.entries.clear();
            LibraryStore.load(App.context());
        }
        assertEquals("A", LibraryStore.get("a").title);
        assertEquals(2, LibraryStore.get("a").status);
        assertEquals(4, LibraryStore.get("a").rating);
        assertFalse(LibraryStore.get("a").hasProgress);
        LibraryEntry b = LibraryStore.get("b");
        assertTrue(b.hasProgress);
        assertEquals(1, b.status);
        assertEquals(2, b.episodeIndex);
        assertEquals("3", b.episodeNumber);
        assertEquals(61.5, b.playbackTime, 0);
        assertEquals(1400, b.duration, 0);
    }

    @Test
    public void libraryRules() throws Exception {
        Episode episode = new Episode();
        for (String code : new String[] {"a", "c", "d", "e", "g"}) LibraryStore.saveProgress(release(code), episode, 10, 100);
        LibraryStore.setStatus(release("a"), 0);
        LibraryStore.setStatus(release("d"), 2);
        LibraryStore.setStatus(release("e"), 3);
        assertEquals(0, LibraryStore.get("a").status);
        assertEquals("a,c,g", codes(LibraryStore.byStatus(1)));
        LibraryStore.get("a").watchedAt = 2;
        LibraryStore.get("c").watchedAt = 3;
        LibraryStore.get("g").watchedAt = 1;
        assertEquals("c,a,g", codes(LibraryStore.continueWatching()));
        LibraryStore.setRating(release("f"), 9);
        assertEquals(5, LibraryStore.get("f").rating);
        LibraryStore.setRating(release("f"), -3);
        assertNull(LibraryStore.get("f"));
    }

    @Test
    public void torrentFilesAreNamedSafelyAndListedNewestFirst() throws Exception {
        assertEquals("brabedor.torrent", TorrentStore.safeFileName(" "));
        assertEquals("brabedor.torrent", TorrentStore.safeFileName(null));
        assertEquals("a_b_c_d.torrent", TorrentStore.safeFileName("a/b:c\u0001d"));
        assertEquals("X.TORRENT", TorrentStore.safeFileName("X.TORRENT"));
        Context context = App.context();
        File first = TorrentStore.save(context, "x", new byte[] {1});
        File second = TorrentStore.save(context, "x", new byte[] {2});
        File third = TorrentStore.save(context, "x.torrent", new byte[] {3});
        assertEquals("x.torrent,x (2).torrent,x (3).torrent", codes(List.of(first, second, third)));
        assertEquals(2, Files.readAllBytes(second.toPath())[0]);
        first.setLastModified(3000000);
        second.setLastModified(1000000);
        third.setLastModified(2000000);
        assertEquals("x.torrent,x (3).torrent,x (2).torrent", codes(TorrentStore.list(context)));
    }

    @Test
    public void providerServesOnlyFilesInTheTorrentFolder() throws Exception {
        Robolectric.setupContentProvider(TorrentProvider.class, TorrentProvider.AUTHORITY);
        Context context = App.context();
        ContentResolver resolver = context.getContentResolver();
        Uri uri = TorrentStore.uriFor(TorrentStore.save(context, "a b", new byte[] {7, 8, 9}));
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("a b.torrent", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        // Left open: closing a ParcelFileDescriptor under JDK 17 needs --add-opens java.base/java.io.
        assertArrayEquals(new byte[] {7, 8, 9}, resolver.openInputStream(uri).readAllBytes());
        File sub = new File(TorrentStore.folder(context), "sub");
        sub.mkdir();
        Files.write(new File(sub, "y.torrent").toPath(), new byte[] {1});
        Files.write(new File(context.getFilesDir(), "secret").toPath(), new byte[] {1});
        for (String name : new String[] {"sub%2Fy.torrent", "..%2Fsecret", "..", "missing.torrent"}) {
            Uri bad = Uri.parse("content://" + TorrentProvider.AUTHORITY + "/" + name);
            assertNull(name, resolver.query(bad, null, null, null, null));
            assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(bad));
        }
    }
}
