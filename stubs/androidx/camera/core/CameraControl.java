// Stand-in for CameraX's androidx.camera.core.CameraControl.
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * CameraX's interface also declares torch, zoom, exposure and cancel-focus methods, which this
 * stub lacks.
 */
public interface CameraControl {
    ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action);
}
