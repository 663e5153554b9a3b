// Stand-in for CameraX's androidx.camera.core.ImageCapture: takes a JPEG picture of the frame the
// stand-in camera sees (see StandInFrames).
package androidx.camera.core;

import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MAXIMIZE_QUALITY = 0;
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;

    private final int captureMode;
    private int targetRotation;

    ImageCapture(int captureMode) {
        this.captureMode = captureMode;
    }

    public int getCaptureMode() {
        return captureMode;
    }

    public void setTargetRotation(int rotation) {
        targetRotation = rotation;
    }

    public int getTargetRotation() {
        return targetRotation;
    }

    /** The callback runs on the executor; it gets an error when the use case is not bound. */
    public void takePicture(Executor executor, OnImageCapturedCallback callback) {
        executor.execute(() -> {
            if (getCamera() == null) {
                callback.onError(new ImageCaptureException(ImageCaptureException.ERROR_CAMERA_CLOSED, "Not bound to a valid Camera", null));
                return;
            }
            ImageProxy image;
            try {
                // Capture mode and target rotation do not change the picture, which always reports
                // 0 rotation degrees, unlike CameraX, which reflects the target rotation.
                image = StandInFrames.newImageProxy(null);
            } catch (Exception e) {
                callback.onError(new ImageCaptureException(ImageCaptureException.ERROR_CAPTURE_FAILED, e.getMessage(), e));
                return;
            }
            callback.onCaptureSuccess(image);
        });
    }

    public abstract static class OnImageCapturedCallback {
        public void onCaptureSuccess(ImageProxy image) {}

        public void onError(ImageCaptureException exception) {}
    }

    public static final class Builder {
        private int captureMode = CAPTURE_MODE_MINIMIZE_LATENCY;

        public Builder setCaptureMode(int captureMode) {
            this.captureMode = captureMode;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(captureMode);
        }
    }
}
