package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import app.media.Localizer;
import app.media.MediaFileManager;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.welvilin.stopmotionstudio.ui.configuration.WrapContentView;

/**
 * Shape/Text selection view.
 *
 */

public class ShapeSelectionView extends WrapContentView {
    // Shape selection listener
    public interface ShapeSelectionListener {
        /**
         * Receives the LabelPair of the chosen item: primary is the glyph and secondary is the
         * font name.
         */
        void onShapeSelected(LabelPair text);
    }

    /*
        Internal variables
     */
    private ShapeSelectionListener listener;

    /**
     * Constructor
     * @param context   App context.
     * @param attrSet   XML view attibutes.
     * @param pairs     Shape pairs.
     */
    public ShapeSelectionView(Context context, AttributeSet attrSet, List<LabelPair> pairs) {
        // Wraps every pair in one item, keeping the list order.
        super(context, attrSet);

        List<ConfigurationItem> items = new ArrayList<>();

        // Wrap each shape pair in an item
        for (LabelPair pair : pairs) {
            ConfigurationItem item = new ConfigurationItem(pair);
            items.add(item);
        }

        // Finish
        this.setSelectionItems(items);
        // Requires a non-empty pairs list, because get(0) throws on an empty one. The first pair
        // starts out selected.
        this.setSelectedIdentifier(items.get(0).getData());
    }

    /**
     * Returns the thumbnail of an item.
     *
     * @param item  Item you want to create the thumbnail for.
     * @return  Returns the thumbnail of an item.
     */
    @Override
    public Bitmap getThumbnail(ConfigurationItem item) {

        // Create the thumbnail bitmap
        Bitmap textBitmap = Bitmap.createBitmap(this.getItemWidth(), this.getItemHeight(), Bitmap.Config.ARGB_8888);
        // The thumbnail bitmap matches the item size, and a new one is built on every call.
        Canvas canvas = new Canvas(textBitmap);

        // Prepare text paint. Format and position of text
        Paint thumbnailTxtPaint = new TextPaint();
        thumbnailTxtPaint.setAntiAlias(true);
        thumbnailTxtPaint.setDither(true);
        thumbnailTxtPaint.setColor(Color.WHITE);
        // Starting at the full item height lets the fitting loop below only shrink the text.
        thumbnailTxtPaint.setTextSize(this.getItemHeight());
        thumbnailTxtPaint.setTextAlign(Paint.Align.CENTER);

        LabelPair data = (LabelPair) item.getData();

        // The font name is compared case-insensitively. This font starts at 60% of the item
        // height, for example 52.8 for an item 88 high.
        if (data.secondary.compareToIgnoreCase("symbols-rock") == 0) {
            thumbnailTxtPaint.setTextSize(this.getItemHeight() * 0.6f);
        }

        // Setup font.
        thumbnailTxtPaint.setTypeface(MediaFileManager.getInstance().loadTypeface(data.secondary));

        // Resize the text if it is too long.
        float max = thumbnailTxtPaint.measureText(data.primary);

        // Make the text fit in the available bounds.
        while (max > textBitmap.getWidth()) {
            // Shrinks one unit at a time until the glyph is no wider than the bitmap.
            thumbnailTxtPaint.setTextSize(thumbnailTxtPaint.getTextSize() - 1);
            max = thumbnailTxtPaint.measureText(data.primary);
        }

        // Ascent is negative and descent positive, so h is negative for most fonts. For example,
        // ascent -70 and descent 20 give h = -50.
        float h = thumbnailTxtPaint.descent() + thumbnailTxtPaint.ascent();

        // Calculate position of text.
        int x = (canvas.getWidth() / 2);
        // Offsetting the baseline by -h/2 centres the glyph vertically. With a height of 88 and h
        // = -50, y = 44 + 25 = 69.
        int y = (int)((canvas.getHeight() / 2) - h / 2);
        // Draw the text.
        canvas.drawText(data.primary,  x, y, thumbnailTxtPaint);

        return textBitmap;
    }

    /**
     * Get the item label that has to be displayed to the user.
     *
     * @param item  Item you want to get a label for.
     * @return  Return the item label that has to be displayed to the user.
     */
    @Override
    protected String getItemLabel(ConfigurationItem item) {
        // Every item gets the same label, whatever shape it holds.
        return Localizer.translate("Shape");
    }

    /**
     * This is called when an item is selected.
     *
     * @param item  Item you selected.
     */
    @Override
    protected void onItemSelected(ConfigurationItem item) {
        if (listener != null) {
            // The cast holds because the constructor stores only LabelPair data.
            listener.onShapeSelected((LabelPair) item.getData());
        }
    }

    /**
     * Get feature ID for an ConfigurationItem.
     *
     * @param item  Item you want to get the featureID for.
     * @return  Return the feature ID for an ConfigurationItem.
     */
    @Override
    protected String featureIdOf(ConfigurationItem item) {
        // All shapes share one feature ID, so they are gated together.
        return getFeatureID();
    }

    /**
     * Feature ID.
     *
     * @return  Return feature ID.
     */
    @Override
    protected String getFeatureID() {
        return "stopmotion_moviethemes";
    }

    /**
     * Set listener for shape selection.
     *
     * @param listener  Listener for shape selection.
     */
    public void setShapeSelectionViewListener(ShapeSelectionListener listener) {
        // Only one listener is kept; setting a new one replaces the old one.
        this.listener = listener;
    }
}
