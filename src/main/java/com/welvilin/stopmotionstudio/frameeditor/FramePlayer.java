package com.welvilin.stopmotionstudio.frameeditor;

import android.content.Context;

import app.audio.AudioController;
import app.media.AppLogger;
import app.media.BroadcastHelper;

import stopmotion.project.Project;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import playback.AudioPlaybackPanel;

/**
 * Class to reproduce a project.
 */
public class FramePlayer {
    // The project.
    private Project mProject;
    // Context.
    private Context mContext;
    // The playback time line view
    private CATimelineView mTimeLineView;
    // Indicate is the player is playing.
    private volatile boolean mPlaying;
    // Date when the playback started.
    private Date mStartDate;
    // The time index where the playback starts.
    private int mTimeIndexStart;
    // The time index where the playback ends.
    private int mTimeIndexEnd;
    // Last time index playback.
    private int mLastTimeIndex;
    // Timer to check the playback position.
    private Timer mTimerPlay;
    // Loop playback
    boolean loop;
    boolean ready;
    // The audio palyer.
    private AudioPlaybackPanel mPlayer;

    /**
     * Attach the project to the player.
     *
     * @param p project to play.
     */
    public void setup(Project p, Context context, AudioController player, CATimelineView timeLineView) {
        mProject = p;
        mContext = context;
        mTimeLineView = timeLineView;
        mPlayer = player;
    }

    /**
     * Start playing the Project.
     *
     * @param indexStart sequence index of the start frame.
     * @param indexEnd sequence index of the end frame.
     */
    public void play(int indexStart, int indexEnd) {
        if (mPlaying) {
            return;
        }

        if (mProject == null) {
            throw new NullPointerException("mProject is null.");
        }

        if (mProject.getFrameList() == null) {
            throw new NullPointerException("getFrameList is null.");
        }

        // Get sequence.
        final List<?> mSequence = mProject.getFrameList().getSequence();

        // Get frame duration (in milliseconds)
        double mFrameDuration = 1.0 / mProject.getFps() * 1000;

        // Set the initial time of the frame when the playback will start.
        if (indexStart == -1) {
            mTimeIndexStart = 0;
        } else {
            Object idx = mProject.getFrameList().getFrameIdAt(indexStart);
            // The start time is the sequence position times the frame duration, rounded up. At 12
            // fps a frame lasts 83.33 ms, so position 5 starts at 417 ms.
            mTimeIndexStart = (int) Math.ceil(mSequence.indexOf(idx) * mFrameDuration);
        }

        // Find time to stop.
        if (indexEnd == -1) {
            //  Get count
            indexEnd = mSequence.size() - 1;

            // Calculate end time index
            mTimeIndexEnd =  (int)(mSequence.size() * mFrameDuration);
        } else {
            // Frame Id
            Object idx = mProject.getFrameList().getFrameIdAt(indexEnd + 1);

            // Calculate the last time index
            int pos = mSequence.indexOf(idx);
            // An id not found in the sequence, such as one past the last frame, ends playback at
            // the end of the whole sequence.
            if (pos == -1) {
                pos = mSequence.size();
            }
            // The end time is the start of the frame after indexEnd. At 12 fps, position 10 gives
            // 833 ms.
            mTimeIndexEnd = (int) ((float) pos * mFrameDuration);
        }

        // Start playback.
        int mStartIndex = mTimeIndexStart;
        // Without an explicit start, playback resumes from the current frame, but a loop still
        // restarts at mTimeIndexStart.
        if (indexStart == -1) {
            final Object idx = mProject.getFrameList().getCurrentFrameId();
            final int seqIdx = mSequence.indexOf(idx);
            mStartIndex = (int) Math.ceil(seqIdx * mFrameDuration);
        }

        // If the current frame is the end frame, playback falls back to the range start so the end
        // is not reached at once.
        if (mSequence.indexOf(mProject.getFrameList().getCurrentFrameId())  == indexEnd) {
            AppLogger.logError("Start time index and end are on the same frame!");
            mStartIndex = mTimeIndexStart;
        }

        // The timeline announces the start frame even where it already stands, so a fade-in starts black.
        mTimeLineView.currentIndex = -1;
        // Setup current playback timer.
        mPlayer.setCurrentTimeIndex(mStartIndex);
        // Start playback.
        mPlayer.play();
        // Update indicator.
        mStartDate = new Date();
        mLastTimeIndex = mStartIndex;
        mPlaying = true;
        // Timer to know when playback ends.
        mTimerPlay = new Timer();
        // This polls the audio position about 30 times a second. The timer thread both loops and
        // ends playback.
        mTimerPlay.schedule(new PlaybackTask(), 0, (long) 33);
        // Notify that playback started.
        BroadcastHelper.sendBroadcast(mContext, "NotificationDidStartPlaying");

    }

    /**
     * Stop playing a Project.
     */
    public void stop() {
        // Clearing the flag and cancelling the timer ends polling before any later play starts.
        mPlaying = false;
        if (mTimerPlay != null) {
            mTimerPlay.cancel();
        }
        mPlayer.stop();
        // Notify that playback stopped.
        BroadcastHelper.sendBroadcast(mContext, "NotificationDidStopPlaying");

    }

    /**
     * Get current time index.
     * @return time index (in milliseconds).
     */
    private int getCurrentTimeIndex() {
        int timeIndex = mPlayer.getCurrentTimeIndex();
        return timeIndex;
    }

    public void setPlayer(AudioPlaybackPanel panel) {
        mPlayer = panel;
    }

    private class PlaybackTask extends TimerTask {
        @Override
        public void run() {
            // A tick that sees mPlaying cleared cancels the timer as well.
            if (!mPlaying) {
                mTimerPlay.cancel();
                mTimerPlay.purge();
                return;
            }

            final int timeIndex = getCurrentTimeIndex();

            // At the end of the range, playback either restarts at the range start or stops. The
            // timeline is scrolled only while inside the range, on the UI thread.
            if (timeIndex >= mTimeIndexEnd) {
                if (loop) {
                    mPlayer.stop();
                    mPlayer.setCurrentTimeIndex(mTimeIndexStart);
                    mPlayer.play();
                    mStartDate = new Date();
                    mLastTimeIndex = mTimeIndexStart;
                } else {
                    stop();
                }
            } else {
                // A scroll still queued when playback stops is dropped, so the frame stays where it stopped.
                mTimeLineView.post(() -> {
                    if (mPlaying) {
                        mTimeLineView.scrollToOffset(timeIndex, true);
                    }
                });
            }
        }
    }
}
