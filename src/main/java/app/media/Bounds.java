/*
 * Pairs an origin and a size, with comparison and conversion to an Android RectF.
 */
package app.media;

import android.graphics.RectF;

/** A rectangle: an origin and a size. */
public class Bounds {

    public final FocusPoint origin;
    public final Size2 size;

    public Bounds(double x, double y, double width, double height) {
        this.origin = new FocusPoint(x, y);
        this.size = new Size2(width, height);
    }

    public static Bounds empty() { return new Bounds(0, 0, 0, 0); }

    /**
     * Empty whenever Size2.isPositive is false for the size, whatever the origin.
     */
    public boolean isEmpty() { return !size.isPositive(); }

    /**
     * Null never matches; both parts use near-equality, not ==.
     */
    public boolean matches(Bounds o) {
        return o != null && origin.isEqualTo(o.origin) && size.isEqualTo(o.size);
    }

    /**
     * Right and bottom are origin plus size: Bounds(10, 20, 30, 40) gives RectF(10, 20, 40, 60).
     */
    public RectF toRect() {
        return new RectF((float) origin.x, (float) origin.y,
                (float) (origin.x + size.getWidth()), (float) (origin.y + size.getHeight()));
    }

    @Override
    public String toString() { return "Bounds(" + origin + ", " + size + ")"; }
}
