/*
 * Offers the four text styles as selectable items, each shown as a thumbnail of "ABC" drawn in
 * white in that style. Each item carries its TextLayer.TextStyle as data. A selection is reported
 * through the listener, and setTextStyle marks an item as selected by that same enum value.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import app.media.Localizer;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.welvilin.stopmotionstudio.ui.configuration.WrapContentView;

/**
 * TextStyleSelectionView
 *
 * This class implements the view to select the text drawing style.
 */
public class TextStyleSelectionView extends WrapContentView {

    // callback listener
    private TextStyleSelectionListener styleListener;

    public interface TextStyleSelectionListener {
        void onStyleSelected(TextLayer.TextStyle style);
    }

    /**
     * Main constructor
     *
     * @param context Android context.
     * @param attrs Android attribute set.
     */
    public TextStyleSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        List<ConfigurationItem> items = new ArrayList<ConfigurationItem>();
        items.add(new ConfigurationItem(TextLayer.TextStyle.Regular));
        items.add(new ConfigurationItem(TextLayer.TextStyle.Italic));
        items.add(new ConfigurationItem(TextLayer.TextStyle.Bold));
        items.add(new ConfigurationItem(TextLayer.TextStyle.Bold_Italic));
        setSelectionItems(items);
    }

    /**
     * See superclass for details.
     */
    @Override
    public Bitmap getThumbnail(ConfigurationItem item) {

        // The thumbnail bitmap matches the item cell size.
        Bitmap bitmap = Bitmap.createBitmap(this.getItemWidth(), this.getItemHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        TextPaint textPaint = new TextPaint();
        Paint paint = (Paint) textPaint;
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.WHITE);
        // Text height is three quarters of the cell height, so a 40 px cell gives 30 px text.
        paint.setTextSize(this.getItemHeight() * 0.75f);
        paint.setTextAlign(Paint.Align.CENTER);
        Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        TextLayer.TextStyle style = (TextLayer.TextStyle)item.getData();
        // Regular has no case and keeps the NORMAL typeface set above.
        switch (style) {
            case Italic:
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
                break;
            case Bold:
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
                break;
            case Bold_Italic:
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
                break;
        }
        paint.setTypeface(typeface);
        // Align.CENTER centres the text horizontally on x. The baseline is half the height minus
        // the average of descent and the negative ascent; for height 40, ascent -22 and descent 6
        // it is 20 + 8 = 28, which centres the glyphs vertically.
        canvas.drawText(
                "ABC",
                canvas.getWidth() / 2,
                (int) (canvas.getHeight() / 2 - (textPaint.descent() + textPaint.ascent()) / 2),
                textPaint);

        return bitmap;
    }

    /**
     * See superclass for details.
     */
    @Override
    protected String getItemLabel(ConfigurationItem item) {
        // Every item gets the same localized label.
        return Localizer.translate("Style");
    }

    /**
     * See superclass for details.
     */
    @Override
    protected void onItemSelected(ConfigurationItem item) {
        // With no listener set, a selection changes nothing outside the view.
        if (this.styleListener != null) {
            this.styleListener.onStyleSelected((TextLayer.TextStyle)item.getData());
        }
    }

    /**
     * Set the text style.
     *
     * @param style The text style.
     */
    public void setTextStyle(TextLayer.TextStyle style) {
        // This works because the constructor stored each style enum as its item's data.
        this.setSelectedIdentifier(style);
    }

    /**
     * Set the listener for the text style selection.
     *
     * @param listener The listener.
     */
    public void setTextStyleSelectionViewListener(TextStyleSelectionListener listener) {
        this.styleListener = listener;
    }
}
