// Stand-in for CameraX's androidx.camera.camera2.internal.Camera2CameraControlImpl: keeps the
// camera2 request options and the focus and metering action last asked of the stand-in camera.
package androidx.camera.camera2.internal;

import androidx.camera.core.CameraControl;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.MutableOptionsBundle;
import androidx.camera.core.impl.OptionsBundle;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import weldatia.Camera2CameraControl;

public final class Camera2CameraControlImpl implements CameraControl {
    private final Camera2CameraControl camera2CameraControl = new Camera2CameraControl(this);
    private MutableOptionsBundle interopConfig = MutableOptionsBundle.create();
    private FocusMeteringAction focusMeteringAction;

    public Camera2CameraControl getCamera2CameraControl() {
        return camera2CameraControl;
    }

    public synchronized void addInteropConfig(Config config) {
        for (Config.Option<?> option : config.listOptions()) {
            @SuppressWarnings("unchecked")
            Config.Option<Object> opt = (Config.Option<Object>) option;
            interopConfig.insertOption(opt, config.getOptionPriority(opt), config.retrieveOption(opt));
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
