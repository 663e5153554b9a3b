/*
 * Base for the camera setting selectors. On screens that are not large, it dims the listening
 * content while the carousel is touched. The listener must be set with
 * setConfigurationContentViewListener; until then, touches change nothing.
 */
package app.capture.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.ui.carusel.CACaruselView;
import com.welvilin.stopmotionstudio.ui.configuration.CaseSliderSelectionView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent.ConfigurationContentListener;

import app.media.DeviceInfo;

public class ConfigurationSelectorView extends CaseSliderSelectionView {
    private ConfigurationContentListener listener;
    public ConfigurationSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!DeviceInfo.isLargeScreen()) {
            // The touch hook is attached only here, so large screens never dim.
            CACaruselView carousel = findViewById(R.id.caselectionview_gallery);
            carousel.setOnTouchListener(this::onCarouselTouch);
        }
    }

    /**
     * Returns false so the carousel still receives and handles every touch. Other actions, such as
     * extra-pointer events, leave the alpha unchanged.
     */
    private boolean onCarouselTouch(View v, MotionEvent e) {
        // Down and move dim the content to 25% alpha. Up or cancel restores full opacity.
        if (e.getAction() == MotionEvent.ACTION_DOWN ||
                e.getAction() == MotionEvent.ACTION_MOVE) {
            if (listener != null) {
                listener.onAlphaChanged(0.25F);
            }
        }
        else if (e.getAction() == MotionEvent.ACTION_UP ||
                e.getAction() == MotionEvent.ACTION_CANCEL) {
            if (listener != null) {
                listener.onAlphaChanged(1.0F);
            }
        }

        return false;
    }

    public void setConfigurationContentViewListener(ConfigurationContentListener listener) {
        this.listener = listener;
    }
}
