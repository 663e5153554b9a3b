package app.media;

/** A point (x, y) in doubles: a focus point, a pixel position or an origin. */
public class FocusPoint {

    public double x;
    public double y;

    public FocusPoint() {
        this(0.0, 0.0);
    }

    public FocusPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public void setX(double x) { this.x = x; }
    public void setY(double y) { this.y = y; }

    public boolean isEqualTo(FocusPoint o) {
        return o != null && MathUtils.nearlyEqual(x, o.x) && MathUtils.nearlyEqual(y, o.y);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FocusPoint && isEqualTo((FocusPoint) o);
    }

    @Override
    public int hashCode() { return Long.hashCode(Math.round(x * 1000)) * 31 + Long.hashCode(Math.round(y * 1000)); }

    @Override
    public String toString() { return "FocusPoint(" + x + ", " + y + ")"; }
}
