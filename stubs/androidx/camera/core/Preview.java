// Stand-in for CameraX's androidx.camera.core.Preview: shows the camera's frame on its surface
// provider once bound. Stand-in: the frame reaches the provider as a bitmap, not through a surface.
package androidx.camera.core;

import android.graphics.Bitmap;

import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.MutableConfig;
import androidx.camera.core.impl.MutableOptionsBundle;
import androidx.camera.core.impl.OptionsBundle;

public final class Preview extends UseCase {
    private final Config config;
    private SurfaceProvider surfaceProvider;

    Preview(Config config) {
        this.config = config;
    }

    public Config getCurrentConfig() {
        return config;
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
        showFrame();
    }

    @Override
    public void bindToCamera(CameraInfo camera) {
        super.bindToCamera(camera);
        showFrame();
    }

    /**
     * Sends one still frame per call, only when the provider is set or the use case is bound;
     * CameraX streams frames continuously.
     */
    private void showFrame() {
        if (surfaceProvider != null && getCamera() != null) {
            surfaceProvider.onFrame(StandInFrames.frameBitmap());
        }
    }

    public interface SurfaceProvider {
        void onFrame(Bitmap frame);
    }

    public static final class Builder implements ExtendableBuilder<Preview> {
        private final MutableOptionsBundle config = MutableOptionsBundle.create();

        @Override
        public MutableConfig getMutableConfig() {
            return config;
        }

        @Override
        public Preview build() {
            return new Preview(OptionsBundle.from(config));
        }
    }
}
