// Stand-in (stubs/): a small working replacement for the colour picker library, which is not served.
package com.chiralcode.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the colour picker library, which is not served here: an HSV picker. The wheel
 * picks hue (angle) and saturation (distance from the centre), the bar below it the brightness.
 */
public class ColorPicker extends View {

    private final float[] hsv = new float[] {0f, 0f, 1f};
    private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint();
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private float barTop;

    public ColorPicker(Context context) {
        super(context);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(3);
    }

    public void setColor(int color) {
        Color.colorToHSV(color, hsv);
        invalidate();
    }

    public int getColor() {
        return Color.HSVToColor(hsv);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), 600);
        setMeasuredDimension(size, (int) (size * 1.2f));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        radius = w * 0.5f - 8;
        barTop = w + 8;
        Shader hue = new SweepGradient(w * 0.5f, w * 0.5f,
                new int[] {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED}, null);
        Shader saturation = new RadialGradient(w * 0.5f, w * 0.5f, Math.max(radius, 1), Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
        wheelPaint.setShader(new ComposeShader(hue, saturation, PorterDuff.Mode.SRC_OVER));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float c = getWidth() * 0.5f;
        canvas.drawCircle(c, c, radius, wheelPaint);
        // Darken the wheel by the current brightness.
        barPaint.setShader(null);
        barPaint.setColor(Color.argb((int) ((1f - hsv[2]) * 255), 0, 0, 0));
        canvas.drawCircle(c, c, radius, barPaint);

        float[] full = {hsv[0], hsv[1], 1f};
        barPaint.setShader(new LinearGradient(0, 0, getWidth(), 0, Color.BLACK, Color.HSVToColor(full), Shader.TileMode.CLAMP));
        canvas.drawRect(0, barTop, getWidth(), getHeight(), barPaint);

        double a = Math.toRadians(-hsv[0]);
        markerPaint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(c + (float) Math.cos(a) * hsv[1] * radius, c - (float) Math.sin(a) * hsv[1] * radius, 10, markerPaint);
        canvas.drawRect(hsv[2] * getWidth() - 4, barTop, hsv[2] * getWidth() + 4, getHeight(), markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if (y >= barTop) {
            hsv[2] = Math.max(0f, Math.min(1f, x / getWidth()));
        } else {
            float dx = x - getWidth() * 0.5f;
            float dy = getWidth() * 0.5f - y;
            float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
            // The sweep gradient runs clockwise on screen, so the hue angle is measured that way.
            hsv[0] = (360f - hue) % 360f;
            hsv[1] = Math.min(1f, (float) Math.hypot(dx, dy) / radius);
        }
        invalidate();
        return true;
    }
}
