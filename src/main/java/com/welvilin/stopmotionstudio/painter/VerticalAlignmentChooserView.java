/*
 * Offers four vertical alignments as selectable items. Each item's data is its VerticalAlignment
 * value, which onItemSelected forwards to the listener. setVerticalAlignment marks an item
 * selected by that same value.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.welvilin.stopmotionstudio.ui.configuration.WrapContentView;

import java.util.ArrayList;

import app.media.Localizer;

public class VerticalAlignmentChooserView extends WrapContentView {

    /**
     * Null until set; selections are ignored until then.
     */
    private VerticalAlignmentListener listener;

    public VerticalAlignmentChooserView(Context context, AttributeSet attrs) {
        super(context, attrs);

        ArrayList<ConfigurationItem> items = new ArrayList<ConfigurationItem>();

        // None
        ConfigurationItem item0 = new ConfigurationItem(PainterLayer.VerticalAlignment.None);
        item0.setTitle(Localizer.translate("None"));
        item0.setIconRes(R.drawable.ic_none);
        items.add(item0);

        // Center
        ConfigurationItem item1 = new ConfigurationItem(PainterLayer.VerticalAlignment.Center);
        item1.setIconRes(R.drawable.ic_vertical_align_center);
        item1.setTitle(Localizer.translate("Align Center"));
        items.add(item1);

        // Top
        ConfigurationItem item2 = new ConfigurationItem(PainterLayer.VerticalAlignment.Top);
        item2.setTitle(Localizer.translate("Align Top"));
        item2.setIconRes(R.drawable.ic_vertical_align_top);
        items.add(item2);

        // Bottom
        ConfigurationItem item3 = new ConfigurationItem(PainterLayer.VerticalAlignment.Botton);
        item3.setTitle(Localizer.translate("Align Bottom"));
        item3.setIconRes(R.drawable.ic_vertical_align_bottom);
        items.add(item3);

        // List order is display order: None, Center, Top, then Bottom.
        setSelectionItems(items);
        // Sets the inherited title field after the items are in place.
        title = Localizer.translate("Alignment");
    }

    @Override
    protected void onItemSelected(ConfigurationItem item) {
        if (listener != null) {
            // The cast holds because all four items carry a VerticalAlignment as data.
            listener.onVerticalAlignmentChanged((PainterLayer.VerticalAlignment) item.getData());
        }
    }

    public void setVerticalAlignment(PainterLayer.VerticalAlignment alignment) {
        // Passes the enum value as the identifier, the same value each item carries as its data.
        // This marks the selection without calling the listener itself.
        setSelectedIdentifier(alignment);
    }

    public void setVerticalAlignmentSelectionViewListener(VerticalAlignmentListener listener) {
        this.listener = listener;
    }

    public interface VerticalAlignmentListener {
        public void onVerticalAlignmentChanged(PainterLayer.VerticalAlignment alignment);
    }
}
