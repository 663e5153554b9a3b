// Stand-in for CameraX's androidx.camera.camera2.impl.Camera2ImplConfig: the option ids under which
// camera2 settings travel in a config.
package androidx.camera.camera2.impl;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

import androidx.camera.core.impl.Config;

public final class Camera2ImplConfig {
    public static final String CAPTURE_REQUEST_ID_STEM = "camera2.captureRequest.option.";

    public static final Config.Option<CameraCaptureSession.CaptureCallback> SESSION_CAPTURE_CALLBACK_OPTION =
            Config.Option.create("camera2.cameraCaptureSession.captureCallback", CameraCaptureSession.CaptureCallback.class);

    private Camera2ImplConfig() {}

    /** The option for a capture request key; the key rides along as the option's token. */
    public static Config.Option<Object> createCaptureRequestOption(CaptureRequest.Key<?> key) {
        return Config.Option.create(CAPTURE_REQUEST_ID_STEM + key.getName(), Object.class, key);
    }
}
