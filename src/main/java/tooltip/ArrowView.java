/*
 * Draws a filled triangle that fills the view's bounds, with its tip set by the gravity. TOP puts
 * the base along the top edge and the tip at the bottom middle, BOTTOM puts the tip at the top
 * middle, LEFT puts the tip at the right middle and RIGHT puts it at the left middle. A gravity
 * with none of these bits set draws nothing.
 */
package tooltip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.View;

public class ArrowView extends View {

    /**
     * Read on every draw to pick the triangle's shape.
     */
    private int gravity;

    public ArrowView(Context context, int color, int gravity) {
        super(context);
        this.gravity = gravity;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);

    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Path path = new Path();

        // Vertical bits are tested before horizontal ones, so a gravity with both draws the
        // vertical arrow. The midpoints use integer division.
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
            path.moveTo(0, 0);
            path.lineTo(getWidth() / 2, getHeight());
            path.lineTo(getWidth(), 0);
            path.lineTo(0, 0);
        } else if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            path.moveTo(0, getHeight());
            path.lineTo(getWidth() / 2, 0);
            path.lineTo(getWidth(), getHeight());
            path.lineTo(0, getHeight());
        } else if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            path.moveTo(0, 0);
            path.lineTo(getWidth(), getHeight() / 2);
            path.lineTo(0, getHeight());
            path.lineTo(0, 0);
        } else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            path.moveTo(getWidth(), 0);
            path.lineTo(0, getHeight() / 2);
            path.lineTo(getWidth(), getHeight());
            path.lineTo(getWidth(), 0);
        }

        canvas.drawPath(path, paint);
    }

    private Paint paint;
}
