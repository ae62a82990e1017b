package com.brabedor.droid.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Small executor helper: run work off the main thread, deliver the
 * result back on it. */
public final class Async {

    private Async() {}

    /**
     * Four threads are shared by run() and background(). Extra jobs wait in an unbounded queue, so
     * one long job delays the jobs queued behind it.
     */
    static final ExecutorService POOL =
            Executors.newFixedThreadPool(4);
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface Work<T> {
        T run() throws Exception;
    }

    public interface Done<T> {
        void ok(T result);

        void fail(Exception e);
    }

    /** Handle to an in-flight {@link #run}; call {@link #cancel()} to
     * drop the result. The underlying work is NOT interrupted—
     * only the UI callback is suppressed. */
    public static final class Task {
        volatile boolean cancelled;

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /** Runs {@code work} on a background thread and posts the outcome
     * to the main thread, unless the returned {@link Task} is cancelled
     * first. The caller never touches threads. */
    public static <T> Task run(final Work<T> work, final Done<T> done) {
        final Task task = new Task();
        POOL.execute(new Runnable() {
            @Override public void run() {
                T value = null;
                Exception error = null;
                try {
                    // Only Exception is caught. An Error thrown by work ends this job and nothing
                    // is posted.
                    value = work.run();
                } catch (Exception e) {
                    error = e;
                }
                // The outcome is copied into final locals so the main-thread Runnable can capture
                // them.
                final Exception failure = error;
                final T result = value;

                MAIN.post(new Runnable() {
                    @Override public void run() {
                        // Checked on the main thread at delivery time, so cancelling any time
                        // before this runs suppresses both ok and fail. A null done simply
                        // discards the outcome.
                        if (task.cancelled || done == null) {
                            return;
                        }
                        if (failure != null) {
                            done.fail(failure);
                        } else {
                            done.ok(result);
                        }
                    }
                });
            }
        });
        return task;
    }

    /** Run a side job off the main thread with no UI callback. */
    public static void background(Runnable job) {
        POOL.execute(job);
    }

    /** Run on the main thread (safe for UI updates from a worker). */
    public static void main(Runnable job) {
        MAIN.post(job);
    }

    /** Human-friendly error text from any exception. */
    public static String message(Exception e) {
        String m = e.getMessage();
        // With a null or empty message, the simple class name is used, e.g.
        // "SocketTimeoutException".
        return m != null && m.length() > 0 ? m : e.getClass().getSimpleName();
    }
}
