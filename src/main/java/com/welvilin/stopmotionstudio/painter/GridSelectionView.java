package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import app.media.Localizer;
import app.media.Size2;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.welvilin.stopmotionstudio.ui.configuration.WrapContentView;

/**
 * Grid selection view.
 *
 */

public class GridSelectionView extends WrapContentView {

    public interface GridSelectionListener {
        /**
         * Receives the item data, a count of rows and columns from 2 to 6.
         */
        void onGridSelected(int grid);
    }

    /*
        Internal variables
     */
    private GridGuideLayer gridView;
    private GridSelectionListener listener;

    /**
     * Grid selection view.
     * @param context   Current context.
     * @param attrSet   XML view attributes.
     */
    public GridSelectionView(Context context, AttributeSet attrSet) {
        super(context, attrSet);

        // Create Items
        List<ConfigurationItem> items = new ArrayList<>();

        Size2 size = new Size2(152, 88);
        // This layer is used only as a renderer for thumbnails and is never added to the view.
        this.gridView = new GridGuideLayer(context, size);

        // Add items
        for( int mode = 2; mode <= 6; mode++ ) {
            // Modes 2 to 6 give five items, and each item's data is the boxed count.
            ConfigurationItem item = new ConfigurationItem(mode);
            items.add(item);
        }

        // Set items
        this.setSelectionItems(items);
        // Set properties
        this.title = Localizer.translate("Grid");
    }

    /**
     * Returns the thumbnail of an item.
     *
     * @param item  Item you want to create the thumbnail for.
     * @return  Returns the thumbnail of an item.
     */
    @Override
    public Bitmap getThumbnail(ConfigurationItem item) {
        // Must match the item size. For a width of 152 and a count of 3, the column step is about
        // 50.67.
        Size2 size = new Size2(152, 88);
        // A transparent background with white lines at 2 px width.
        return this.gridView.renderGrid((Integer)item.getData(), size,"#FFFFFF", "#00000000", 2);
    }

    /**
     * This is called when an item is selected.
     *
     * @param item  Item you selected.
     */
    @Override
    protected void onItemSelected(ConfigurationItem item) {
        if (listener != null) {
            // The cast holds because the constructor stores only Integer data.
            listener.onGridSelected((Integer)item.getData());
        }
    }

    /**
     * Set currently selected grid.
     *
     * @param mode  Grid you want to set.
     */
    public void setGrid(int mode) {
        // Selection is by value, so only 2 to 6 correspond to an item.
        this.setSelectedIdentifier(mode);
    }

    /**
     * Set listener for grid selection.
     *
     * @param listener  Listener for grid selection view.
     */
    public void setPainterGuideGridSelectionListener(GridSelectionListener listener) {
        // Only one listener is kept; setting a new one replaces the old one.
        this.listener = listener;
    }
}
