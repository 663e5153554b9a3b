/*
 * Lists the source's exposure compensation options as discrete items and applies each one to the
 * source as the user scrolls onto it.
 */
package app.capture.control;

import android.content.Context;
import android.util.AttributeSet;

import app.media.Localizer;
import com.welvilin.stopmotionstudio.capture.CaptureSource;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ExposureCompensationSelector extends ConfigurationSelectorView {
    private CaptureSource source;

    @Override
    protected String getItemLabel(ConfigurationItem item) {
        return Localizer.translate("Exposure Compensation");
    }

    @Override
    protected void onItemScrolling(ConfigurationItem item) {
        // Runs the base selection handling before writing the value. source is null until
        // bindSource, so this must follow binding.
        super.onItemSelected(item);
        source.setExposureCompensation((Integer)item.getData());
    }

    @Override
    protected boolean isContinuous() {
        return false;
    }

    public void bindSource(CaptureSource source) {
        this.source = source;

        List<ConfigurationItem> items = new ArrayList<ConfigurationItem>();
        Map<Integer, String> evOptions = this.source.getExposureCompensationOptions();

        // The TreeSet orders the integer keys ascending, for example -2, -1, 0, 1, 2, whatever
        // order the map returns. Each key becomes item data, and its map value becomes the title.
        Set<Integer> keys = new TreeSet<Integer>(evOptions.keySet());

        for(Integer k: keys) {

            ConfigurationItem item = new ConfigurationItem(k);
            item.setTitle(evOptions.get(k));

            items.add(item);
        }

        setSelectionItems(items);
        // Selects the item whose identifier equals the source's current value.
        setSelectedIdentifier(this.source.getExposureCompensation());
    }

    public ExposureCompensationSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
