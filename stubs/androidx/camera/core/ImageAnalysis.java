// Stand-in for CameraX's androidx.camera.core.ImageAnalysis: while bound, hands the frame the
// stand-in camera sees (see StandInFrames) to the analyzer about ten times a second, keeping only
// the latest frame: no new frame is handed on until the previous one is closed.
package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1;
    /**
     * Frames come on this fixed 100 ms schedule, not at a camera frame rate.
     */
    static final long FRAME_INTERVAL_MS = 100;

    private final Size targetResolution;
    private int targetRotation;
    private Executor executor;
    private Analyzer analyzer;
    private ScheduledExecutorService frames;
    private final AtomicBoolean frameOpen = new AtomicBoolean();

    ImageAnalysis(Size targetResolution) {
        this.targetResolution = targetResolution;
    }

    public Size getTargetResolution() {
        return targetResolution;
    }

    public void setTargetRotation(int rotation) {
        targetRotation = rotation;
    }

    public int getTargetRotation() {
        return targetRotation;
    }

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    @Override
    public synchronized void bindToCamera(CameraInfo camera) {
        super.bindToCamera(camera);
        if (frames == null) {
            frames = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "camerax-standin-frames");
                t.setDaemon(true);
                return t;
            });
            frames.scheduleWithFixedDelay(this::deliverFrame, 0, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public synchronized void unbindFromCamera() {
        super.unbindFromCamera();
        if (frames != null) {
            frames.shutdownNow();
            frames = null;
        }
    }

    private void deliverFrame() {
        Executor executor;
        Analyzer analyzer;
        synchronized (this) {
            executor = this.executor;
            analyzer = this.analyzer;
        }
        if (analyzer == null || getCamera() == null || !frameOpen.compareAndSet(false, true)) {
            return;
        }
        try {
            // Frames are JPEG images with rotation 0 whatever the target rotation, unlike CameraX,
            // which delivers YUV_420_888 by default and reports the target rotation.
            ImageProxy image = StandInFrames.newImageProxy(() -> frameOpen.set(false));
            executor.execute(() -> analyzer.analyze(image));
        } catch (Exception e) {
            // The analyzer's executor is shut down or the frame could not be made: drop the frame.
            frameOpen.set(false);
        }
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {
        private Size targetResolution = new Size(640, 480);

        /**
         * Ignored: the stub has no format choice, unlike CameraX, where RGBA_8888 output can be
         * asked for.
         */
        public Builder setOutputImageFormat(int outputImageFormat) {
            return this;
        }

        public Builder setTargetResolution(Size resolution) {
            targetResolution = resolution;
            return this;
        }

        /**
         * Ignored: a frame is always dropped while one is open, so a blocking strategy has no
         * effect here.
         */
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(targetResolution);
        }
    }
}
