/*
 * Shows or hides the project's foreground image layer over the preview. setProject stores the
 * project, subscribes to the foreground-change broadcast and draws once, and each broadcast runs
 * updateVisibility again. release unsubscribes, so setProject must come first and release after
 * it.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.welvilin.remotecamera.R;

import stopmotion.project.Project;

import app.media.BroadcastHelper;

public class CAPreviewForegroundView extends AppCompatImageView {

    Project project;

    /**
     * Any non-zero getForeground value loads foreground.png from the project into this view and
     * shows the view found by the foreground id. Zero only hides that view and leaves the last
     * bitmap set. It needs project to be set, so it is only reached through setProject.
     */
    private void updateVisibility() {
        final ImageView imageView = findViewById(R.id.capreviewview_foregroundview);
        if (project.getForeground() != 0) {
            Bitmap frameForeground = project.loadBitmap("foreground.png");
            setImageBitmap(frameForeground);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Registers for foreground-change notifications, then updates once for the current state.
     * release must be called to drop this receiver.
     */
    public void setProject(Project project) {
        this.project = project;

        BroadcastHelper.registerObserver(this, getContext(), "NotificationDidChangeForeground", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateVisibility();
            }
        });

        updateVisibility();
    }



    public CAPreviewForegroundView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }


    public void release() {
        BroadcastHelper.unregisterObserver(this,getContext());
    }
}
