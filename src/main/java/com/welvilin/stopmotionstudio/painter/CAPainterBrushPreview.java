package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * CAPainterBrushPreview
 *
 * This class represents the painter brush preview.
 */
public class CAPainterBrushPreview extends View {

    // The brush
    private PaintBrush brush = new PaintBrush();

    // Paint
    private Paint paint = new Paint();

    /**
     * See super class for details.
     */
    public CAPainterBrushPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * See super class for details.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The radius is max 50.
        float radius = (float) (((float) (this.brush.size / 2.0) > 50 ? 50 : (float) (this.brush.size / 2.0)) * 0.9);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setAlpha(82);
        // The backdrop disc and brush dot use fixed coordinates around (50, 50), which assumes a
        // view about 100 px square.
        canvas.drawCircle(50, 50, 46, paint);

        if (this.brush.brushType == PaintBrush.BrushType.CABrushTypeEraser) {
            paint.setColor(Color.WHITE);
        } else {
            paint.setColor(this.brush.color);
        }
        // The opacity comes from the brush width, as in CAPainterBrushButton.
        paint.setAlpha((int) (this.brush.width * 255));
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        canvas.drawCircle(50, 50, radius, paint);
    }

    /**
     * Set the brush settings.
     *
     * @param newbrush The new brush settings.
     */
    public void setBrush(PaintBrush newbrush) {
        this.brush = newbrush;
        this.invalidate();

        // Make visible and fade out later.
        this.setAlpha(1.0f);
        // Alpha is reset to fully visible first, so every call shows the preview again and then
        // fades it out after 1 second.
        this.animate().setStartDelay(1000).alpha(0.0f).start();
    }
}
