/*
 * A view that paints a filled orange disc centred in its bounds.
 */
package app.painter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * The round brush that travels along the motion path while it plays.
 */
public class PaintBrush extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PaintBrush(Context context) {
        super(context);
        // The colour is set once here; onDraw only uses it.
        paint.setColor(Color.parseColor("#e44913"));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The radius is half the shorter side, so the disc touches the nearer pair of edges and
        // fits in any aspect ratio.
        canvas.drawCircle(getWidth() * 0.5f, getHeight() * 0.5f, Math.min(getWidth(), getHeight()) * 0.5f, paint);
    }
}
