package app.painter;

/**
 * Timing curves: map linear progress t in 0..1 to eased progress in 0..1.
 */
public class Curve {

    /** Timing types. Saved by ordinal as "guide-timing", so the order is fixed. */
    public enum CurveType {
        Linear,
        EaseIn,
        EaseOut,
        EaseInAndOut,
        EaseOutAndIn
    }

    /**
     * Eased progress for t: EaseIn starts slow (t²), EaseOut ends slow, EaseInAndOut does both
     * and EaseOutAndIn is fast at both ends and slow in the middle.
     */
    public double interpolate(CurveType type, double t) {
        switch (type) {
            case EaseIn:
                return t * t;
            case EaseOut:
                return 1.0 - (1.0 - t) * (1.0 - t);
            case EaseInAndOut:
                return t < 0.5 ? 2.0 * t * t : 1.0 - 2.0 * (1.0 - t) * (1.0 - t);
            case EaseOutAndIn:
                return t < 0.5 ? 0.5 - 2.0 * (0.5 - t) * (0.5 - t) : 0.5 + 2.0 * (t - 0.5) * (t - 0.5);
            default:
                return t;
        }
    }
}
