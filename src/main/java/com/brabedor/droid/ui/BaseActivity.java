package com.brabedor.droid.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import com.brabedor.droid.util.Async;
import com.brabedor.droid.util.Lang;

import java.util.ArrayList;
import java.util.List;

/**
 * Common base for screens: locale, UI preparation, and background work owned by the
 * screen's lifetime.
 */
public abstract class BaseActivity extends Activity {
    /**
     * Every task started through run, kept until onDestroy cancels it. Finished tasks stay in the
     * list until then.
     */
    final List<Async.Task> tasks = new ArrayList<>();
    int createdGeneration;

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapped before the framework sees the context, so resources load in the language Lang
        // picks.
        super.attachBaseContext(Lang.wrap(base));
    }

    @Override
    protected void onCreate(Bundle saved) {
        // Runs before super.onCreate. The generation is read right after, so it records what this
        // screen was prepared with.
        Ui.prepare(this);
        createdGeneration = Ui.generation();
        super.onCreate(saved);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a screen that was in the background when the generation
        // changed rebuilds itself on return.
        if (createdGeneration != Ui.generation()) {
            recreate(); // UI generation changed since this screen was created
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Lang.apply(this); // reapply the chosen locale
    }

    @Override
    protected void onDestroy() {
        // Cancelled before super.onDestroy, so no result is delivered to a screen that is going
        // away.
        for (Async.Task task : tasks) {
            task.cancel();
        }
        tasks.clear();
        super.onDestroy();
    }

    /** Runs background work whose result is delivered only while this screen is alive. */
    protected <T> Async.Task run(Async.Work<T> work, Async.Done<T> done) {
        Async.Task task = Async.run(work, done);
        tasks.add(task);
        return task;
    }

    protected void enableUp() {
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
