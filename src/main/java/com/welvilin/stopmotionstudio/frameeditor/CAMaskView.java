/*
 * Darkens everything outside a centered rectangle of the project's mask aspect ratio, and is shown
 * only while that mask is on. setProject reads the initial setting and subscribes to
 * NotificationDidChangeMask. New values come from the broadcast payload or, without one, from the
 * project, and release unsubscribes.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.welvilin.remotecamera.R;

import stopmotion.project.Project;

import java.util.Hashtable;

import app.media.BroadcastHelper;

public class CAMaskView extends View {

    Project animation;
    private boolean maskEnabled;
    /**
     * Width divided by height of the clear area, such as 1.7778 for 16:9.
     */
    private double aspectRatio;
    private Paint maskPaint = new Paint();

    public CAMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Translucent black, painted over the bands around the clear area.
        maskPaint.setColor( Color.parseColor("#AA000000"));
    }

    private void updateMaskVisibility() {
        CAMaskView maskView = findViewById(R.id.capreviewview_mask_view);
        maskView.setVisibility(maskEnabled ? VISIBLE : GONE);
        this.invalidate();
    }

    public void setProject(Project animation)
    {
        this.animation = animation;

        // Register for additional notifications
        BroadcastHelper.registerObserver(this, getContext(), "NotificationDidChangeMask", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Hashtable<String, Object> userData = (Hashtable<String, Object>)intent.getSerializableExtra("USER_DATA");
                if (userData != null) {
                    // A payload must carry MASK as a Boolean and ASPECTRATIO as a Double, since
                    // the casts unbox them.
                    maskEnabled = (boolean)userData.get("MASK");
                    aspectRatio = (double)userData.get("ASPECTRATIO");
                }
                else {
                    maskEnabled = CAMaskView.this.animation.isAspectRatioMask();
                    aspectRatio = CAMaskView.this.animation.getAspectRatioMaskFormat();
                }

                updateMaskVisibility();
            }
        });

        maskEnabled = this.animation.isAspectRatioMask();
        aspectRatio = this.animation.getAspectRatioMaskFormat();
        updateMaskVisibility();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Calculate the different rects.
        Rect mask;

        // The clear area is the largest rectangle of the mask ratio that fits the view. A
        // 2000x1000 view with ratio 1.333 is wider than the ratio, so the area is 1333x1000 with
        // side bands of 333. A 1000x1000 view with ratio 1.7778 gives 1000x562, with top and
        // bottom bands of 219.
        if ((float)getWidth() / (float)getHeight() > (float)aspectRatio / 1.0f) {
            mask = new Rect(
                    0,
                    0,
                    (int)(getHeight() * ((float)aspectRatio / 1.0f)),
                    getHeight()
            );
        }
        else {
            mask = new Rect(
                    0,
                    0,
                    getWidth(),
                    (int)(getWidth() * (1.0f / (float)aspectRatio))
            );
        }

        // Update the mask...
        canvas.drawRect(
                new Rect(0, getHeight()-(getHeight()-mask.height()) / 2, getWidth(), getHeight()),
                maskPaint);
        canvas.drawRect(
                new Rect(0, 0, getWidth(), (getHeight()-mask.height()) / 2),
                maskPaint);
        canvas.drawRect(
                new Rect(0, 0, (getWidth()-mask.width()) / 2, getHeight()),
                maskPaint);
        canvas.drawRect(
                new Rect(getWidth() - (getWidth()-mask.width()) / 2, 0, getWidth(), getHeight()),
                maskPaint);
    }

    public void release() {
        BroadcastHelper.unregisterObserver(this, getContext());
    }
}
