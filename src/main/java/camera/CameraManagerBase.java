/*
 * Calls the platform manager directly to open a camera and to read its characteristics, converting
 * CameraAccessException into CameraException through wrap. Because these overrides replace the
 * inherited versions, the parent's shutter-sound check does not apply here, and other runtime
 * exceptions pass through unchanged.
 */
package camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;

import java.util.concurrent.Executor;

class CameraManagerBase extends CameraManagerCompat {

    CameraManagerBase(Context context) {
        super(context);
    }

    @Override
    public void openCamera(String cameraId, Executor executor, CameraDevice.StateCallback callback) throws CameraException {
        try {
            manager.openCamera(cameraId, executor, callback);
        } catch (CameraAccessException e) {
            throw CameraException.wrap(e);
        }
    }

    @Override
    public CameraCharacteristics getCameraCharacteristics(String cameraId) throws CameraException {
        try {
            return manager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException e) {
            throw CameraException.wrap(e);
        }
    }
}
