/*
 * Keeps a mixed WAVE file of the project's audio and a MediaPlayer on it, and reports a playback
 * position. startUpdateTask mixes with AudioMuxer on a background thread; on success it clears the
 * stale flag, prepares a new player and notifies the listener. play, stop and setCurrentTimeIndex
 * move both the player and a fallback clock. getCurrentTimeIndex reads the player while it plays,
 * and otherwise works the position out from timeIndex, clockStart and the speed.
 */
package app.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.AsyncTask;
import android.os.SystemClock;

import java.io.File;

import app.media.AppLogger;

import playback.AudioPlaybackPanel;

import stopmotion.project.Project;

/**
 * Plays the project's mixed audio for FramePlayer. The mix is rebuilt by startUpdateTask whenever
 * it is stale (at the start, and after markStale). The time index is the player's position; where
 * the mix cannot be played it runs on the clock, so frames still play on time without sound.
 */
public class AudioController implements AudioPlaybackPanel {

    public interface UpdateListener {
        void onFinished();
        void onCancelled();
    }

    private Project project;
    private Context context;
    /**
     * Stays true until a mix succeeds; a failed or cancelled task leaves it set.
     */
    private boolean stale = true;
    private UpdateListener listener;
    private MediaPlayer player;
    private float playbackSpeed = 1.0f;
    private boolean playing;
    /**
     * Milliseconds: the position while stopped, and the position at clockStart while playing.
     */
    private int timeIndex;
    private long clockStart;

    public AudioController() {
    }

    public void setup(Project project, Context context) {
        this.project = project;
        this.context = context;
        this.stale = true;
    }

    public boolean isStale() {
        return stale;
    }

    public void markStale() {
        stale = true;
    }

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    public void setPlaybackSpeed(float speed) {
        this.playbackSpeed = speed;
    }

    /**
     * The path is the same every time, so each new mix overwrites the last one.
     */
    public File getMixFile() {
        return new File(new AudioFileUtils().getCacheDirectory(), "project_audio.wav");
    }

    /**
     * Mixes the project's audio in the background; the listener hears onFinished once the mix is
     * ready to play, or onCancelled when the task was cancelled or failed.
     */
    public AsyncTask startUpdateTask() {
        UpdateTask task = new UpdateTask();
        task.execute();
        return task;
    }

    private class UpdateTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                AudioMuxer muxer = new AudioMuxer();
                muxer.setProject(project);
                muxer.setOutputFile(getMixFile());
                muxer.mixToFile();
                return Boolean.TRUE;
            } catch (Exception e) {
                AppLogger.logException(e);
                return Boolean.FALSE;
            }
        }

        @Override
        protected void onPostExecute(Boolean done) {
            // A failed mix is reported as cancelled. The old player and the stale flag stay as
            // they were.
            if (!done) {
                onCancelled();
                return;
            }
            stale = false;
            preparePlayer();
            if (listener != null) {
                listener.onFinished();
            }
        }

        @Override
        protected void onCancelled() {
            if (listener != null) {
                listener.onCancelled();
            }
        }
    }

    private void preparePlayer() {
        // Releasing first keeps at most one player. If preparing fails, the field stays null and
        // positions come from the clock.
        releasePlayer();
        MediaPlayer p = null;
        try {
            p = new MediaPlayer();
            p.setDataSource(getMixFile().getPath());
            p.prepare();
            player = p;
        } catch (Exception e) {
            AppLogger.logException(e);
            if (p != null) {
                p.release();
            }
        }
    }

    private void releasePlayer() {
        if (player != null) {
            try {
                player.release();
            } catch (Exception e) {
                AppLogger.logException(e);
            }
            player = null;
        }
    }

    @Override
    public void play() {
        playing = true;
        // Reset even when a player exists, so the clock can take over from timeIndex if the player
        // stops or fails.
        clockStart = SystemClock.uptimeMillis();
        if (player != null) {
            try {
                player.seekTo(timeIndex);
                // A speed set on a paused player starts it.
                player.setPlaybackParams(new PlaybackParams().setSpeed(playbackSpeed));
                player.start();
            } catch (Exception e) {
                AppLogger.logException(e);
                // A player that refuses to start is dropped, so this playback and any later one
                // run on the clock only.
                releasePlayer();
            }
        }
    }

    @Override
    public void stop() {
        // Read while playing is still true, so the value comes from the player or the clock, not
        // from the stored index.
        timeIndex = getCurrentTimeIndex();
        playing = false;
        if (player != null) {
            try {
                if (player.isPlaying()) {
                    player.pause();
                }
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }
    }

    @Override
    public void setCurrentTimeIndex(int timeIndex) {
        this.timeIndex = timeIndex;
        // Restarts the clock from the new index, so a seek during playback does not count the time
        // before it.
        clockStart = SystemClock.uptimeMillis();
        if (player != null) {
            try {
                player.seekTo(timeIndex);
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }
    }

    @Override
    public int getCurrentTimeIndex() {
        if (!playing) {
            return timeIndex;
        }
        if (player != null) {
            try {
                if (player.isPlaying()) {
                    return player.getCurrentPosition();
                }
            } catch (IllegalStateException e) {
                AppLogger.logException(e);
            }
        }
        // Clock fallback scaled by speed: timeIndex 2000 with 500 ms elapsed at speed 2 gives
        // 3000. It also applies once the player has reached the end of the mix, so the position
        // keeps advancing.
        return timeIndex + (int) ((SystemClock.uptimeMillis() - clockStart) * playbackSpeed);
    }
}
