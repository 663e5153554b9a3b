/*
 * Base camera command for the processor queue; its checks pass by default, and each getKey call
 * generates a new identifier.
 */
package app.capture.control;

import app.media.AppUtils;

public class CameraCommand {
    public int sequence;
    public boolean isCompleted() {
        return true;
    }
    public boolean isValid() {
        return true;
    }

    public interface CommandCallback<E> {
        void accept(E c);
    }

    public String getKey() {
        return AppUtils.generateUuid();
    }
}
