/*
 * Lets the user drag five dot handles to shape a path, shows the smooth curve through their
 * centres underneath, and can run a brush view along that curve. A full-size PathPreviewView is
 * added first, then the dots, and last the hidden brush. Every accepted drag recomputes the handle
 * centres into pathPoints, which the preview reads directly and redraws. animateAlongPath rebuilds
 * the same Bezier path from pathPoints and moves the brush with a ValueAnimator, hiding the dots
 * while it runs. setPathPoints and getPathPoints convert between handle centres and dot positions.
 */
package app.painter;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.welvilin.stopmotionstudio.painter.NormalizedPoint;

import java.util.ArrayList;
import java.util.List;

public class PathAnimationLayout extends RelativeLayout {

    private PathPreviewView drawingView;
    private PaintBrush movingView;

    /**
     * Offset from the touch point to the dragged dot's top-left corner. It is stored on
     * ACTION_DOWN so the dot keeps its grip point instead of jumping under the finger.
     */
    float touchOffsetY;
    float touchOffsetX;
    /**
     * After updatePoints, the preview's points field refers to this same list, so clearing and
     * refilling it changes what the preview draws.
     */
    private List<NormalizedPoint> pathPoints = new ArrayList<>();
    private List<View> pointViews = new ArrayList<View>();
    View draggedView;

    public PathAnimationLayout(Context context) {
        super(context);
        init();
    }

    private View findViewAt(int x, int y) {
        // The touch area is a 40 by 40 square around the finger, so a dot is grabbed when the
        // touch lands up to 20 pixels outside its bounds. When dots overlap, the earliest one in
        // pointViews wins.
        Rect source = new Rect(x - 20, y - 20, x+20, y+20);
        for (View view: pointViews) {
            // Hidden dots (layout disabled or brush running) cannot be grabbed.
            if (view.getVisibility() != VISIBLE) {
                continue;
            }
            Rect target = new Rect((int) view.getX(),(int) view.getY(),(int) (view.getX() + view.getLayoutParams().width),(int) (view.getY() + view.getLayoutParams().height));
            // intersect alters source only when it returns true, and the method returns at that
            // point, so every later dot is tested against the unchanged square.
            if (source.intersect(target)) {
                return view;
            }
        }
        return null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (View view: pointViews) {
            // findViewAt skips hidden dots, so disabling the layout also stops dragging.
            view.setVisibility(enabled?VISIBLE:INVISIBLE);
        }
    }

    /**
     * Only the curve takes this alpha; the dots and the brush keep their own.
     */
    public void setAlpha(float alpha) {
        drawingView.setAlpha(alpha);
    }

    public void setLineColor(String lineColor) {
        this.drawingView.setLineColor(lineColor);
    }

    public void setIncrements(int increments) {
        this.drawingView.setIncrements(increments);
    }

    public void setTiming(Curve.CurveType timing) {
        this.drawingView.setTiming(timing);
    }

    private void init() {
        // Setup Drawing view over the entire layout
        drawingView = new PathPreviewView(getContext());
        drawingView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(drawingView);

        // Setup default points
        for (int i= 0; i < 5; i++ ) {
            // Add a new point
            View pointView = new DotView(getContext());
            pointView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            pointView.getLayoutParams().width = 50;
            pointView.getLayoutParams().height = 50;
            // Before layout, getX equals the translation, so the default dot centres are (25,125),
            // (125,125) and so on up to (425,125).
            pointView.setTranslationX(i*100);
            pointView.setTranslationY(100);
            // The raised Z draws the dots above both the preview and the brush.
            pointView.setTranslationZ(25);
            addView(pointView);
            pointViews.add(pointView);
        }

        // Setup moving view
        this.movingView = new PaintBrush(getContext());
        this.movingView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        this.movingView.getLayoutParams().width = 100;
        this.movingView.getLayoutParams().height = 100;
        this.movingView.setAlpha(0.8f);
        addView(this.movingView);
        this.movingView.setVisibility(INVISIBLE);

        // Update drawing view with points
        updatePoints();
    }

    public void setPathPoints(List<NormalizedPoint> pathPoints) {
        // Center the point views on the given points
        for (int i= 0; i < this.pointViews.size(); i++ ) {
            View pointView = this.pointViews.get(i);
            // Needs at least as many points as there are dots; any extra points are ignored.
            NormalizedPoint pt = pathPoints.get(i);
            // Subtracting half the size puts the dot's centre, not its corner, on the point: point
            // (200,300) gives translation (175,275).
            pointView.setTranslationX(pt.x-0.5f*pointView.getLayoutParams().width);
            pointView.setTranslationY(pt.y-0.5f*pointView.getLayoutParams().height);
        }
        updatePoints();
    }

    private void updatePoints() {
        // Recompute Path points
        pathPoints.clear();
        for (View view: pointViews) {
            // Each path point is a dot's centre, found from its x/y position plus half its
            // layout-param size.
            NormalizedPoint pt = new NormalizedPoint(
                    view.getX() + 0.5f*view.getLayoutParams().width,
                    view.getY() + 0.5f*view.getLayoutParams().height
            );
            pathPoints.add(pt);
        }

        // Update Points
        drawingView.points = (pathPoints);
        drawingView.invalidate();
    }
    public void refreshPath() {
        updatePoints();
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Returning false when no dot is hit declines the gesture, so the layout receives
                // no further events for it.
                draggedView = findViewAt((int) event.getX(), (int) event.getY());
                if (draggedView == null) { return false; }
                touchOffsetX = draggedView.getX() - event.getX();
                touchOffsetY = draggedView.getY() - event.getY();
                onDragStart();
                break;
            case MotionEvent.ACTION_MOVE:
                if (draggedView == null) { return false; }

                float newX = event.getX()+touchOffsetX;
                float newY = event.getY()+touchOffsetY;
                // These are the dot's would-be bounds. The move is applied only if they lie fully
                // inside the layout; otherwise the dot stays at its last accepted spot.
                Rect sourceRect = new Rect((int) newX,(int) newY,(int) (newX+draggedView.getLayoutParams().width),(int) (newY+draggedView.getLayoutParams().height));
                Rect targetRect = new Rect(0, 0, getWidth(), getHeight());
                if (targetRect.contains(sourceRect)) {
                    draggedView.animate().x(newX).y(newY).setDuration(0).start();
                    refreshPath();
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Hook called after a dot is grabbed and its offset stored; it does nothing here.
     */
    public void onDragStart() {

    }

    public List<NormalizedPoint> getPathPoints() {
        // Builds a new list from the dots' current positions, so the result shares no storage with
        // pathPoints.
        List<NormalizedPoint> pathPoints = new ArrayList<>();
        for (int i = 0; i < this.pointViews.size(); i++) {
            View view = this.pointViews.get(i);
            NormalizedPoint pt = new NormalizedPoint(
                view.getX()+0.5f*view.getLayoutParams().width,
                view.getY()+0.5f*view.getLayoutParams().height
            );
            pathPoints.add(pt);
        }
        return pathPoints;
    }

    public Bitmap getPreviewImage() {
        // A view without size has not been laid out yet, and Bitmap.createBitmap rejects a zero
        // width or height.
        if (drawingView.getWidth() <= 0 || drawingView.getHeight()<= 0) { return null; }
        Bitmap returnedBitmap = Bitmap.createBitmap(drawingView.getWidth(), drawingView.getHeight(), Bitmap.Config.ARGB_8888);
        // Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        // draw the view on the canvas
        drawingView.layout(drawingView.getLeft(), drawingView.getTop(), drawingView.getRight(), drawingView.getBottom());
        drawingView.draw(canvas);
        // return the bitmap
        return returnedBitmap;
    }

    // Animate moving object
    public void animateAlongPath() {
        // Bezier curve
        NormalizedPoint[] points = pathPoints.toArray(new NormalizedPoint[0]);
        // Uses the centres last stored by updatePoints, which are the same ones the preview drew.
        ControlPointCalculator cpc = new ControlPointCalculator();
        List<ControlPointCalculator.BezierSegment> segments = cpc.computeBezierSegments(points);

        Path path = new Path();
        // The path is built exactly as in the preview, so the brush follows the drawn curve. Knot
        // 0 starts the path, and each later knot ends the cubic from segment i-1.
        for (int i = 0; i < points.length; i++) {
            NormalizedPoint point = points[i];
            if (i==0) {
                path.moveTo(point.x, point.y);
            } else {
                ControlPointCalculator.BezierSegment segment= segments.get(i-1);
                NormalizedPoint cp1 = segment.control1;
                NormalizedPoint cp2 = segment.control2;
                path.cubicTo(cp1.x, cp1.y, cp2.x, cp2.y, point.x, point.y);
            }
        }
        // Used for moving a view along the bezier curve
        PathMeasure pathMeasure = new PathMeasure(path, false);

        // Curve creator
        final Curve curve = new Curve();
        final Curve.CurveType curveType = drawingView.getTiming();
        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // The preview's timing curve reshapes the fraction before it becomes a distance;
                // if interpolate returns 0.5, the brush sits at half the path length.
                value = (float) curve.interpolate(curveType, value);
                float[] pathCoord = {0.0f, 0.0f};
                pathMeasure.getPosTan(pathMeasure.getLength() * value, pathCoord, null);
                NormalizedPoint pt = new NormalizedPoint(pathCoord[0], pathCoord[1]);
                // Half the brush size is subtracted to centre it on the curve: with a width and
                // height of 100, point (300,200) gives translation (250,150).
                NormalizedPoint dtp = new NormalizedPoint(pt.x - movingView.getWidth() * 0.5f, pt.y - movingView.getHeight() * 0.5f);
                movingView.setTranslationX(dtp.x);
                movingView.setTranslationY(dtp.y);
            }
        });
        anim.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationCancel(Animator animation) { }
            @Override
            public void onAnimationRepeat(Animator animation) { }

            @Override
            public void onAnimationStart(Animator animation) {
                // The dots are hidden while the brush runs, so they cannot be grabbed
                // mid-animation.
                for (View view: pointViews) {
                    view.setVisibility(INVISIBLE);
                }
                movingView.setVisibility(VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                for (View view: pointViews) {
                    view.setVisibility(VISIBLE);
                }
                movingView.setVisibility(INVISIBLE);
            }
        });
        anim.setDuration(1000);
        anim.start();
    }
}
