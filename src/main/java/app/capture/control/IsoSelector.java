/*
 * Lists the source's ISO options as discrete items sorted by key and sets the source's ISO each
 * time the user scrolls onto an item.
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

public class IsoSelector extends ConfigurationSelectorView {
    private CaptureSource source;

    @Override
    protected String getItemLabel(ConfigurationItem item) {
        return Localizer.translate("ISO");
    }

    @Override
    protected void onItemScrolling(ConfigurationItem item) {
        // Base selection handling runs first. bindSource must have been called already, since it
        // sets source.
        super.onItemSelected(item);
        source.setIso((Integer)item.getData());
    }

    @Override
    protected boolean isContinuous() {
        return false;
    }

    public void bindSource(CaptureSource source) {
        this.source = source;

        List<ConfigurationItem> items = new ArrayList<ConfigurationItem>();
        Map<Integer, String> isoOptions = this.source.getIsoOptions();

        // Copying the keys into a TreeSet gives ascending order whatever the map type. Each key is
        // the item's data, and its value is the title.
        Set<Integer> keys = new TreeSet<Integer>(isoOptions.keySet());

        for(Integer k: keys) {
            ConfigurationItem item = new ConfigurationItem(k);
            item.setTitle(isoOptions.get(k));

            items.add(item);
        }

        setSelectionItems(items);
        // Selects the item matching the source's current ISO.
        setSelectedIdentifier(this.source.getIso());
    }

    public IsoSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
