/*
 * Shows device alignment by moving seven thin views, all centred in the layer, in response to
 * accelerometer and magnetometer events. Each event copies its values into the matching array,
 * then recomputes the rotation matrix and orientation angles from the latest readings of both
 * sensors. The centre line then rotates by pitch, the outer ticks shift vertically by roll and the
 * vertical line shifts horizontally by azimuth. One hex colour string is applied to all seven
 * views and is saved under "grid-color".
 */
package com.welvilin.stopmotionstudio.painter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.welvilin.remotecamera.R;

import app.media.AppLogger;
import app.media.ColorUtils;
import app.media.FilterHelper;
import app.media.Size2;
import properties.PropertyMap;

/**
 * Level guide drawn as a fixed overlay of a centre line, a dot, two pairs of ticks and a short
 * vertical line, all moved by accelerometer and magnetometer readings. It listens from
 * construction until it is detached, and again whenever it is attached.
 */
@SuppressLint("ViewConstructor")
public class GuideLevelLayer extends PainterLayer implements SensorEventListener {

    private SensorManager sensorManager;
    /**
     * These arrays start as zeros and hold the last reading of each sensor. A missing sensor never
     * fills its array.
     */
    private final float[] accelerometerValues = new float[3];
    private final float[] magnetometerValues = new float[3];
    /**
     * Sized for getRotationMatrix, which fills a 3x3 matrix, and getOrientation, which writes
     * three angles in radians.
     */
    private final float[] rotationMatrix = new float[9];
    private final float[] orientationAngles = new float[3];

    /**
     * Parsed with Color.parseColor each time it is applied, so an unparsable string throws
     * IllegalArgumentException when applied.
     */
    private String color = "#ffffff";

    private final View centerLine;
    private final View centerDot;

    private final View leftTick;
    private final View rightTick;

    private final View outerLeftTick;
    private final View outerRightTick;

    private final View verticalLine;

    public GuideLevelLayer(Context context, Size2 canvasSize) {
        super(context, canvasSize);

        // Root
        RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(p1);

        // Center Line
        RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p2.addRule(RelativeLayout.CENTER_IN_PARENT);
        centerLine = new View(context);
        centerLine.setLayoutParams(p2);
        // Sizes are in pixels and are set on the params after attaching them.
        centerLine.getLayoutParams().width = 150;
        centerLine.getLayoutParams().height = 2;
        // All seven views share elevation 25 and so draw above any lower-elevation siblings.
        centerLine.setElevation(25);
        centerLine.setBackgroundColor(Color.parseColor(color));
        addView(centerLine);

        // Center Dot
        RelativeLayout.LayoutParams p3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p3.addRule(RelativeLayout.CENTER_IN_PARENT);
        centerDot = new View(context);
        centerDot.setLayoutParams(p3);
        centerDot.getLayoutParams().width = 10;
        centerDot.getLayoutParams().height = 10;
        centerDot.setElevation(25);
        centerDot.setBackgroundColor(Color.parseColor(color));
        addView(centerDot);

        // Left Tick
        RelativeLayout.LayoutParams p4 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p4.addRule(RelativeLayout.CENTER_IN_PARENT);
        leftTick = new View(context);
        leftTick.setLayoutParams(p4);
        leftTick.getLayoutParams().width = 50;
        leftTick.getLayoutParams().height = 2;
        leftTick.setBackgroundColor(Color.parseColor(color));
        // Every view is centred, so horizontal offsets from the centre come from translation:
        // inner ticks at ±100 px, outer ticks at ±150 px.
        leftTick.setTranslationX(-100);
        leftTick.setElevation(25);
        addView(leftTick);

        // Right Tick
        RelativeLayout.LayoutParams p5 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p5.addRule(RelativeLayout.CENTER_IN_PARENT);
        rightTick = new View(context);
        rightTick.setLayoutParams(p5);
        rightTick.getLayoutParams().width = 50;
        rightTick.getLayoutParams().height = 2;
        rightTick.setBackgroundColor(Color.parseColor(color));
        rightTick.setTranslationX(100);
        rightTick.setElevation(25);
        addView(rightTick);

        // Outer Left Tick
        RelativeLayout.LayoutParams p6 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p6.addRule(RelativeLayout.CENTER_IN_PARENT);
        outerLeftTick = new View(context);
        outerLeftTick.setLayoutParams(p6);
        outerLeftTick.getLayoutParams().width = 50;
        outerLeftTick.getLayoutParams().height = 2;
        outerLeftTick.setBackgroundColor(Color.parseColor(color));
        outerLeftTick.setTranslationX(-150);
        outerLeftTick.setElevation(25);
        addView(outerLeftTick);

        // Outer Right Tick
        RelativeLayout.LayoutParams p7 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p7.addRule(RelativeLayout.CENTER_IN_PARENT);
        outerRightTick = new View(context);
        outerRightTick.setLayoutParams(p7);
        outerRightTick.getLayoutParams().width = 50;
        outerRightTick.getLayoutParams().height = 2;
        outerRightTick.setBackgroundColor(Color.parseColor(color));
        outerRightTick.setTranslationX(150);
        outerRightTick.setElevation(25);
        addView(outerRightTick);

        // Vertical Line
        RelativeLayout.LayoutParams p8 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p8.addRule(RelativeLayout.CENTER_IN_PARENT);
        verticalLine = new View(context);
        verticalLine.setLayoutParams(p8);
        verticalLine.getLayoutParams().width = 2;
        verticalLine.getLayoutParams().height = 50;
        verticalLine.setElevation(25);
        verticalLine.setBackgroundColor(Color.parseColor(color));
        addView(verticalLine);

        // Must run after all seven views exist, because resetDefaults calls applyColor, which
        // touches each one.
        resetDefaults();
        setupLayer();
        // Listeners are registered here and again on attach, so a layer that is detached and
        // attached again keeps getting readings.
        registerSensors();
    }

    private void registerSensors() {
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);

        // Accelerometer
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Devices without a sensor skip it; its array then stays zero and the combined result
        // stays meaningless.
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);
        }

        // Magnetometer
        Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (magnetometer != null) {
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);
        }
    }

    private void applyColor() {
        centerLine.setBackgroundColor(Color.parseColor(color));
        centerDot.setBackgroundColor(Color.parseColor(color));
        leftTick.setBackgroundColor(Color.parseColor(color));
        rightTick.setBackgroundColor(Color.parseColor(color));
        outerLeftTick.setBackgroundColor(Color.parseColor(color));
        outerRightTick.setBackgroundColor(Color.parseColor(color));
        verticalLine.setBackgroundColor(Color.parseColor(color));
    }

    @Override
    public void resetDefaults() {
        super.resetDefaults();
        // Every reset returns the colour to white and repaints all seven views.
        color = "#ffffff";
        applyColor();
    }

    @Override
    public Bitmap getThumbnail() {
        // The thumbnail is a fixed icon, not the live guide.
        Bitmap thumbnail = FilterHelper.drawableToBitmap(getContext(), R.drawable.ic_guide_level);
        if (thumbnail != null) {
            return FilterHelper.toInvertedGrayscale(thumbnail);
        }
        return thumbnail;
    }

    @Override
    public boolean isScalable() {
        return false;
    }

    @Override
    public PropertyMap toMap() {
        PropertyMap data = super.toMap();
        data.put("grid-color", ColorUtils.toColorMap(Color.parseColor(color)));
        return data;
    }

    @Override
    public void fromMap(PropertyMap attributes) {
        super.fromMap(attributes);

        if (attributes.hasKey("grid-color")) {
            PropertyMap map = (PropertyMap) attributes.get("grid-color");
            // A null entry keeps the current colour. applyColor runs either way, repainting with
            // whatever colour is held.
            if (map != null) {
                color = ColorUtils.toHexString(ColorUtils.fromColorMap(map));
            }
        }
        applyColor();
    }

    public void unregisterSensors() {
        if (sensorManager != null) {
            // One call removes this listener from both sensors.
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerSensors();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterSensors();
    }



    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The values are copied, so the stored reading does not depend on the event object
            // after the callback.
            System.arraycopy(event.values, 0, accelerometerValues, 0, accelerometerValues.length);
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, magnetometerValues, 0, magnetometerValues.length);
        }

        // Runs on every event of either type and combines the newest reading of one sensor with
        // the last stored reading of the other.
        updateOrientation();

        float azimuth = orientationAngles[0]; // Rotation around z-axis
        float pitch = orientationAngles[1];   // Rotation around x-axis
        float roll = orientationAngles[2];    // Rotation around y-axis

        AppLogger.logError("pitch y " + pitch);
        centerLine.setPivotX(centerLine.getWidth() * 0.5f);
        centerLine.setPivotY(centerLine.getHeight() * 0.5f);
        // Pitch from getOrientation is in radians; at -π/4 the line is rotated -45 degrees.
        centerLine.setRotation((float) Math.toDegrees(pitch));



        // Roll in degrees, taken as absolute and shifted by 90. Roll 0 gives -90, moving the outer
        // ticks 90 px up; roll ±90° gives 0, their centred position.
        float translateZ = (float) Math.abs(Math.toDegrees(roll)) - 90.0f;

        outerLeftTick.setTranslationY(translateZ);
        outerRightTick.setTranslationY(translateZ);

        float translateX = (float)(Math.toDegrees((azimuth)));
        verticalLine.setTranslationX(translateX);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void updateOrientation() {
        // The null second argument skips the inclination matrix; only the rotation matrix feeds
        // getOrientation.
        SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magnetometerValues);
        SensorManager.getOrientation(rotationMatrix, orientationAngles);
    }

    @Override
    public void setColor(String color) {
        // The string is not checked here; an unparsable value throws from applyColor.
        this.color = color;
        this.applyColor();
    }

    @Override
    public String getColor() {
        return color;
    }

    @Override
    public PainterLayerType getPainterLayerType() {
        return PainterLayerType.GuideLevel;
    }
}
