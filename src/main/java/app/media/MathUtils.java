/*
 * Compares doubles with a fixed absolute tolerance rather than exact equality.
 */
package app.media;

/** Floating-point comparisons. */
public final class MathUtils {

    /**
     * The tolerance is absolute, not relative. 1.00005 equals 1.0, but 1.0002 does not.
     */
    public static final double EPSILON = 1e-4;

    private MathUtils() {
    }

    public static boolean nearlyEqual(double a, double b) {
        return nearlyEqualWithin(a, b, EPSILON);
    }

    public static boolean nearlyEqualWithin(double a, double b, double epsilon) {
        return Math.abs(a - b) <= epsilon;
    }
}
