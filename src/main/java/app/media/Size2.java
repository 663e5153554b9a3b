/*
 * Immutable width and height in doubles. Equality allows the MathUtils tolerance, so tiny float
 * drift does not make two sizes differ.
 */
package app.media;

/** A width and height in pixels (doubles). */
public class Size2 {

    private final double width;
    private final double height;

    public Size2(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public double getWidth() { return width; }
    public double getHeight() { return height; }

    public boolean isPositive() { return width > 0.0 && height > 0.0; }

    public boolean isEqualTo(Size2 other) {
        return other != null && MathUtils.nearlyEqual(width, other.width) && MathUtils.nearlyEqual(height, other.height);
    }

    /**
     * Same as isEqualTo.
     */
    public boolean sameSizeAs(Size2 other) { return isEqualTo(other); }

    @Override
    public boolean equals(Object o) {
        return o instanceof Size2 && isEqualTo((Size2) o);
    }

    @Override
    public int hashCode() {
        // Hashes the sizes rounded to whole pixels. For example, 640.00003 × 480 and 640.0 × 480
        // both hash as 640 and 480, matching the tolerant equals.
        return Long.hashCode(Math.round(width)) * 31 + Long.hashCode(Math.round(height));
    }

    @Override
    public String toString() { return "Size2(" + width + " x " + height + ")"; }
}
