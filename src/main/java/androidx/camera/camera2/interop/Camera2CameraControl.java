package androidx.camera.camera2.interop;

import androidx.camera.camera2.internal.Camera2CameraControlImpl;
import androidx.camera.core.CameraControl;
import androidx.core.util.Preconditions;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Sets Camera2 {@link android.hardware.camera2.CaptureRequest} options on a {@link CameraControl}
 * backed by the Camera2 implementation.
 */
public final class Camera2CameraControl {
    private final Camera2CameraControlImpl cameraControlImpl;

    /**
     * Returns the {@link Camera2CameraControl} of the given {@link CameraControl}, which must be a
     * Camera2 implementation.
     */
    public static Camera2CameraControl from(CameraControl cameraControl) {
        Preconditions.checkArgument(cameraControl instanceof Camera2CameraControlImpl,
                "CameraControl doesn't contain Camera2 implementation.");
        return ((Camera2CameraControlImpl) cameraControl).getCamera2CameraControl();
    }

    public Camera2CameraControl(Camera2CameraControlImpl cameraControlImpl) {
        this.cameraControlImpl = cameraControlImpl;
    }

    /**
     * Replaces the options set before with the given ones.
     */
    public ListenableFuture<Void> setCaptureRequestOptions(CaptureRequestOptions options) {
        cameraControlImpl.clearInteropConfig();
        cameraControlImpl.addInteropConfig(options.getConfig());
        return Futures.immediateFuture(null);
    }
}
