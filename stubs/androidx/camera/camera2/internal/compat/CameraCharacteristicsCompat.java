// Stand-in for CameraX's androidx.camera.camera2.internal.compat.CameraCharacteristicsCompat: the
// characteristics of a stand-in camera, held in a map.
package androidx.camera.camera2.internal.compat;

import android.hardware.camera2.CameraCharacteristics;

import java.util.Map;

public final class CameraCharacteristicsCompat {
    private final Map<CameraCharacteristics.Key<?>, Object> values;

    public CameraCharacteristicsCompat(Map<CameraCharacteristics.Key<?>, Object> values) {
        this.values = values;
    }

    /** The value of the key, or null when the camera does not report it. */
    @SuppressWarnings("unchecked")
    public <T> T get(CameraCharacteristics.Key<T> key) {
        return (T) values.get(key);
    }
}
