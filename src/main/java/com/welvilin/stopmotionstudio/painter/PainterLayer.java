package com.welvilin.stopmotionstudio.painter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.RelativeLayout;

import app.media.Size2;
import properties.CanvasValue;
import properties.PropertyMap;

/**
 * Base of every layer of the painter canvas. A layer keeps its move/scale/rotate state, hands it
 * to its views through {@link #applyTransform} and {@link #setAngle}, and saves and loads itself
 * as a property map. The constructor calls no overridable method: subclasses build their views
 * after super() and then call {@link #resetDefaults} and {@link #setupLayer} themselves.
 */
@SuppressLint("ViewConstructor")
public abstract class PainterLayer extends RelativeLayout {

    /**
     * Layer types. Saved by ordinal as "layer-type" in the canvas files and in R.raw.guides, so
     * the order of the constants is fixed: add new types at the end only.
     */
    public enum PainterLayerType {
        Drawing,
        Text,
        Shape,
        Background,
        Image,
        Face3D,
        MediaImage,
        GuideTVSafe,
        GuideLevel,
        CameraInfo,
        GuideGrid,
        GuideMediaImage,
        GuideMediaVideo,
        GuideCurve
    }

    /** Vertical alignment of text and shapes. */
    public enum VerticalAlignment {
        None,
        Center,
        Top,
        Botton
    }

    private float translateX;
    private float translateY;
    private float scale = 1.0f;
    private float angle;
    private String color = "#ffffff";
    private VerticalAlignment verticalAlignment = VerticalAlignment.Center;

    private final GestureDetector tapDetector;
    private final ScaleGestureDetector scaleDetector;
    private float lastX;
    private float lastY;
    private float lastPointerAngle;
    private int activePointers;

    public PainterLayer(Context context, Size2 canvasSize) {
        super(context);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                PainterLayer.this.onDoubleTap();
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (isScalable()) {
                    scale *= detector.getScaleFactor();
                    applyTransform(translateX, translateY, scale);
                }
                return true;
            }
        });
    }

    /** Type of the layer, saved by ordinal. */
    public abstract PainterLayerType getPainterLayerType();

    /** Thumbnail shown in the layer list. */
    public abstract Bitmap getThumbnail();

    /** Hands the current offset from the canvas centre and the scale to the layer's views. */
    protected void applyTransform(float tx, float ty, float scale) {
    }

    /** Sets offset, scale and angle (degrees) at once. */
    public void setTransform(float tx, float ty, float scale, float angleDeg) {
        this.translateX = tx;
        this.translateY = ty;
        this.scale = scale;
        applyTransform(tx, ty, scale);
        setAngle(angleDeg);
    }

    /** Applies the current transform to views built after the constructor of this class. */
    protected void setupLayer() {
        applyTransform(translateX, translateY, scale);
    }

    /** Puts back the state of a new layer: centred, unscaled, opaque and visible. */
    public void resetDefaults() {
        setTransform(0, 0, 1.0f, 0);
        setAlpha(1.0f);
        setVisibility(VISIBLE);
    }

    public void setAngle(float deg) {
        this.angle = deg;
    }

    public float getAngle() {
        return angle;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getColor() {
        return color;
    }

    public VerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setVerticalAlignment(VerticalAlignment alignment) {
        this.verticalAlignment = alignment;
    }

    /** Called on a double tap while the layer is selected. */
    protected void onDoubleTap() {
    }

    public boolean isScalable() {
        return true;
    }

    public boolean isRotatable() {
        return true;
    }

    /** Whether the layer follows move, pinch and rotate gestures: those that can be scaled do. */
    public boolean isInteractive() {
        return isScalable();
    }

    public boolean isEditable() {
        return true;
    }

    public boolean isExportable() {
        return true;
    }

    /** Saves the type, opacity and visibility; subclasses add their own keys. */
    public PropertyMap toMap() {
        PropertyMap map = new PropertyMap();
        map.putValue("layer-type", getPainterLayerType().ordinal());
        map.putValue("opacity", getAlpha());
        map.putValue("hidden", getVisibility() != VISIBLE);
        return map;
    }

    /** Reads what {@link #toMap} wrote; absent keys keep the current values. */
    public void fromMap(PropertyMap map) {
        if (map.hasKey("opacity")) {
            setAlpha(((CanvasValue) map.get("opacity")).floatValue());
        }
        if (map.hasKey("hidden")) {
            setVisibility(((CanvasValue) map.get("hidden")).boolValue() ? INVISIBLE : VISIBLE);
        }
    }

    public void loadState(PropertyMap map) {
        fromMap(map);
    }

    /** Applies copied layer data to this new layer. */
    public void pasteFromMap(PropertyMap map) {
        fromMap(map);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || !isInteractive()) {
            return false;
        }
        tapDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointers = 1;
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                activePointers = event.getPointerCount();
                lastPointerAngle = pointerAngle(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The pointer left keeps moving the layer from where it is now.
                activePointers = event.getPointerCount() - 1;
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            case MotionEvent.ACTION_MOVE:
                if (activePointers == 1) {
                    translateX += event.getX() - lastX;
                    translateY += event.getY() - lastY;
                    lastX = event.getX();
                    lastY = event.getY();
                    applyTransform(translateX, translateY, scale);
                } else if (event.getPointerCount() > 1 && isRotatable()) {
                    float a = pointerAngle(event);
                    setAngle(getAngle() + a - lastPointerAngle);
                    lastPointerAngle = a;
                }
                break;
            default:
                break;
        }
        return true;
    }

    private static float pointerAngle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
