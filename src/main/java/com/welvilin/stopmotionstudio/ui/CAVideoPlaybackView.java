package com.welvilin.stopmotionstudio.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

import app.media.AppLogger;

/**
 * Video view for short clips (welcome video, help videos, video guides). It starts on its own once
 * prepared unless autostart is off, and can loop and play muted.
 */
public class CAVideoPlaybackView extends VideoView {

    private boolean looping = false;
    private boolean muted = false;
    private boolean autostart = true;
    private int position = 0;
    private MediaPlayer player;

    public CAVideoPlaybackView(Context context) {
        super(context);
        initPlayerView();
    }

    public CAVideoPlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPlayerView();
    }

    /** A clip that can't be played leaves the view blank rather than raising the system dialog. */
    public void initPlayerView() {
        setOnPreparedListener(this::onPrepared);
        setOnErrorListener((mp, what, extra) -> {
            AppLogger.logErrorf("Cannot play the video (%d, %d).", what, extra);
            return true;
        });
    }

    private void onPrepared(MediaPlayer mp) {
        player = mp;
        mp.setLooping(looping);
        if (muted) {
            mp.setVolume(0f, 0f);
        }
        if (autostart) {
            start();
        } else {
            seekTo(position);
        }
    }

    public void loadResource(int rawResource) {
        setVideoURI(Uri.parse("android.resource://" + getContext().getPackageName() + "/" + rawResource));
    }

    public void loadVideo(String path) {
        setVideoPath(path);
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        if (player != null) {
            player.setLooping(looping);
        }
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        if (player != null) {
            player.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
        }
    }

    public void setAutostart(boolean autostart) {
        this.autostart = autostart;
    }

    /** Shows the picture at the given time in milliseconds. */
    public void seekToPosition(int milliseconds) {
        position = milliseconds;
        if (player != null) {
            seekTo(milliseconds);
        }
    }

    public void releasePlayer() {
        player = null;
        stopPlayback();
    }
}
