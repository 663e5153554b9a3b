package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * CAPainterBrushButton
 *
 * This class represents the painter brush button.
 */
public class CAPainterBrushButton extends View {

    // The brush
    private PaintBrush brush = new PaintBrush();

    // Paint
    private Paint paint = new Paint();

    /**
     * See super class for details.
     */
    public CAPainterBrushButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * See super class for details.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setAntiAlias(true);
        paint.setDither(true);

        // The circle is centred, and the radius is taken from the shorter side. For example, a
        // 100 px square view gives cx 50 and radius 25.
        float cx = (float) (getWidth() / 2.0);
        float cy = (float) (getHeight() / 2.0);
        float radius;
        if (cx > cy) {
            radius = (float) ((getHeight() / 2.0) * 0.5);
        } else {
            radius = (float) ((getWidth() / 2.0) * 0.5);
        }
        // The eraser has no paint color of its own, so it is shown as white.
        if (this.brush.brushType == PaintBrush.BrushType.CABrushTypeEraser) {
            paint.setColor(Color.WHITE);
        } else {
            paint.setColor(this.brush.color);
        }
        // The brush width is used as opacity here, scaled from 0..1 to 0..255. For example, 0.5
        // gives 127.
        paint.setAlpha((int) (this.brush.width * 255));
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);

        // the circle
        canvas.drawCircle(
                cx,
                cy,
                radius,
                paint);

        // The border around the circle
        paint.setStyle(Paint.Style.STROKE);
        // The faint white outline keeps the circle visible when its fill is nearly transparent or
        // dark.
        paint.setColor(Color.argb(100, 0xff, 0xff, 0xff));
        paint.setStrokeWidth(1);
        canvas.drawCircle(cx, cy, radius, paint);
    }

    /**
     * Set the brush settings.
     *
     * @param newbrush The new brush settings.
     */
    public void setBrush(PaintBrush newbrush) {
        this.brush = newbrush;
        this.invalidate();
        this.invalidate();
    }
}
