package app.camerax;

import app.capture.control.CaptureSourceFinder;

/**
 * Finds the device's own cameras: one CameraX source that covers all of them.
 */
public class LocalSourceFinder extends CaptureSourceFinder {

    @Override
    public void start() {
        if (listener != null) {
            listener.onSourceFound(new CameraXCaptureDevice());
        }
    }
}
