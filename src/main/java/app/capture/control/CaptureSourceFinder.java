/*
 * Base for source finders: start does nothing here, and found sources go to the listener stored by
 * setListener.
 */
package app.capture.control;

import com.welvilin.stopmotionstudio.capture.CaptureSource;

public class CaptureSourceFinder {
    protected SourceListener listener;

    public void setListener(SourceListener listener) {
        this.listener = listener;
    }

    public void start() {}

    public interface SourceListener {
        void onSourceFound(CaptureSource source);
    }
}
