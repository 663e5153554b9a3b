// Stand-in for CameraX's androidx.camera.core.ExtendableBuilder: a builder whose options can be
// extended through its mutable config.
package androidx.camera.core;

import androidx.camera.core.impl.MutableConfig;

public interface ExtendableBuilder<T> {
    MutableConfig getMutableConfig();

    T build();
}
