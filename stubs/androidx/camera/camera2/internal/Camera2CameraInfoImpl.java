// Stand-in for CameraX's androidx.camera.camera2.internal.Camera2CameraInfoImpl: the stand-in
// camera of one lens facing. Each reports the ranges and modes of a plain phone camera: ISO
// 100..1600, exposure 100 µs..1 s, exposure compensation -2..+2, 4x digital zoom, focus from 0.2
// to 10 diopters, manual and auto modes for exposure, focus and white balance.
package androidx.camera.camera2.internal;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.util.Range;

import androidx.camera.camera2.internal.compat.CameraCharacteristicsCompat;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;

import java.util.HashMap;
import java.util.Map;

import androidx.camera.camera2.interop.Camera2CameraInfo;

public final class Camera2CameraInfoImpl implements CameraInfo {
    private final String cameraId;
    private final int lensFacing;
    private final CameraCharacteristicsCompat characteristics;
    private final Camera2CameraInfo camera2CameraInfo;

    /** lensFacing is a CameraMetadata.LENS_FACING_* value. */
    public Camera2CameraInfoImpl(String cameraId, int lensFacing) {
        this.cameraId = cameraId;
        this.lensFacing = lensFacing;
        // Every characteristic is fixed in this stub, whereas CameraX's class reads them from the
        // device's camera2 characteristics for the camera id; keys not put here read as null
        // through CameraCharacteristicsCompat.get.
        Map<CameraCharacteristics.Key<?>, Object> values = new HashMap<>();
        values.put(CameraCharacteristics.LENS_FACING, lensFacing);
        values.put(CameraCharacteristics.SENSOR_ORIENTATION, 0);
        values.put(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 1600));
        values.put(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100_000L, 1_000_000_000L));
        values.put(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4.0F);
        values.put(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        values.put(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[] {
                CameraMetadata.CONTROL_AWB_MODE_OFF, CameraMetadata.CONTROL_AWB_MODE_AUTO,
                CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT, CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT,
                CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT, CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT});
        values.put(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[] {
                CameraMetadata.CONTROL_AE_MODE_OFF, CameraMetadata.CONTROL_AE_MODE_ON});
        values.put(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-2, 2));
        values.put(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {
                CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        values.put(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10.0F);
        values.put(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE, 0.2F);
        characteristics = new CameraCharacteristicsCompat(values);
        camera2CameraInfo = new Camera2CameraInfo(this);
    }

    public String getCameraId() {
        return cameraId;
    }

    @Override
    public CameraSelector getCameraSelector() {
        return new CameraSelector(lensFacing == CameraMetadata.LENS_FACING_FRONT
                ? CameraSelector.LENS_FACING_FRONT : CameraSelector.LENS_FACING_BACK);
    }

    public Camera2CameraInfo getCamera2CameraInfo() {
        return camera2CameraInfo;
    }

    public CameraCharacteristicsCompat getCameraCharacteristicsCompat() {
        return characteristics;
    }
}
