/*
 * View that draws a ring arc whose sweep follows a progress value held between 0 and 100.
 * setProgress and setColor store their value and invalidate, so onDraw repaints with the new
 * state.
 */
package com.welvilin.stopmotionstudio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring that fills clockwise from the top with the progress, 0 to 100.
 */
public class CircleProgressBar extends View {

    private float progress = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    public void setProgress(float progress) {
        // Clamps the input: 150 becomes 100 and -5 becomes 0, so the sweep never passes one full
        // turn.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the arc path, so insetting by half its width keeps the whole
        // ring inside the view's edges.
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // A start angle of -90 is twelve o'clock. Progress 25 gives 360 × 25 / 100 = 90 degrees,
        // ending at three o'clock.
        canvas.drawArc(bounds, -90, 360 * progress / 100f, false, paint);
    }
}
