package app.media;

/** A width and height in pixels (doubles). */
public class Size2 {

    private double width;
    private double height;

    public Size2() {
        this(0.0, 0.0);
    }

    public Size2(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public Size2(Size2 other) {
        this(other.width, other.height);
    }

    public double getWidth() { return width; }
    public double getHeight() { return height; }
    public void setWidth(double width) { this.width = width; }
    public void setHeight(double height) { this.height = height; }

    public int getIntWidth() { return (int) Math.round(width); }
    public int getIntHeight() { return (int) Math.round(height); }

    /** Width over height; 0 when the height is 0. */
    public double aspectRatio() { return height == 0.0 ? 0.0 : width / height; }

    public boolean isPositive() { return width > 0.0 && height > 0.0; }
    public boolean isEmpty() { return !isPositive(); }

    public boolean isEqualTo(Size2 other) {
        return other != null && MathUtils.nearlyEqual(width, other.width) && MathUtils.nearlyEqual(height, other.height);
    }

    public boolean sameSizeAs(Size2 other) { return isEqualTo(other); }

    @Override
    public boolean equals(Object o) {
        return o instanceof Size2 && isEqualTo((Size2) o);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(Math.round(width)) * 31 + Long.hashCode(Math.round(height));
    }

    @Override
    public String toString() { return "Size2(" + width + " x " + height + ")"; }
}
