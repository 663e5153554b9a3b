/*
 * Lists the source's shutter speed options as discrete items, ordered by their integer keys, and
 * writes the chosen key to the source while the user scrolls.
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

public class ShutterSelector extends ConfigurationSelectorView {
    private CaptureSource source;

    @Override
    protected String getItemLabel(ConfigurationItem item) {
        return Localizer.translate("Shutter");
    }

    @Override
    protected void onItemScrolling(ConfigurationItem item) {
        // The source must already be bound. The item's data is the Integer key taken from
        // getShutterSpeedOptions.
        super.onItemSelected(item);
        source.setShutter((Integer)item.getData());
    }

    @Override
    protected boolean isContinuous() {
        return false;
    }

    public void bindSource(CaptureSource source) {
        this.source = source;

        // Bind the items.
        List<ConfigurationItem> items = new ArrayList<ConfigurationItem>();

        Map<Integer, String> shutterOptions = this.source.getShutterSpeedOptions();

        // Items follow ascending key order, not the text of the labels; each label is the map
        // value for its key.
        Set<Integer> keys = new TreeSet<Integer>(shutterOptions.keySet());

        for(Integer k: keys) {

            ConfigurationItem item = new ConfigurationItem(k);
            item.setTitle(shutterOptions.get(k));

            items.add(item);
        }

        setSelectionItems(items);
        // Marks the item whose identifier matches the current shutter speed.
        setSelectedIdentifier(this.source.getShutterSpeed());
    }

    public ShutterSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
