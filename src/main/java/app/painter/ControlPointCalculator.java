/*
 * Computes the two inner control points of each cubic Bezier segment in a chain of knots, so that
 * the joined curve passes through every knot without a kink. computeBezierSegments fills
 * firstControls and secondControls with one entry per segment and then pairs them into
 * BezierSegment objects. The knots stay with the caller, who draws segment i from knot i to knot
 * i+1. Two knots give a straight line. More knots are solved as a tridiagonal linear system with
 * the Thomas algorithm.
 */
package app.painter;

import com.welvilin.stopmotionstudio.painter.NormalizedPoint;

import java.util.ArrayList;
import java.util.List;

public class ControlPointCalculator {

    /**
     * Holds only the two inner control points of one segment; the segment's end points are the
     * neighbouring knots in the caller's array.
     */
    class BezierSegment {
        NormalizedPoint control1;
        NormalizedPoint control2;
        public BezierSegment(NormalizedPoint control1, NormalizedPoint control2) {
            this.control1 = control1;
            this.control2 = control2;
        }

    }

    /**
     * Control points collect in these fields rather than in locals; PathAnimationLayout and
     * PathPreviewView each create a new calculator per path, so the lists start empty.
     */
    private List<NormalizedPoint> firstControls = new ArrayList<>();
    private List<NormalizedPoint> secondControls = new ArrayList<>();

    public List<BezierSegment> computeBezierSegments(NormalizedPoint[] points) {

        // n is the segment count, one fewer than the knots, so five knots give four segments.
        int n = points.length-1;

        if (n == 1) {
            // Special case: Bezier curve should be a straight line.
            // firstControl = (2 * knots[0] + knots[1]) / 3
            NormalizedPoint knot0 = points[0];
            NormalizedPoint knot1 = points[1];

            // firstControl is used to refer to the first control point of the Bezier curve.
            float controlX = (2f * knot0.x + knot1.x)/3f;
            float controlY = (2f * knot0.y + knot1.y)/3f;
            firstControls.add(new NormalizedPoint(controlX, controlY));

            // secondControl is the second control point of the Bezier curve.
            float secondControlX = 2f * controlX - knot0.x;
            float secondControlY = 2f * controlY - knot0.y;
            secondControls.add(new NormalizedPoint(secondControlX, secondControlY));
        } else {
            // Calculate first Bezier control points
            firstControls = new ArrayList<NormalizedPoint>();
            // Filled with nulls so the back substitution below can set entries by index, starting
            // from the last one.
            for (int i = 0; i < n; i++) {
                firstControls.add(null);
            }

            // Right hand side vector
            List<NormalizedPoint> rHS = new ArrayList<>();
            // a, b and c are the sub-, main and super-diagonals; the x and y right sides are
            // solved together in one pass.
            List<Double> a = new ArrayList<>();
            List<Double> b = new ArrayList<>();
            List<Double> c = new ArrayList<>();
            // Set right hand side values
            for (int i = 0; i < n; i++) {
                NormalizedPoint pt = points[i];
                NormalizedPoint pt1 = points[i+1];
                float rHSx;
                float rHSy;
                // The rows make consecutive segments share first and second derivatives at each
                // interior knot, with zero second derivative at both ends.
                if (i == 0) {
                    a.add(0.0); // a is unused in the first pass.
                    b.add(2.0);
                    c.add(1.0);
                    rHSx = pt.x + 2f * pt1.x;
                    rHSy = pt.y + 2f*pt1.y;
                } else if (i == n - 1) {
                    // First control point
                    a.add(2.0);
                    b.add(7.0);
                    c.add(0.0); // c is unused in the last pass.
                    // The last row reads 2*P[n-2] + 7*P[n-1] = 8*K[n-1] + K[n], which comes from
                    // the zero-curvature condition at the final knot.
                    rHSx = 8f * pt.x + pt1.x;
                    rHSy = 8f*pt.y+pt1.y;
                }
                else {
                    // First control point
                    a.add(1.0);
                    b.add(4.0);
                    c.add(1.0);
                    rHSx = 4f * pt.x + 2f * pt1.x;
                    rHSy = 4f*pt.y+2f*pt1.y;
                }
                rHS.add(new NormalizedPoint(rHSx,rHSy));
            }
            // Solve Ax=B. Use Tridiagonal matrix algorithm a.k.a Thomas Algorithm
            for (int i = 1; i < n; i++) {
                float rHSix = rHS.get(i).x;
                float rHSiy = rHS.get(i).y;
                float rHSPrevx = rHS.get(i - 1).x;
                float rHSPrevy = rHS.get(i - 1).y;
                // Forward sweep: each row subtracts m times the previous reduced row, which clears
                // a[i] and leaves only b, c and rHS to use.
                double m = a.get(i) / b.get(i - 1);
                double b1 = b.get(i) - m * c.get(i - 1);
                b.set(i, b1);
                rHS.set(i, new NormalizedPoint((float) (rHSix - rHSPrevx * m), (float) (rHSiy - m * rHSPrevy)));
            }

            // Back substitution starts at the last row, which now has one unknown. With knots x =
            // 0, 3, 6 the rows give b = [2, 7] and rHS = [6, 30]. The sweep makes b[1] = 6 and
            // rHS[1] = 24, so P[1] = 4 and P[0] = (6 - 4)/2 = 1.
            double lastControlx = rHS.get(n - 1).x / b.get(n - 1);
            double lastControly = rHS.get(n - 1).y / b.get(n - 1);
            firstControls.set(n-1, new NormalizedPoint((float) lastControlx, (float) lastControly));

            for (int i = n - 2; i >= 0; --i) {
                NormalizedPoint knot = firstControls.get(i + 1);
                double controlx = (rHS.get(i).x - c.get(i) * knot.x) / b.get(i);
                double controly = (rHS.get(i).y - c.get(i) * knot.y) / b.get(i);
                firstControls.set(i, new NormalizedPoint((float) controlx, (float) controly));
            }
            // Calculate second Bezier control points
            for (int i = 0; i<n; i++) {
                // The last segment's second control is the midpoint of its end knot and its own
                // first control. The others mirror the next segment's first control through the
                // shared knot, so the tangents line up. In the example this gives 2*3 - 4 = 2 and
                // (6 + 4)/2 = 5.
                if (i == n - 1) {
                    NormalizedPoint knot = points[i + 1];
                    NormalizedPoint firstControl = firstControls.get(i);
                    if (firstControl == null) { continue; }
                    double controlx = .5f * (knot.x + firstControl.x);
                    double controly = .5f * (knot.y + firstControl.y);
                    secondControls.add(new NormalizedPoint((float) controlx, (float) controly));
                } else {
                    NormalizedPoint knot = points[i + 1];
                    NormalizedPoint firstControl = firstControls.get(i + 1);
                    if (firstControl == null) { continue; }
                    double controlx = 2f * knot.x - firstControl.x;
                    double controly = 2f * knot.y - firstControl.y;
                    secondControls.add(new NormalizedPoint((float) controlx, (float) controly));
                }
            }
        }

        List<BezierSegment> segments = new ArrayList<>();
        // Segment i gets entry i of both lists; in the example the segments are (1, 2) and (4, 5),
        // evenly spaced on the straight line.
        for (int i= 0; i<n;i++) {
            NormalizedPoint control1 = firstControls.get(i);
            NormalizedPoint control2 = secondControls.get(i);
            BezierSegment segment = new BezierSegment(control1,control2);
            segments.add(segment);
        }
        return segments;
    }
}
