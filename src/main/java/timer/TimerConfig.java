/*
 * Shows a one-tab self-timer screen whose picker offers whole seconds from 0 to 60. The tab is
 * built lazily and only once, seeded from seconds at that moment, so callers must set seconds
 * before the tab is first shown. The picker keeps its choice in currentValue, and onDone copies it
 * back into seconds.
 */
package timer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.ui.configuration.CaseSliderSelectionView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;

import java.util.ArrayList;
import java.util.Locale;

import app.media.Localizer;

/**
 * Self-timer configuration: the countdown in seconds before each capture. 0 captures at once.
 */
public class TimerConfig extends ConfigurationContent {

    /**
     * The countdown length. The caller seeds it; onDone stores the picked value.
     */
    public int seconds;

    private SecondsPicker picker;

    public TimerConfig(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDone() {
        super.onDone();
        // The picker is null when the tab was never opened; seconds then keeps the value the
        // caller seeded.
        if (picker != null) {
            seconds = (int) picker.currentValue;
        }
    }

    @Override
    public String getConfigurationID() {
        return "Configuration-SelfTimer";
    }

    @Override
    public int getTabCount() {
        return 1;
    }

    @Override
    public int getTabIconRes(int tab) {
        return R.drawable.ic_timer;
    }

    @Override
    public ViewGroup getTabContent(int tab) {
        // Later changes to seconds do not reach a picker that already exists.
        if (picker == null) {
            picker = new SecondsPicker(getContext(), null);
            // Setting currentValue directly means onDone returns the seed even when the user never
            // picks an item.
            picker.currentValue = seconds;
            picker.select(seconds);
        }
        return picker;
    }

    /**
     * Whole seconds from 0 to 60, each item identified by its value.
     */
    static class SecondsPicker extends CaseSliderSelectionView {

        SecondsPicker(Context context, AttributeSet attrs) {
            super(context, attrs);
            ArrayList<ConfigurationItem> items = new ArrayList<>();
            minValue = 0.0f;
            maxValue = 60.0f;
            step = 1.0f;
            // This gives 61 items, each with an identifier equal to its value. select(seconds)
            // finds the item by that number, and a value outside 0..60 matches none of them.
            for (int value = 0; value <= 60; value++) {
                ConfigurationItem item = new ConfigurationItem(value);
                // Locale.US keeps the digits ASCII whatever the device locale is.
                item.setTitle(String.format(Locale.US, "%d", value));
                item.setData(value);
                items.add(item);
            }
            setSelectionItems(items);
        }

        void select(int value) {
            setSelectedIdentifier(value);
        }

        @Override
        protected String getItemLabel(ConfigurationItem item) {
            // For example, an item holding 5 reads as the translated word, then ": 5 s".
            return String.format(Locale.US, "%s: %d s", Localizer.translate("Timer"), (int) item.getData());
        }

        @Override
        protected boolean isContinuous() {
            return false;
        }

        @Override
        protected void onItemSelected(ConfigurationItem item) {
            currentValue = (int) item.getData();
        }
    }
}
