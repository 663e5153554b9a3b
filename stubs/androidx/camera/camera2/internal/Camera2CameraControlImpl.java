// Stand-in for CameraX's androidx.camera.camera2.internal.Camera2CameraControlImpl: keeps the
// camera2 request options and the focus and metering action last asked of the stand-in camera.
// Like a camera running its repeating request, it reports the options it applies back to the
// session capture callbacks of the bound use cases as a capture result.
package androidx.camera.camera2.internal;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;

import androidx.camera.core.CameraControl;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.MutableOptionsBundle;
import androidx.camera.core.impl.OptionsBundle;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.lang.reflect.Field;
import java.util.List;

import androidx.camera.camera2.interop.Camera2CameraControl;

public final class Camera2CameraControlImpl implements CameraControl {
    private final Camera2CameraControl camera2CameraControl = new Camera2CameraControl(this);
    private MutableOptionsBundle interopConfig = MutableOptionsBundle.create();
    private FocusMeteringAction focusMeteringAction;
    private final List<CameraCaptureSession.CaptureCallback> sessionCaptureCallbacks;

    public Camera2CameraControlImpl(List<CameraCaptureSession.CaptureCallback> sessionCaptureCallbacks) {
        this.sessionCaptureCallbacks = sessionCaptureCallbacks;
    }

    public Camera2CameraControl getCamera2CameraControl() {
        return camera2CameraControl;
    }

    public synchronized void addInteropConfig(Config config) {
        for (Config.Option<?> option : config.listOptions()) {
            @SuppressWarnings("unchecked")
            Config.Option<Object> opt = (Config.Option<Object>) option;
            interopConfig.insertOption(opt, config.getOptionPriority(opt), config.retrieveOption(opt));
        }
        reportCaptureResult();
    }

    /**
     * The result of the request the options make: each request key reports the value asked for.
     * The values go into the result's own metadata, since the host does not run the native move
     * that the result's constructor makes of the metadata it is given.
     */
    @SuppressWarnings("unchecked")
    private void reportCaptureResult() {
        TotalCaptureResult result = new TotalCaptureResult(new CameraMetadataNative(), 0);
        CameraMetadataNative values;
        try {
            Field results = CaptureResult.class.getDeclaredField("mResults");
            results.setAccessible(true);
            values = (CameraMetadataNative) results.get(result);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (Config.Option<?> option : interopConfig.listOptions()) {
            if (option.getToken() instanceof CaptureRequest.Key) {
                values.set((CaptureRequest.Key<Object>) option.getToken(), interopConfig.retrieveOption(option));
            }
        }
        for (CameraCaptureSession.CaptureCallback callback : sessionCaptureCallbacks) {
            callback.onCaptureCompleted(null, null, result);
        }
    }

    public synchronized void clearInteropConfig() {
        interopConfig = MutableOptionsBundle.create();
    }

    public synchronized Config getInteropConfig() {
        return OptionsBundle.from(interopConfig);
    }

    @Override
    public synchronized ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action) {
        focusMeteringAction = action;
        return Futures.immediateFuture(FocusMeteringResult.create(true));
    }

    public synchronized FocusMeteringAction getFocusMeteringAction() {
        return focusMeteringAction;
    }
}
