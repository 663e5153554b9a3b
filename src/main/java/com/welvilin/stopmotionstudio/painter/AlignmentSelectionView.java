package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.welvilin.stopmotionstudio.ui.configuration.WrapContentView;

import java.util.ArrayList;
import java.util.List;

import app.media.Localizer;

/**
 * Text alignment selection view.
 *
 */

public class AlignmentSelectionView extends WrapContentView {

    public interface AlignmentSelectionListener {
        /**
         * Receives the TextAlignment stored as the chosen item's data.
         */
        void onAlignmentSelected(TextLayer.TextAlignment alignment);
    };

    /*
        Internal variables.
     */
    private AlignmentSelectionListener listener;

    /**
     * Text Alignment Selection View.
     *
     * @param context   Current context.
     * @param attrSet   Current view attributes.
     */
    public AlignmentSelectionView(Context context, AttributeSet attrSet) {
        super(context, attrSet);

        // Create Items
        List<ConfigurationItem> items = new ArrayList<>();

        // Items are added in the order centre, left, right. Each item's data is the enum value
        // that setTextAlignment selects by.
        ConfigurationItem centeredItem = new ConfigurationItem(TextLayer.TextAlignment.Center);
        centeredItem.setTitle(Localizer.translate("Align Center"));
        // Uses a drawable resource for the icon, unlike the rendered previews in the other
        // selection views.
        centeredItem.setIconRes(R.drawable.ic_format_align_center);
        items.add(centeredItem);

        ConfigurationItem alignLeftItem = new ConfigurationItem(TextLayer.TextAlignment.Left);
        alignLeftItem.setTitle(Localizer.translate("Align Left"));
        alignLeftItem.setIconRes(R.drawable.ic_format_align_left);
        items.add(alignLeftItem);

        ConfigurationItem alignRightItem = new ConfigurationItem(TextLayer.TextAlignment.Right);
        alignRightItem.setTitle(Localizer.translate("Align Right"));
        alignRightItem.setIconRes(R.drawable.ic_format_align_right);
        items.add(alignRightItem);

        // Set items
        this.setSelectionItems(items);
        // Set properties
        this.title = Localizer.translate("Alignment");
    }

    /**
     * This is called when an item is selected.
     *
     * @param item  Item you selected.
     */
    @Override
    protected void onItemSelected(ConfigurationItem item) {
        if (listener != null) {
            // The cast holds because every item created above carries a TextAlignment.
            listener.onAlignmentSelected((TextLayer.TextAlignment)item.getData());
        }
    }

    /**
     * Set text alignment.
     * @param alignment  Text alignment you want to set.
     */
    public void setTextAlignment(TextLayer.TextAlignment alignment) {
        // Selects by enum value, so all three alignments match an item.
        this.setSelectedIdentifier(alignment);
    }

    /**
     * Set text alignment selection listener.
     * @param listener Text alignment selection listener.
     */
    public void setTextAlignmentSelectionViewListener(AlignmentSelectionListener listener) {
        // Only one listener is kept; setting a new one replaces the old one.
        this.listener = listener;
    }
}
