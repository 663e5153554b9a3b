/*
 * Draws the smooth curve through points and marks dotCount positions along it with short cross
 * bars. The owning layout assigns points directly and invalidates. Each onDraw rebuilds curvePath
 * from ControlPointCalculator segments, strokes it, then walks it with PathMeasure, spacing the
 * marks by the timing curve. The setters only store a value and invalidate, so each change appears
 * on the next draw.
 */
package app.painter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.view.View;

import com.welvilin.stopmotionstudio.painter.NormalizedPoint;

import java.util.ArrayList;
import java.util.List;

class PathPreviewView extends View {

    List<NormalizedPoint> points = new ArrayList<>();
    private String colorHex = "#3498db";
    /**
     * The raw mark positions are the fractions i/(dotCount-1), so 5 gives 0, 0.25, 0.5, 0.75 and 1
     * before the timing curve is applied.
     */
    private int dotCount = 5;
    private int pointRadius = 5;
    private Curve.CurveType timing = Curve.CurveType.Linear;

    private Paint linePaint;
    private Path curvePath;

    public PathPreviewView(Context context) {
        super(context);
        this.linePaint = new Paint();
        this.linePaint.setStyle(Paint.Style.STROKE);
        this.curvePath = new Path();
    }

    public void setIncrements(int increments) {
        this.dotCount = increments;
        this.invalidate();
    }
    public void setLineColor(String lineColor) {
        this.colorHex = lineColor;
        this.invalidate();
    }
    public void setTiming(Curve.CurveType timing) {
        this.timing = timing;
        this.invalidate();
    }

    public Curve.CurveType getTiming() { return this.timing; }

    // Draw a short bar across the line through p1, perpendicular to the direction towards p2
    private void drawArrowHead(NormalizedPoint p1, NormalizedPoint p2, Canvas canvas) {
        // p3 is scaled to length 20 and turned 90 degrees each way, so the bar is 40 long and
        // centred on p1. For example, direction (1,0) gives ends p1 + (0,20) and p1 + (0,-20). The
        // first line drawn, from p1 to p4, lies on that bar.
        NormalizedPoint p3 = new NormalizedPoint(p2.x - p1.x, p2.y - p1.y);

        // Normalized
        float l = (float) Math.sqrt(p3.x * p3.x + p3.y * p3.y);
        float sl = 20f / l;
        p3 = new NormalizedPoint(p3.x * sl, p3.y * sl);

        double angle = Math.PI / 2;
        NormalizedPoint p4 = rotate(p3, (float) angle);
        p4 = new NormalizedPoint(p4.x + p1.x, p4.y + p1.y);
        canvas.drawLine(p1.x, p1.y, p4.x, p4.y, linePaint);

        NormalizedPoint p5 = rotate(p3, (float) -angle);
        p5 = new NormalizedPoint(p5.x + p1.x, p5.y + p1.y);
        canvas.drawLine(p4.x, p4.y, p5.x, p5.y, linePaint);
    }

    // Rotate a 2d point (Actually, it's around the origin)
    private NormalizedPoint rotate(NormalizedPoint p, float angle) {
        // Standard rotation matrix; in screen coordinates, where y grows downward, a positive
        // angle turns clockwise.
        double s = Math.sin(angle);
        double c = Math.cos(angle);

        // Rotate point
        float xnew = (float) (p.x * c - p.y * s);
        float ynew = (float) (p.x * s + p.y * c);

        return new NormalizedPoint(xnew, ynew);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        NormalizedPoint[] arPoints = this.points.toArray(new NormalizedPoint[0]);

        // Bezier
        ControlPointCalculator cpc = new ControlPointCalculator();
        // Segments are recomputed on every draw, so the curve always matches the current points.
        List<ControlPointCalculator.BezierSegment> segments = cpc.computeBezierSegments(arPoints);

        this.curvePath.reset();
        for (int i= 0; i < arPoints.length; i++) {
            NormalizedPoint pt = arPoints[i];
            if (i==0) {
                this.curvePath.moveTo(pt.x,pt.y);
            } else {
                ControlPointCalculator.BezierSegment segment = segments.get(i-1);
                NormalizedPoint cp1 = segment.control1;
                NormalizedPoint cp2 = segment.control2;
                this.curvePath.cubicTo(cp1.x, cp1.y, cp2.x, cp2.y, pt.x, pt.y);
            }
        }
        // Color.parseColor throws IllegalArgumentException for strings it cannot parse, so
        // setLineColor needs a form such as "#RRGGBB".
        this.linePaint.setColor(Color.parseColor(this.colorHex));
        this.linePaint.setStrokeWidth(5);
        canvas.drawPath(this.curvePath, this.linePaint);

        // Just a bunch of grouped points along the line
        PathMeasure pathMeasure = new PathMeasure(this.curvePath, false);

        Curve curve = new Curve();
        double step = 1.0 / (this.dotCount - 1);
        for (int i = 0; i < this.dotCount; ++i) {
            double value = step * i;
            value = curve.interpolate(this.timing, value);
            float[] pathCoord = {0.0f, 0.0f};
            float[] pathTan = {0.0f, 0.0f};
            // Positions are distances along the whole path, so the marks follow the curve's arc
            // length rather than the knots.
            pathMeasure.getPosTan((float) (pathMeasure.getLength() * value), pathCoord, pathTan);
            NormalizedPoint pt = new NormalizedPoint(pathCoord[0], pathCoord[1]);
            // The path tangent at this dot gives the direction; getPosTan clamps
            // distances beyond the path length to its end.
            NormalizedPoint pt2 = new NormalizedPoint(pt.x + pathTan[0], pt.y + pathTan[1]);
            drawArrowHead(pt, pt2, canvas);
        }
    }
}
