package com.welvilin.stopmotionstudio.frameeditor.audio.audioeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Class to behave as a marker.
 */
public class CAMarkerView extends AppCompatImageView {
    // Marker listener.
    protected MarkerListener markerListener;
    // X offset to touch a marker.
    float touchOffset;
    // Min and max X position.
    float minBound, maxBound;
    // Offset correction in X position.
    public int markerOffset = 0;

    /**
     * Create a new view
     * @param context context
     * @param attribute attributes
     */
    public CAMarkerView(Context context, AttributeSet attribute) {
        super(context, attribute);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled marker still consumes touches, so they do not pass to views beneath it.
        if (!isEnabled()) {
            return true;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The position is the view's X at touch down plus the finger's raw movement since
                // then.
                float deltax = event.getRawX() + touchOffset;

                // Clip positions.
                final float maxDeltax = ((RelativeLayout)getParent()).getWidth();
                if (deltax > maxDeltax) {
                    deltax = maxDeltax;
                }
                if (deltax < 0.0f) {
                    deltax = 0.0f;
                }

                // -1 marks an unset bound. Bounds are applied after the parent clamp, so they take
                // precedence.
                if (minBound != -1 && deltax < minBound) {
                    deltax = minBound;
                }
                if (maxBound != -1 && deltax > maxBound) {
                    deltax = maxBound;
                }

                // Move the marker; deltax is a view X here, so turn it into the dX that setdX expects.
                deltax = deltax + getWidth() / 2.0f - markerOffset;
                setdX(deltax);
                // Notify to listener.
                if (markerListener != null) {
                    markerListener.onMove(deltax);
                }

                break;
            case MotionEvent.ACTION_DOWN:
                // Marker is beeing touch so calculate an offset for the touch.
                touchOffset = getX() - event.getRawX();
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Set X position of the marker view.
     * @param deltax marker X position
     */
    public void setdX(float deltax) {
        // A zero-duration animation places the marker at once, with dX as its centre past
        // markerOffset. Offset 50, dX 200 and width 40 give a view X of 230.
        this.animate().x(markerOffset + deltax - getWidth() / 2.0f).setDuration(0).start();
    }

    /**
     * Get X position of the marker view.
     */
    public float getdX() {
        // This is the inverse of setdX.
        return getX() + getWidth() / 2.0f - markerOffset;
    }

    /**
     * Set a marker listener.
     * @param markerListener listener.
     */
    public void setMarkerListener(MarkerListener markerListener) {
        this.markerListener = markerListener;
    }

    /**
     * Set a maximum X bound
     * @param bound max X bound
     */
    public void setMax(float bound) {
        // The result depends on the current width and markerOffset, so call this after layout and
        // after markerOffset is set.
        maxBound = bound - getWidth() / 2.0f - markerOffset;
    }

    /**
     * Set a min X bound
     * @param bound min X bound
     */
    public void setMin(float bound) {
        // The result depends on the current width and markerOffset, like setMax.
        minBound = markerOffset + bound - getWidth() / 2.0f;
    }

    public interface MarkerListener {
        /**
         * On mover event.
         * @param deltax delta from zero position of the marker.
         */
        void onMove(float deltax);
    }


}
