// Stand-in for CameraX's androidx.camera.core.UseCase: the base of what can be bound to a camera.
package androidx.camera.core;

public abstract class UseCase {
    private CameraInfo camera;

    /** The camera this use case is bound to, or null. */
    public CameraInfo getCamera() {
        return camera;
    }

    /** Called by the camera provider when the use case is bound. */
    public void bindToCamera(CameraInfo camera) {
        this.camera = camera;
    }

    /** Called by the camera provider when the use case is unbound. */
    public void unbindFromCamera() {
        this.camera = null;
    }
}
