/*
 * Sets up a discrete slider offering frame counts 1 through 99, each item titled with its number
 * and carrying it as data, and keeps currentValue in step with either a programmatic selection or
 * the user's choice.
 */
package app.timer;

import android.content.Context;
import android.util.AttributeSet;

import app.media.Localizer;
import com.welvilin.stopmotionstudio.ui.configuration.CaseSliderSelectionView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;

import java.util.ArrayList;
import java.util.Locale;

/**
 * This class implements a frame selection view for configuration purposes.
 */
public class FrameCountPicker extends CaseSliderSelectionView {

    /**
     * Create a new instance.
     * @param context the android context.
     * @param attrs android parameters.
     */
    public FrameCountPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        ArrayList<ConfigurationItem> items = new ArrayList<>();
        minValue = 1.0f;
        maxValue = 99.0f;
        step = 1.0f;
        // The loop runs inclusively from minValue to maxValue, so it builds 99 items.
        for(int value=(int)minValue; value <= maxValue; value++) {
            ConfigurationItem item = new ConfigurationItem(value);
            item.setTitle(String.format(Locale.US, "%d", value));
            item.setData(value);
            items.add(item);
        }

        this.setSelectionItems(items);
    }

    @Override
    protected String getItemLabel(ConfigurationItem item) {
        // Both label hooks ignore their argument and return the same translated caption.
        return Localizer.translate("Capture Multiple Frames");
    }

    @Override
    protected String formatValue(float value) {
        return Localizer.translate("Capture Multiple Frames");
    }

    @Override
    protected boolean isContinuous() {
        return false;
    }

    /**
     * Select the frame count.
     * @param frameCount the number of frames.
     */
   public void selectFrameCount(int frameCount) {
        // The frame count serves both as the current value and as the identifier to select.
        this.currentValue = frameCount;
        this.setSelectedIdentifier(this.currentValue);
   }

    @Override
    protected void onItemSelected(ConfigurationItem selectedItem) {
        // The item's data is the Integer stored when the list was built.
        this.currentValue = (int)selectedItem.getData();
    }
}
