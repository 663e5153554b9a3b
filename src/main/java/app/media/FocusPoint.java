package app.media;

/** A point (x, y) in doubles: a focus point, a pixel position or an origin. */
public class FocusPoint {

    public final double x;
    public final double y;

    public FocusPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() { return x; }
    public double getY() { return y; }

    public boolean isEqualTo(FocusPoint o) {
        return o != null && MathUtils.nearlyEqual(x, o.x) && MathUtils.nearlyEqual(y, o.y);
    }

    @Override
    public String toString() { return "FocusPoint(" + x + ", " + y + ")"; }
}
