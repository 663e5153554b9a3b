/*
 * Draws a timing curve into a new transparent bitmap. The curve is approximated with straight
 * segments through points sampled from Curve.interpolate.
 */
package app.painter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import app.media.Size2;

/**
 * Draws the graph of a timing curve: progress over time, time to the right and progress upwards.
 */
public class CurveFactory {

    /**
     * Number of segments, giving 51 sampled points from t = 0 to t = 1.
     */
    private static final int STEPS = 50;

    public Bitmap renderPreview(Curve.CurveType type, Size2 size) {
        // Sizes are truncated to whole pixels, for example 99.9 becomes 99. Bitmap.createBitmap
        // needs both to be at least 1.
        int width = (int) size.getWidth();
        int height = (int) size.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);

        // Keeps an 8-pixel border on each side so the 3-pixel stroke is not clipped at the edges.
        float margin = 8;
        float w = width - 2 * margin;
        float h = height - 2 * margin;
        Curve curve = new Curve();
        Path path = new Path();
        for (int i = 0; i <= STEPS; i++) {
            double t = (double) i / STEPS;
            float x = margin + (float) t * w;
            // Canvas y grows downward, so progress is subtracted from the bottom. At 100×60 with
            // EaseIn and t = 0.5, h = 44, progress is 0.25 and y = 8 + 44 − 11 = 41.
            float y = margin + h - (float) curve.interpolate(type, t) * h;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        canvas.drawPath(path, paint);
        return bitmap;
    }
}
