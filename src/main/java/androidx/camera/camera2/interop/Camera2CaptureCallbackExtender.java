package androidx.camera.camera2.interop;

import android.annotation.SuppressLint;
import android.hardware.camera2.CameraCaptureSession;

import androidx.camera.core.ExtendableBuilder;

import androidx.camera.camera2.impl.Camera2ImplConfig;

/**
 * Adds a Camera2 {@link CameraCaptureSession.CaptureCallback} to a use case through its
 * {@link ExtendableBuilder}.
 *
 * @param <T> the type of use case to be built.
 */
public final class Camera2CaptureCallbackExtender<T> {
    ExtendableBuilder<T> builder;

    /**
     * Changes go straight into the given builder; the extender keeps no state of its own.
     */
    public Camera2CaptureCallbackExtender(ExtendableBuilder<T> useCaseBuilder) {
        builder = useCaseBuilder;
    }

    /**
     * Adds a capture callback option to the builder's config.
     */
    @SuppressLint("ExecutorRegistration")
    public Camera2CaptureCallbackExtender<T> setSessionCaptureCallback(
            CameraCaptureSession.CaptureCallback captureCallback) {
        // No executor is passed with the callback, hence the lint suppression above.
        builder.getMutableConfig().insertOption(Camera2ImplConfig.SESSION_CAPTURE_CALLBACK_OPTION, captureCallback);
        return this;
    }
}
