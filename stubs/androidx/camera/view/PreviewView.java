// Stand-in for CameraX's androidx.camera.view.PreviewView: a FrameLayout that shows the frame of
// the Preview it is the surface provider of.
package androidx.camera.view;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout {
    private final ImageView frameView;
    private ImplementationMode implementationMode = ImplementationMode.PERFORMANCE;

    public PreviewView(Context context) {
        super(context);
        frameView = new ImageView(context);
        frameView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(frameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setImplementationMode(ImplementationMode implementationMode) {
        // The mode is only stored, and frames are always drawn by the ImageView. CameraX uses it
        // to choose between SurfaceView and TextureView.
        this.implementationMode = implementationMode;
    }

    public ImplementationMode getImplementationMode() {
        return implementationMode;
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return frame -> post(() -> frameView.setImageBitmap(frame));
    }

    /** Points are given in view coordinates. */
    public MeteringPointFactory getMeteringPointFactory() {
        return new MeteringPointFactory(getWidth(), getHeight());
    }

    public enum ImplementationMode {
        PERFORMANCE,
        COMPATIBLE
    }
}
