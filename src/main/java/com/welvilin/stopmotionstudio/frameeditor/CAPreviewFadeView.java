package com.welvilin.stopmotionstudio.frameeditor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import stopmotion.project.Frame;
import stopmotion.project.Project;

import java.util.Hashtable;

import app.media.BroadcastHelper;
import app.media.PreferenceStore;

public class CAPreviewFadeView extends View {

    Project animation;
    FrameImageProducer fadeCalculator;
    Frame blackFrame;

    /**
     * Registers two observers, and release removes both. Each call also creates a new fade
     * calculator.
     */
    public void setProject(Project animation) {
        this.animation = animation;

        this.fadeCalculator = new FrameImageProducer(animation);

        BroadcastHelper.registerObserver(this, getContext(), "NotificationDidMovePlayhead", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Hashtable<String,Object> ht = (Hashtable<String,Object>)intent.getSerializableExtra("USER_DATA");
                // Only updates that carry an expanded index change the fade. Updates with just a
                // FRAME, like those from the frame carousel, hide the view once it leaves the frame
                // where playback went to black.
                if (ht.containsKey("EXPANDED_INDEX")) {
                    int expandedIndex = (int) ht.get("EXPANDED_INDEX");
                    int expandedTotalFrames = (int) ht.get("EXPANDED_TOTAL_FRAMES");
                    float fade = fadeCalculator.computeFade(expandedIndex, expandedTotalFrames);
                    setAlpha(fade);
                }
                else if (ht.get("FRAME") != blackFrame) {
                    setAlpha(0);
                }
            }
        });

        BroadcastHelper.registerObserver(this, getContext(), "NotificationDidStopPlaying", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Where playback stops, the fade view is hidden, or black with "play to black".
                boolean toBlack = PreferenceStore.getInstance().readBooleanOr("META_PLAY_TO_BLACK", false);
                blackFrame = toBlack ? animation.getFrameList().getPlayhead() : null;
                setAlpha(toBlack ? 1 : 0);
            }
        });
    }

    public CAPreviewFadeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void release() {
        BroadcastHelper.unregisterObserver(this,getContext());
    }
}
