// Stand-in for CameraX's androidx.camera.core.impl.ReadableConfig: a Config that reads through
// the Config it wraps.
package androidx.camera.core.impl;

public interface ReadableConfig extends Config {
    Config getConfig();
}
