// Stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider: a rear camera (index 0)
// and a front camera (index 1); binding use cases to one starts its frames (see StandInFrames).
package androidx.camera.lifecycle;

import android.content.Context;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;

import androidx.camera.camera2.impl.Camera2ImplConfig;
import androidx.camera.camera2.internal.Camera2CameraControlImpl;
import androidx.camera.camera2.internal.Camera2CameraInfoImpl;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ProcessCameraProvider {
    private static ProcessCameraProvider instance;

    /**
     * Two fixed cameras stand in for the ones the device reports, which is where CameraX gets its
     * list.
     */
    private final List<CameraInfo> cameras = Arrays.asList(
            new Camera2CameraInfoImpl("0", CameraMetadata.LENS_FACING_BACK),
            new Camera2CameraInfoImpl("1", CameraMetadata.LENS_FACING_FRONT));
    private final List<UseCase> bound = new ArrayList<>();

    private ProcessCameraProvider() {}

    public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        if (instance == null) {
            instance = new ProcessCameraProvider();
        }
        // The future resolves at once. CameraX's future completes only after CameraX has
        // initialized.
        return Futures.immediateFuture(instance);
    }

    public List<CameraInfo> getAvailableCameraInfos() {
        return Collections.unmodifiableList(cameras);
    }

    /** Binds the use cases to the camera the selector picks (the first of its lens facing). */
    public synchronized Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCase... useCases) {
        // The lifecycle owner is ignored and there is no main-thread check. CameraX ties the bound
        // camera to the owner's lifecycle and throws when this is called off the main thread.
        CameraInfo selected = null;
        for (CameraInfo info : cameras) {
            if (cameraSelector.getLensFacing() == null || cameraSelector.getLensFacing().equals(info.getCameraSelector().getLensFacing())) {
                selected = info;
                break;
            }
        }
        if (selected == null) {
            throw new IllegalArgumentException("No available camera can be found with " + cameraSelector);
        }
        CameraInfo cameraInfo = selected;
        List<CameraCaptureSession.CaptureCallback> sessionCaptureCallbacks = new ArrayList<>();
        for (UseCase useCase : useCases) {
            if (useCase instanceof Preview) {
                CameraCaptureSession.CaptureCallback callback = ((Preview) useCase).getCurrentConfig()
                        .retrieveOption(Camera2ImplConfig.SESSION_CAPTURE_CALLBACK_OPTION, null);
                if (callback != null) {
                    sessionCaptureCallbacks.add(callback);
                }
            }
        }
        CameraControl cameraControl = new Camera2CameraControlImpl(sessionCaptureCallbacks);
        for (UseCase useCase : useCases) {
            if (useCase.getCamera() != null && useCase.getCamera() != cameraInfo) {
                throw new IllegalStateException("Use case already bound to a different camera.");
            }
            useCase.bindToCamera(cameraInfo);
            bound.add(useCase);
        }
        return new Camera() {
            @Override
            public CameraControl getCameraControl() {
                return cameraControl;
            }

            @Override
            public CameraInfo getCameraInfo() {
                return cameraInfo;
            }
        };
    }

    public synchronized void unbindAll() {
        for (UseCase useCase : bound) {
            useCase.unbindFromCamera();
        }
        bound.clear();
    }
}
