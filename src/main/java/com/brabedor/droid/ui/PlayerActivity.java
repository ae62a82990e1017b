/*
 * Screen that plays one episode. onCreate wires the VideoView and controls, then uses the cached
 * release or loads its details, and start picks the episode from the intent extras and hands it to
 * play, which asks HlsProxy for a local URL of the chosen quality's stream. Once the player is
 * prepared, started seeks to startAt, and a tick every 500 ms on the main handler redraws the
 * controls, shows the skip button and saves progress. startAt and prepared are shared state: until
 * prepared is true, position() reports startAt, so a retry, a pause or a quality change reopens
 * the stream at the right place.
 */
package com.brabedor.droid.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.brabedor.droid.App;
import com.brabedor.droid.R;
import com.brabedor.droid.data.AppSettings;
import com.brabedor.droid.data.LibraryStore;
import com.brabedor.droid.model.Episode;
import com.brabedor.droid.model.LibraryEntry;
import com.brabedor.droid.model.Release;
import com.brabedor.droid.net.AnimeApi;
import com.brabedor.droid.util.Async;
import com.brabedor.droid.util.Format;
import com.brabedor.droid.video.HlsProxy;

import java.io.IOException;
import java.util.List;

/**
 * Plays one episode through the local {@link HlsProxy}: resume point, quality, skipping of
 * opening and ending, previous / next episode, and progress saved to the library.
 */
public final class PlayerActivity extends BaseActivity {

    /**
     * Intent extras set by open(): release code, episode index, episode number text and start
     * position in seconds.
     */
    static final String EXTRA_CODE = "code", EXTRA_INDEX = "episode_index",
            EXTRA_NUMBER = "episode_number", EXTRA_START = "start";
    /** Controls hide after this long while playing, ms. */
    static final int HIDE_DELAY = 4000;
    /** Progress is saved this often while playing, ms. */
    static final int SAVE_EVERY = 5000;

    String code;
    Release release;
    Episode episode;
    /** Where playback starts once the stream is prepared, seconds. */
    double startAt;
    /** Where the skip button jumps to, seconds; negative while it is hidden. */
    double skipTo = -1;
    /**
     * True from onPrepared until the next play() or failure; while false, update and saveProgress
     * do nothing and seek-bar drags are ignored.
     */
    boolean prepared;
    /**
     * elapsedRealtime of the last save, which update uses to space saves out.
     */
    long savedAt;

    VideoView video;
    View controls, statusPanel, statusSpinner;
    TextView statusText, titleText, episodeText, positionText, durationText;
    Button prevButton, playPauseButton, nextButton, qualityButton, skipButton;
    SeekBar seek;

    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable tick = new Runnable() {
        @Override public void run() {
            update();
            // Reschedules itself, so it runs every 500 ms from onResume until onPause removes it.
            handler.postDelayed(this, 500);
        }
    };
    final Runnable hide = new Runnable() {
        @Override public void run() { controls.setVisibility(View.GONE); }
    };

    public static void open(Context context, String code, int episodeIndex, String episodeNumber, double startSeconds) {
        context.startActivity(new Intent(context, PlayerActivity.class).putExtra(EXTRA_CODE, code)
                .putExtra(EXTRA_INDEX, episodeIndex).putExtra(EXTRA_NUMBER, episodeNumber)
                .putExtra(EXTRA_START, startSeconds));
    }

    /** Continues a library entry at its saved episode and position. */
    public static void resume(Context context, LibraryEntry entry) {
        open(context, entry.code, entry.episodeIndex, entry.episodeNumber, entry.playbackTime);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Full screen without the action bar, over the theme that BaseActivity chose.
        getTheme().applyStyle(R.style.PlayerTheme, true);
        setContentView(R.layout.activity_player);
        if (AppSettings.playerLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        video = (VideoView) findViewById(R.id.video);
        controls = findViewById(R.id.controls);
        statusPanel = findViewById(R.id.status_panel);
        statusSpinner = findViewById(R.id.status_spinner);
        statusText = (TextView) findViewById(R.id.status_text);
        titleText = (TextView) findViewById(R.id.title_text);
        episodeText = (TextView) findViewById(R.id.episode_text);
        positionText = (TextView) findViewById(R.id.position);
        durationText = (TextView) findViewById(R.id.duration_text);
        prevButton = (Button) findViewById(R.id.prev);
        playPauseButton = (Button) findViewById(R.id.play_pause);
        nextButton = (Button) findViewById(R.id.next);
        qualityButton = (Button) findViewById(R.id.quality);
        skipButton = (Button) findViewById(R.id.skip);
        seek = (SeekBar) findViewById(R.id.seek);
        skipButton.setBackgroundColor(Ui.accent(this));

        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(MediaPlayer player) { started(); }
        });
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override public boolean onError(MediaPlayer player, int what, int extra) {
                String reason = null;
                try {
                    // The proxy's last error is shown when there is one; otherwise the MediaPlayer
                    // what/extra codes are.
                    reason = HlsProxy.get().lastError();
                } catch (IOException ignored) {
                }
                fail(reason != null ? reason : "MediaPlayer " + what + "/" + extra);
                // Returning true marks the error handled, so VideoView shows no dialog of its own
                // and does not go on to the completion listener.
                return true;
            }
        });
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override public void onCompletion(MediaPlayer player) { finished(); }
        });
        video.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (controls.getVisibility() == View.VISIBLE) controls.setVisibility(View.GONE);
                else showControls();
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { finish(); }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            // The button is enabled only when episode.index > 0, so index - 1 stays in range; this
            // needs each episode's index to match its place in release.episodes.
            @Override public void onClick(View view) { play(release.episodes.get(episode.index - 1), 0); }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { play(release.episodes.get(episode.index + 1), 0); }
        });
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (video.isPlaying()) video.pause();
                else video.start();
                update();
                showControls();
            }
        });
        qualityButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { chooseQuality(); }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                video.seekTo((int) (skipTo * 1000));
                update();
            }
        });
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags seek, since update() sets the progress every tick; the bar's max
                // is the duration in ms, so progress is a position in ms.
                if (fromUser && prepared) video.seekTo(progress);
            }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            @Override public void onStopTrackingTouch(SeekBar bar) { showControls(); }
        });

        code = getIntent().getStringExtra(EXTRA_CODE);
        release = App.cached(code);
        // A summary (Продолжить after a restart) has no episodes yet: load the details first.
        if (release != null && release.hasDetails) start();
        else loadRelease();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the tick loop; onPause stops it.
        handler.post(tick);
    }

    @Override
    protected void onPause() {
        // Saved before pausing, while prepared still makes position() read the live player.
        saveProgress();
        // The player reopens the stream when it comes back; it goes on from here.
        startAt = position();
        handler.removeCallbacks(tick);
        video.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removes tick, hide and any other posts so none run after the views are gone.
        handler.removeCallbacksAndMessages(null);
        video.stopPlayback();
        super.onDestroy();
    }

    void loadRelease() {
        showStatus(getString(R.string.player_loading), true, null);
        run(new Async.Work<Release>() {
            public Release run() throws Exception { return AnimeApi.release(code); }
        }, new Async.Done<Release>() {
            public void ok(Release value) {
                // Cached so a later open of the same code starts without loading.
                App.remember(value);
                release = value;
                start();
            }
            public void fail(Exception e) {
                showStatus(getString(R.string.player_load_episodes_failed) + "\n" + Async.message(e), false,
                        new Runnable() {
                            // Tapping the status panel repeats the whole load.
                            @Override public void run() { loadRelease(); }
                        });
            }
        });
    }

    /** Finds the episode asked for, by number first and then by index, and plays it. */
    void start() {
        String number = getIntent().getStringExtra(EXTRA_NUMBER);
        int index = getIntent().getIntExtra(EXTRA_INDEX, 0);
        Episode found = null;
        for (Episode candidate : release.episodes) {
            // The first episode whose non-empty number equals the extra wins; an empty number
            // never matches, so a missing extra falls back to the index.
            if (found == null && candidate.number.length() > 0 && candidate.number.equals(number)) found = candidate;
        }
        // The index is range-checked: e.g. index 5 with 3 episodes finds nothing and shows
        // player_nothing.
        if (found == null && index >= 0 && index < release.episodes.size()) found = release.episodes.get(index);
        if (found == null) {
            showStatus(getString(R.string.player_nothing), false, null);
            return;
        }
        play(found, getIntent().getDoubleExtra(EXTRA_START, 0));
    }

    void play(Episode next, double seconds) {
        episode = next;
        // Reset so position() returns the new start until the new stream is prepared.
        prepared = false;
        startAt = seconds;
        titleText.setText(release.name);
        episodeText.setText(next.title());
        prevButton.setEnabled(next.index > 0);
        nextButton.setEnabled(next.index + 1 < release.episodes.size());
        // update shows the skip button again once the new stream plays inside a window.
        skipButton.setVisibility(View.GONE);
        String[] info = new String[1];
        // streamFor fills info[0], which becomes the quality button's text; chooseQuality looks
        // that text up in the list to preselect an item.
        String stream = next.streamFor(AppSettings.quality(), info);
        qualityButton.setText(info[0]);
        // An empty stream means this episode has nothing to play; the status offers no retry.
        if (stream.length() == 0) {
            showStatus(getString(R.string.player_no_stream), false, null);
            return;
        }
        showStatus(getString(R.string.player_loading), true, null);
        try {
            // VideoView loads the proxy's local URL; preparation ends in started() or in the error
            // listener.
            video.setVideoURI(Uri.parse(HlsProxy.get().open(stream)));
        } catch (IOException e) {
            fail(Async.message(e));
        }
    }

    /** The stream is prepared: go to the start position and play. */
    void started() {
        prepared = true;
        statusPanel.setVisibility(View.GONE);
        // Seconds become milliseconds, e.g. 61.5 gives 61500; at 0 playback starts from the
        // beginning with no toast.
        if (startAt > 0) {
            video.seekTo((int) (startAt * 1000));
            Ui.toast(this, getString(R.string.player_resume_from, Format.time(startAt)));
        }
        video.start();
        update();
        showControls();
    }

    void finished() {
        saveProgress();
        // At the last episode, or with auto-next off, playback stops and the controls stay shown.
        if (AppSettings.autoNext() && episode.index + 1 < release.episodes.size()) {
            play(release.episodes.get(episode.index + 1), 0);
            return;
        }
        update();
        showControls();
    }

    void fail(String reason) {
        // Taken before prepared is cleared, so the retry resumes where playback stopped, or at
        // startAt if it never started.
        final double at = position();
        prepared = false;
        showStatus(getString(R.string.player_failed, reason), false, new Runnable() {
            @Override public void run() { play(episode, at); }
        });
    }

    /** Current position in seconds; before playback, where it is to start. */
    double position() {
        // getCurrentPosition is in ms, e.g. 61500 gives 61.5.
        return prepared ? video.getCurrentPosition() / 1000.0 : startAt;
    }

    void showStatus(String text, boolean busy, final Runnable retry) {
        statusPanel.setVisibility(View.VISIBLE);
        statusSpinner.setVisibility(busy ? View.VISIBLE : View.GONE);
        statusText.setText(retry != null ? text + "\n\n" + getString(R.string.player_retry) : text);
        // A null retry also removes an earlier listener, so an old retry cannot run from a later
        // status.
        statusPanel.setOnClickListener(retry == null ? null : new View.OnClickListener() {
            @Override public void onClick(View view) { retry.run(); }
        });
    }

    void showControls() {
        controls.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hide);
        // Controls hide on their own only while playing; when paused they stay until the video is
        // tapped.
        if (video.isPlaying()) handler.postDelayed(hide, HIDE_DELAY);
    }

    /** Redraws time, seek bar, play button and skip button; saves progress every few seconds. */
    void update() {
        if (!prepared) return;
        int position = video.getCurrentPosition();
        int duration = video.getDuration();
        // getDuration can be negative when the duration is unknown; Math.max keeps the max at 0
        // then.
        seek.setMax(Math.max(0, duration));
        seek.setProgress(position);
        positionText.setText(Format.time(position / 1000.0));
        durationText.setText(Format.time(duration / 1000.0));
        playPauseButton.setText(video.isPlaying() ? R.string.player_pause : R.string.player_play);

        double at = position / 1000.0;
        // Recomputed every tick, opening checked first: with an opening from 60 to 150 s, at 75 s
        // skipTo is 150, and from 150 s on the button hides.
        skipTo = -1;
        if (AppSettings.showSkipOpening() && episode.hasOpening()
                && at >= episode.openingStart && at < episode.openingStop) {
            skipTo = episode.openingStop;
            skipButton.setText(R.string.player_skip_opening);
        } else if (AppSettings.showSkipEnding() && episode.hasEnding()
                && at >= episode.endingStart && at < episode.endingStop) {
            skipTo = episode.endingStop;
            skipButton.setText(R.string.player_skip_ending);
        }
        skipButton.setVisibility(skipTo >= 0 ? View.VISIBLE : View.GONE);

        // With SAVE_EVERY at 5000 and ticks every 500 ms, saves come about every 5 s of playback;
        // none are made on ticks while paused.
        if (video.isPlaying() && SystemClock.elapsedRealtime() - savedAt >= SAVE_EVERY) saveProgress();
    }

    void saveProgress() {
        // Nothing is saved before preparation, so a stream that never played writes no progress.
        if (!prepared) return;
        // The player's duration is used when known, else the episode's own duration.
        double duration = video.getDuration() > 0 ? video.getDuration() / 1000.0 : episode.duration;
        LibraryStore.saveProgress(release, episode, position(), duration);
        savedAt = SystemClock.elapsedRealtime();
    }

    void chooseQuality() {
        // The button can be pressed before start() has chosen an episode.
        if (episode == null) return;
        List<String> qualities = episode.availableQualities();
        final String[] items = qualities.toArray(new String[0]);
        new AlertDialog.Builder(this)
                .setTitle(R.string.player_quality)
                .setSingleChoiceItems(items, qualities.indexOf(qualityButton.getText().toString()),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Saved as the app-wide quality, so later episodes use it too.
                                AppSettings.setQuality(items[which]);
                                // The new stream goes on from the same position.
                                play(episode, position());
                            }
                        })
                .show();
    }
}
