package androidx.camera.camera2.interop;

import android.hardware.camera2.CameraCharacteristics;

import androidx.camera.camera2.internal.Camera2CameraInfoImpl;
import androidx.camera.core.CameraInfo;
import androidx.core.util.Preconditions;

/**
 * Gives access to the camera characteristics of a {@link CameraInfo} backed by the Camera2
 * implementation.
 */
public final class Camera2CameraInfo {
    private final Camera2CameraInfoImpl cameraImpl;

    /**
     * Returns the {@link Camera2CameraInfo} of the given {@link CameraInfo}, which must be a
     * Camera2 implementation.
     */
    public static Camera2CameraInfo from(CameraInfo cameraInfo) {
        // cameraInfo must be a Camera2CameraInfoImpl. Any other CameraInfo would also fail the
        // cast below.
        Preconditions.checkArgument(cameraInfo instanceof Camera2CameraInfoImpl,
                "CameraInfo doesn't contain Camera2 implementation.");
        return ((Camera2CameraInfoImpl) cameraInfo).getCamera2CameraInfo();
    }

    /**
     * Holds only the implementation. Characteristic reads go through it on every call and nothing
     * is cached here.
     */
    public Camera2CameraInfo(Camera2CameraInfoImpl cameraImpl) {
        this.cameraImpl = cameraImpl;
    }

    /**
     * Gets the value of the given characteristic.
     */
    public <T> T getCameraCharacteristic(CameraCharacteristics.Key<T> key) {
        return cameraImpl.getCameraCharacteristicsCompat().get(key);
    }
}
