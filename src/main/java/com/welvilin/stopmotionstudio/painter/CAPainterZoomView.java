package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * CAPainterZoomView
 *
 * This class implements the zoom view
 */
public class CAPainterZoomView extends ZoomableLayout {

    // The content layer
    public FrameLayout contentLayout;

    // Brush preview
    public CAPainterBrushPreview brushPreview;

    /**
     * Main constructor
     *
     * @param context Android context.
     * @param attrs Android attribute set.
     */
    public CAPainterZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.animate = false;
    }

    /**
     * See superclass for details.
     */
    @Override
    protected void onTransformChanged(float translationX, float translationY, float scale) {

        // contentLayout and brushPreview must be assigned before the first transform arrives. The
        // brush preview is only scaled, not moved, so it stays in place while matching the zoom
        // level.
        this.contentLayout.setTranslationX(translationX);
        this.contentLayout.setTranslationY(translationY);
        this.contentLayout.setScaleX(scale);
        this.contentLayout.setScaleY(scale);
        this.brushPreview.setScaleX(scale);
        this.brushPreview.setScaleY(scale);
    }

    /**
     * Set the default scale factor.
     * @param s The scale factor.
     */
    public void setDefaultScaleFactor(float s) {
        // The current scale and the default scale both take the value, so the view starts at this
        // scale.
        this.scale = s;
        this.defaultScale = s;
    }

    /**
     * See superclass for details.
     */
    @Override
    protected void onDoubleTap() {
        // A double tap restores the untransformed view.
        this.reset();
    }
}
