// Stand-in for CameraX's androidx.camera.core.ImageProxy: an image that must be closed after use.
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {
    @Override
    void close();

    int getFormat();

    ImageInfo getImageInfo();

    Image getImage();
}
