/*
 * Draws a fixed-size marker centred in the view: a white disc of radius 15 with an accent disc of
 * radius 10 drawn over it, which leaves a white ring. The paints are built once in the
 * constructor, so drawing allocates nothing.
 */
package app.painter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class DotView extends View {
    Paint accentPaint;
    Paint whitePaint;

    private void initPaints() {
        this.accentPaint = new Paint();
        this.accentPaint.setColor(Color.parseColor("#007AFF"));
        this.whitePaint = new Paint();
        this.whitePaint.setColor(Color.WHITE);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        canvas.drawCircle(((float) getWidth()) * 0.5f, ((float) getHeight()) * 0.5f, 15.0f, this.whitePaint);
        canvas.drawCircle(((float) getWidth()) * 0.5f, ((float) getHeight()) * 0.5f, 10.0f, this.accentPaint);
    }

    public DotView(Context context) {
        super(context);
        initPaints();
    }
}
