package com.welvilin.stopmotionstudio.frameeditor.audio.audioeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Class to behave as a marker center.
 */
public class CAMarkerMiddleView extends RelativeLayout {
    // Marker listener.
    protected MarkerListener markerListener;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Down and move both report the touch X inside this view, so a tap jumps the playhead.
        // Consuming ACTION_DOWN is what lets the following move events arrive; other actions are
        // returned unhandled.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_DOWN:
                final float deltaX = event.getX();

                // Notify to listener.
                if (markerListener != null) {
                    markerListener.onMove(deltaX);
                }
                break;
            default:
                return false;
        }
        return true;
    }

    public CAMarkerMiddleView(Context context, AttributeSet attribute) {
        super(context, attribute);
    }

    /**
     * Set a marker listener.
     * @param markerListener listener.
     */
    public void setMarkerListener(MarkerListener markerListener) {
        this.markerListener = markerListener;
    }

    public interface MarkerListener {
        /**
         * On mover event.
         * @param deltax delta from zero position of the marker.
         */
        void onMove(float deltax);
    }
}
