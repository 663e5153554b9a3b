/*
 * Turns touches into a pan offset and a pinch scale and hands them to subclasses through
 * onTransformStart, onTransformChanged, onTransformEnd and onDoubleTap, which do nothing here. One
 * finger pans relative to the translation saved at the last release; two fingers scale by the
 * ratio of finger spans, clamped to minScale..maxScale. With animate set, each touch-down
 * registers an undo that restores the pre-gesture transform through animateTransform, which
 * registers the reverse in turn. restoreTransform and reset set the state directly without an undo
 * entry.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import app.media.AppLogger;
import app.media.UndoManager;

/** 
* Layout to add panning and zooming.
*/
public class ZoomableLayout extends RelativeLayout {
    
    private static int MODE_SINGLE = 1;
    private static int MODE_ZOOM = 2;
    
    protected float minScale = 0.1f;
    protected float maxScale = 5f;
    protected float defaultScale = 1f;
    protected float scale = 1f;
    /**
     * MODE_SINGLE after the first finger and MODE_ZOOM once a second finger appears; it stays ZOOM
     * until the next touch-down, so a leftover finger cannot pan.
     */
    private int mode;
    /**
     * Touch position minus saved translation at touch-down, so touch minus offset keeps the
     * content under the finger.
     */
    private float offsetX = 0;
    private float offsetY = 0;
    private float translateX = 0;
    private float translateY = 0;
    /**
     * Translation committed at the last pointer release; the base for the next pan.
     */
    private float savedX = 0;
    private float savedY = 0;
    /**
     * Finger distance from the previous two-finger move; 0 means there is no reference yet.
     */
    private double lastSpan;
    protected boolean animate = true;
    
    public ZoomableLayout(Context context) {
        super(context);
        setupTouchHandler(context);

    }
    
    private void setupTouchHandler(Context context) {
        
    }
    
    
    /**
     * Reset transformation.
     */
    protected void reset() {
        
        this.translateX = 0;
        this.translateY = 0;
        this.savedX = 0;
        this.savedY = 0;
        this.scale = defaultScale;
        this.onTransformChanged(0, 0, this.scale);
    }
    
    protected void animateTransform(float x,float y, float scale) {
        

        // Registers an undo back to the current transform, then jumps to the target and reports
        // both change and end.
        final float startX = this.translateX;
        final float startY = this.translateY;
        final float startScale = this.scale;
        
        UndoManager.getInstance().registerUndo(new Runnable() {
            public void run() {
                animateTransform(startX, startY, startScale);
            }
        });
        
        this.translateX = x;
        this.translateY = y;
        this.scale = scale;
        this.savedX = this.translateX;
        this.savedY = this.translateY;
        this.onTransformChanged(x, y, scale);
        this.onTransformEnd(x, y, scale);
    }
    
    public void restoreTransform(float x, float y, float scale,float maxScale) {
        
        this.savedX = x;
        this.savedY = y;
        this.translateX = x;
        this.translateY = y;
        // A scale of 0 keeps the current scale, while the translation is always taken.
        if(scale!=0) this.scale = scale;
        this.maxScale = maxScale;
        this.onTransformChanged(this.savedX, this.savedY, this.scale);
    }
    
    public ZoomableLayout(Context context, AttributeSet attrs){
        super(context,attrs);
        setupTouchHandler(context);
    }
    
    /**
     * Time of the last finger release, used to detect a double tap; set to 0 after one so a third
     * tap does not count again.
     */
    long lastTapTime = 0 ;
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        
        if(!this.isEnabled()) {
            return super.onTouchEvent(ev);
        }
        
        int action = ev.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        boolean changed = false;
        
        switch (actionCode) {
        case MotionEvent.ACTION_DOWN:
            mode = MODE_SINGLE;
            onTransformStart(translateX, translateY, scale);
            if(animate) {
                final float startX = translateX;
                final float startY = translateY;
                final float startScale = scale;
                UndoManager.getInstance().registerUndo(new Runnable() {
                    public void run() {
                        animateTransform(startX, startY, startScale);
                    }
                });
            }
            // Example: saved 50 and finger down at 100 give offset 50; moving to 130 then pans to
            // 80.
            offsetX = ev.getX() - savedX;
            offsetY = ev.getY() - savedY;
            lastSpan = 0;
            break;

        case MotionEvent.ACTION_POINTER_DOWN:
            mode = MODE_ZOOM;
            break;

        case MotionEvent.ACTION_POINTER_UP:
            // Lifting one of two fingers stores the translation as the base for later panning.
            savedX = translateX;
            savedY = translateY;
            break;

        case MotionEvent.ACTION_UP:
            // Release saves the translation as the new base and reports the end of the gesture.
            onTransformEnd(savedX = translateX,
                    savedY = translateY, 
                    scale);
            break;

        case MotionEvent.ACTION_MOVE:
            // two touch "pinch zoom"
            if (ev.getPointerCount() == 2) {

                mode = MODE_ZOOM;
                double span = Math.hypot(
                        ev.getX(0) - ev.getX(1),
                        ev.getY(0) - ev.getY(1));
                // The first two-finger move only records the span; later moves scale by new span
                // over old, e.g. 200 then 300 multiplies the scale by 1.5.
                if( lastSpan!= 0 ) {
                    scale *= span / lastSpan;
                }
                lastSpan = Math.hypot(
                        ev.getX(0) - ev.getX(1),
                        ev.getY(0) - ev.getY(1));
                scale = Math.max(minScale, Math.min(scale, maxScale));

            }
            else if (mode != MODE_ZOOM) {

                // one touch "panning"
                translateX = ev.getX() - offsetX;
                translateY = ev.getY() - offsetY;
                // This distance equals translate minus saved, so any movement sets changed.
                double distance = Math.sqrt(
                        Math.pow(ev.getX() - (offsetX + savedX), 2) + 
                        Math.pow(ev.getY() - (offsetY + savedY), 2));
                if (distance > 0) changed = true;

            }
            break;
        }
        
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            long thisTime = System.currentTimeMillis();
            // A second release within 300 ms counts as a double tap; it returns before
            // onTransformChanged, after onTransformEnd has already run.
            if (thisTime - lastTapTime < 300) {
                AppLogger.logError("onDoubleTap: "+ev.toString());
                this.onDoubleTap();
                lastTapTime=0;
                return true;
            } 
            lastTapTime = thisTime;
        }
        
        // In zoom mode every event reports the transform; in single mode only moves that changed
        // it do.
        if ((mode == MODE_SINGLE && changed) || mode == MODE_ZOOM) {
            onTransformChanged(
                    translateX, 
                    translateY,
                    scale);
        }

        return true;
    };

    protected void onDoubleTap() {
    }


    protected void onTransformStart(float transX, float transY, float scale) {
    }


    protected void onTransformChanged(float transX, float transY, float scale) {
    }


    protected void onTransformEnd(float transX, float transY, float scale) {
    }
    
}
