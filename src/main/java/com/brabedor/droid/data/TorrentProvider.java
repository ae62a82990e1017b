/*
 * Maps a content uri to a file in the torrents folder and exposes it read-only. openFile and query
 * both resolve the file through fileFor, so a rejected or missing name fails the same way in both.
 * The provider keeps no state: the folder is looked up on each call, and insert, delete and update
 * always throw.
 */
package com.brabedor.droid.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Отдаёт .torrent-файлы из папки torrents/ как content://-uri, только на чтение.
 */
public final class TorrentProvider extends ContentProvider {

    /**
     * TorrentStore.uriFor builds uris with this authority and the file name as the only path
     * segment.
     */
    public static final String AUTHORITY = "com.brabedor.droid.torrents";

    static final String MIME = "application/x-bittorrent";

    /**
     * Uri → файл в torrents/. Имя с «/» или «..» отклоняется, чтобы нельзя было выйти
     * за пределы папки.
     */
    File fileFor(Uri uri) throws FileNotFoundException {
        // For a uri whose path is /show.torrent this yields "show.torrent".
        String name = uri.getLastPathSegment();
        // The ".." check matches anywhere in the name, so "a..b.torrent" is refused too.
        if (name == null || name.contains("/") || name.contains("..")) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        File file = new File(TorrentStore.folder(getContext()), name);
        // isFile is false for directories as well as for missing files, so both are reported as
        // not found.
        if (!file.isFile()) throw new FileNotFoundException(String.valueOf(uri));
        return file;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Режим запроса игнорируется: файл всегда открывается только на чтение.
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** Имя и размер файла; null, если файла нет. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = fileFor(uri);
        } catch (FileNotFoundException e) {
            // A bad or missing file gives a null cursor instead of an exception.
            return null;
        }
        if (projection == null) {
            // A null projection means both columns: name and size.
            projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        }
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            // Columns other than name and size stay null in the single row.
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return MIME;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate() {
        // Returning true is enough; there is nothing to set up.
        return true;
    }
}
