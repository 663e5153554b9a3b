// Stand-in for CameraX's androidx.camera.core.MeteringPointFactory: turns a point given in the
// factory's coordinates into a metering point relative to the view size it was made for.
package androidx.camera.core;

public class MeteringPointFactory {
    private final float width;
    private final float height;

    public MeteringPointFactory(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public final MeteringPoint createPoint(float x, float y) {
        return new MeteringPoint(width > 0 ? x / width : x, height > 0 ? y / height : y);
    }
}
