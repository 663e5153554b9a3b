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

    public Bounds(FocusPoint origin, Size2 size) {
        this(origin.getX(), origin.getY(), size.getWidth(), size.getHeight());
    }

    public static Bounds empty() { return new Bounds(0, 0, 0, 0); }

    public double getX() { return origin.getX(); }
    public double getY() { return origin.getY(); }
    public double getWidth() { return size.getWidth(); }
    public double getHeight() { return size.getHeight(); }
    public double getMaxX() { return origin.getX() + size.getWidth(); }
    public double getMaxY() { return origin.getY() + size.getHeight(); }

    public RectF toRect() {
        return new RectF((float) getX(), (float) getY(), (float) getMaxX(), (float) getMaxY());
    }

    public boolean isEmpty() { return !size.isPositive(); }

    public boolean matches(Bounds o) {
        return o != null && origin.isEqualTo(o.origin) && size.isEqualTo(o.size);
    }

    public boolean contains(double x, double y) {
        return x >= getX() && x <= getMaxX() && y >= getY() && y <= getMaxY();
    }

    @Override
    public boolean equals(Object o) { return o instanceof Bounds && matches((Bounds) o); }

    @Override
    public int hashCode() { return origin.hashCode() * 31 + size.hashCode(); }

    @Override
    public String toString() { return "Bounds(" + origin + ", " + size + ")"; }
}
