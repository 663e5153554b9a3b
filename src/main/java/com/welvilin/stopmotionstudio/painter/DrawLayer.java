package com.welvilin.stopmotionstudio.painter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.media.Size2;
import properties.PropertyMap;

/**
 * Drawing layer: a {@link DrawingView} for the strokes and a circle that follows the finger while
 * drawing. The move tool shifts all strokes by the drag distance, as one undo step.
 */
@SuppressLint("ViewConstructor")
public class DrawLayer extends PainterLayer {

    private final DrawingView drawingView;
    private PaintBrush brush = new PaintBrush();
    private float downX;
    private float downY;

    public DrawLayer(Context context, Size2 canvasSize) {
        super(context, canvasSize);

        drawingView = new DrawingView(context, canvasSize);
        drawingView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(drawingView);

        // DrawingView sizes and moves the circle; it is shown only while a stroke is drawn.
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setStroke(2, Color.WHITE);
        View eraserView = new View(context);
        eraserView.setBackground(circle);
        eraserView.setLayoutParams(new RelativeLayout.LayoutParams(brush.size, brush.size));
        eraserView.setVisibility(GONE);
        addView(eraserView);
        drawingView.eraserView = eraserView;
        drawingView.setBrush(brush);
    }

    public void setBrush(PaintBrush brush) {
        this.brush = brush;
        drawingView.setBrush(brush);
    }

    public void setMaskingImage(Bitmap image) {
        drawingView.setMaskingImage(image);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        drawingView.setEnabled(enabled);
    }

    @Override
    public Bitmap getThumbnail() {
        return drawingView.getThumbail();
    }

    @Override
    public PainterLayerType getPainterLayerType() {
        return PainterLayerType.Drawing;
    }

    @Override
    public PropertyMap toMap() {
        PropertyMap map = super.toMap();
        // The strokes stay at the top level of the layer map, where the 2.0 converter finds them.
        map.put("strokes", drawingView.toJson().get("strokes"));
        return map;
    }

    @Override
    public void fromMap(PropertyMap map) {
        super.fromMap(map);
        if (map.hasKey("strokes")) {
            drawingView.loadFromJson(map);
        }
    }

    /** Receives the touches DrawingView leaves to its parent: those of the move tool. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || brush.brushType != PaintBrush.BrushType.CABrushTypeMove) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                drawingView.setTranslationX(event.getX() - downX);
                drawingView.setTranslationY(event.getY() - downY);
                break;
            case MotionEvent.ACTION_UP:
                drawingView.setTranslationX(0);
                drawingView.setTranslationY(0);
                drawingView.shiftStrokes(event.getX() - downX, event.getY() - downY);
                break;
            default:
                break;
        }
        return true;
    }
}
