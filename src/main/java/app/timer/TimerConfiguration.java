/*
 * Configuration panel with a single tab holding a frame count picker; frameCount seeds the picker
 * when the tab is first built and receives the picked value when onDone runs.
 */
package app.timer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;

/**
 * Timer configuration
 */
public class TimerConfiguration extends ConfigurationContent {

    private FrameCountPicker frameSelector;

    /**
     * The number of frames.
     */
    public int frameCount;

    /**
     * Create a new instance.
     * @param context  the android context.
     * @param attributeSet the android parameters.
     */
    public TimerConfiguration(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void onDone() {
        super.onDone();
        // Reads from the picker that getTabContent creates, so the tab must have been built before
        // onDone.
        this.frameCount = (int)this.frameSelector.currentValue;
    }

    @Override
    public String getConfigurationID() {
        return "Configuration-Timer";
    }

    @Override
    public int getTabCount() {
        return 1;
    }

    @Override
    public int getTabIconRes(int tab) {
        return R.drawable.ic_camera;
    }

    @Override
    public ViewGroup getTabContent(int tab) {

        // Built once and reused, so later changes to frameCount do not reach the existing picker.
        if (this.frameSelector == null) {
            this.frameSelector = new FrameCountPicker(this.getContext(), null);
            this.frameSelector.selectFrameCount(this.frameCount);
        }
        return this.frameSelector;
    }
}
