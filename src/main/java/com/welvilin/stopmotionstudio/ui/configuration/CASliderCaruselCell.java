/*
 * Draws one cell of a ruler-like scale on top of its children. Each cell gets a quarter-height
 * tick at the left edge, a three-quarter-height tick in the middle, a quarter-height tick at the
 * right edge, and tenth-height minor ticks every tenth of the width. omitLeft and omitRight drop
 * the edge tick and the minor ticks on their side.
 */
package com.welvilin.stopmotionstudio.ui.configuration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CASliderCaruselCell extends View {

    /**
     * Both flags are read at every draw, so a change shows at the next redraw of the cell.
     */
    public boolean omitLeft = false;
    public boolean omitRight = false;

    public CASliderCaruselCell(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // A fresh white paint, 1 px wide, is built on every draw.
        Paint paint = new Paint();
        paint.setStrokeWidth(1.0f);
        paint.setColor(Color.WHITE);


        // Draw start tick
        if (omitLeft == false) {
            canvas.drawLine(0,
                    0,
                    0,
                    (float) canvas.getHeight() * 0.25f,
                    paint);
        }
        // Draw highlight tick
        canvas.drawLine((float) canvas.getWidth() * 0.5f,
                0,
                (float) canvas.getWidth() * 0.5f,
                (float) canvas.getHeight() * 0.75f,
                paint);

        //Drawl last tick
        if (omitRight == false) {
            canvas.drawLine((float) canvas.getWidth(),
                    0,
                    (float) canvas.getWidth(),
                    canvas.getHeight() * 0.25f,
                    paint);
        }
        // Draw small ticks
        float stepSize = (float)canvas.getWidth()/10.0f;
        // i runs from 1 to 10, so for width 100 the ticks fall at 10, 20 … 100. Tick 5 sits under
        // the highlight tick and tick 10 on the end tick. omitLeft skips ticks 1 to 4 and
        // omitRight skips ticks 6 to 10, so tick 5 stays in both cases.
        for (int i=1;i<11;i++) {
            // Prevent that to much ticks are drawn
            if (omitLeft && i < 5) {
                continue;
            }
            if (omitRight && i > 5) {
                continue;
            }
            float posx = stepSize * (float) i;
                canvas.drawLine(
                    posx,
                    0,
                    posx,
                    canvas.getHeight() * 0.1f,
                    paint);

        }
    }
}
