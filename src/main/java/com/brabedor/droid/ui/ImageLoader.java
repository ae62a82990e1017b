package com.brabedor.droid.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.brabedor.droid.App;
import com.brabedor.droid.net.Net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Posters and previews: decoded on a bounded pool, sampled down to the size actually
 * drawn, kept in a memory cache (sized in bytes of pixels, not item count) and a disk
 * cache that survives process death.
 */
public final class ImageLoader {
    /**
     * Checked once per process, at the first disk access.
     */
    static final int MAX_DISK_FILES = 600;
    /**
     * Three decodes or downloads at most run at once. The rest queue.
     */
    static final ExecutorService pool = Executors.newFixedThreadPool(3);
    static final Handler main = new Handler(Looper.getMainLooper());
    static boolean trimmed;

    // A sixth of what the process is allowed, at most 48 MB.
    static final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(
            (int) Math.min(Runtime.getRuntime().maxMemory() / 6, 48 * 1024 * 1024)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Bytes of pixels, matching the byte budget. Example: 200x300 in RGB_565 is 400 bytes
            // per row times 300 rows, 120000 bytes.
            return value.getRowBytes() * value.getHeight();
        }
    };

    private ImageLoader() {
    }

    /** Loads {@code url} into the view, sampled for {@code targetWidth}. Safe to call per bind. */
    public static void load(final ImageView image, final String url, final int targetWidth) {
        // The tag is set before any return, even for an empty url, so a pending load for the row's
        // previous url finds a different tag and drops its result.
        image.setTag(url);
        if (url == null || url.length() == 0) {
            image.setImageDrawable(null);
            return;
        }
        // The width is part of the key, so the same url at 64 dp and at 128 dp is cached as two
        // bitmaps.
        final String key = url + "#" + targetWidth;
        Bitmap cached = memory.get(key);
        if (cached != null) {
            image.setImageBitmap(cached);
            return;
        }
        // Clears the recycled row's old image while the new one loads.
        image.setImageDrawable(null);
        pool.execute(new Runnable() {
            public void run() {
                if (!url.equals(image.getTag())) {
                    return; // recycled before the work started
                }
                final Bitmap bitmap = fetch(url, targetWidth);
                if (bitmap == null) {
                    return;
                }
                // Cached even if the row has been recycled since, so the next bind of this url
                // hits memory.
                memory.put(key, bitmap);
                // The ImageView is only touched on the main thread.
                main.post(new Runnable() {
                    public void run() {
                        if (url.equals(image.getTag())) {
                            image.setImageBitmap(bitmap); // dropped silently if recycled since
                        }
                    }
                });
            }
        });
    }

    static Bitmap fetch(String url, int targetWidth) {
        File disk = diskFile(url);
        // A file already on disk skips the network. Disk files are keyed by url alone and sampled
        // per width at decode time.
        if (!disk.exists() && !download(url, disk)) {
            return null;
        }
        return decode(disk, targetWidth);
    }

    static boolean download(String url, File disk) {
        Response response = null;
        try {
            Request request = new Request.Builder().url(url).header("User-Agent", Net.USER_AGENT).build();
            response = Net.client().newCall(request).execute();
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                return false;
            }
            byte[] bytes = body.bytes();
            // Write beside the target and rename, so a half-written file is never decoded. Each
            // download has its own part file, so two loads of one url never write the same file.
            File part = File.createTempFile(disk.getName(), ".part", disk.getParentFile());
            FileOutputStream out = new FileOutputStream(part);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            // A failed rename returns false, so nothing is decoded from a partial file.
            return part.renameTo(disk);
        } catch (IOException e) {
            return false;
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    static Bitmap decode(File file, int targetWidth) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        // A failed bounds decode leaves outWidth at -1, so this catches files that are not images.
        if (bounds.outWidth <= 0) {
            file.delete(); // not an image the app can use; do not retry it every time
            return null;
        }
        int sample = 1;
        // Halves while the result would still be at least targetWidth, so it never goes below it.
        // Example: 600 wide for 168 gives sample 2, a 300-wide bitmap. A targetWidth of 0 or less
        // decodes full size.
        while (targetWidth > 0 && bounds.outWidth / (sample * 2) >= targetWidth) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.RGB_565; // posters, half the memory of ARGB
        try {
            return BitmapFactory.decodeFile(file.getPath(), options);
        } catch (OutOfMemoryError e) {
            // Frees the memory cache and skips this image. The next bind tries it again.
            memory.evictAll();
            return null;
        }
    }

    static File diskFile(String url) {
        File dir = new File(App.context().getCacheDir(), "img");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        trimOnce(dir);
        return new File(dir, md5(url));
    }

    static synchronized void trimOnce(File dir) {
        if (trimmed) {
            return;
        }
        trimmed = true;
        final File[] files = dir.listFiles();
        // At or under the limit, nothing is deleted, and no further check runs until the process
        // restarts.
        if (files == null || files.length <= MAX_DISK_FILES) {
            return;
        }
        // Newest first; everything past the limit is deleted.
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File a, File b) {
                long ma = a.lastModified();
                long mb = b.lastModified();
                return ma < mb ? 1 : (ma > mb ? -1 : 0);
            }
        });
        // Keeps the MAX_DISK_FILES files with the newest modification time. Reading a file does
        // not change that time.
        for (int i = MAX_DISK_FILES; i < files.length; i++) {
            files[i].delete();
        }
    }

    static String md5(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The 32-character hex digest gives every url a fixed-length file name.
            byte[] bytes = digest.digest(value.getBytes("UTF-8"));
            StringBuilder out = new StringBuilder();
            for (byte b : bytes) {
                // Masking keeps negative bytes as two hex digits.
                out.append(String.format("%02x", b & 0xff));
            }
            return out.toString();
        } catch (Exception e) {
            // Used only if MD5 is unavailable. Different urls can then share a file name.
            return Integer.toHexString(value.hashCode());
        }
    }
}
