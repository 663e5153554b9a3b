/*
 * Offers a strip of 14 movie effects, with item orders 0 to 13. Order 0 shows a fixed asset as its
 * thumbnail, and every other item shows a filtered copy of a sample picture. That sample is loaded
 * once into sampleBitmap and reused for all later thumbnails, and a subclass may replace it before
 * thumbnails are drawn. Selecting an item forwards its integer data to the registered listener, if
 * there is one.
 */
package com.welvilin.stopmotionstudio.frameeditor.projectsettings;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import app.media.DeviceInfo;
import app.media.FilterHelper;
import app.media.Localizer;
import app.media.MediaFileManager;
import app.media.Size2;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.welvilin.stopmotionstudio.ui.configuration.WrapContentView;

public class MovieEffectSelectionView extends WrapContentView {

    public MovieEffectSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Each item is built with its loop index and is also given that index as its order, so the
        // two values match.
        List<ConfigurationItem> items = new ArrayList<ConfigurationItem>();
        for (int i = 0; i < 14; i++) {
            ConfigurationItem item = new ConfigurationItem(i);
            item.setOrder(i);
            items.add(item);
        }
        this.setSelectionItems(items);
    }

    /**
     * Shared source image for the filtered thumbnails. It is null until first needed or until a
     * subclass sets it.
     */
    public Bitmap sampleBitmap = null;

    @Override
    public Bitmap getThumbnail(ConfigurationItem item) {
        int order = item.getOrder();
        // Thumbnails are 1.8 times as wide as they are tall. For example, if dpToPx(48) returns
        // 96, the size is 172.8 by 96 pixels.
        Size2 iconSize = new Size2(1.8 * DeviceInfo.dpToPx(48), DeviceInfo.dpToPx(48));
        if (order == 0) {
            Bitmap image = MediaFileManager.getInstance().loadImageAsset("edit_effect_0.png", iconSize);
            return image;
        } else {
            // Loaded lazily on the first non-zero item and then cached, so one decode serves all
            // thirteen filtered thumbnails.
            if (sampleBitmap == null) {
                Bitmap image = MediaFileManager.getInstance().loadImageAsset("edit_effect_sample.jpg", iconSize);
                sampleBitmap = image;
            }
            FilterHelper filter = new FilterHelper();
            // Each call builds a new filtered bitmap, with sampleBitmap passed in as the input and
            // the item's data as the filter number.
            Bitmap image = filter.applyFilter(sampleBitmap, (Integer) item.getData());
            return image;
        }
    }

    @Override
    protected String getItemLabel(ConfigurationItem item) {

        // Every item gets the same translated label.
        return Localizer.translate("Filter");
    }

    private MovieEffectSelectionViewListener listener;

    @Override
    protected void onItemSelected(ConfigurationItem item) {
        // Without a registered listener, a selection has no effect here.
        if (listener != null) {
            listener.onEffectSelected((Integer) item.getData());
        }
    }

    @Override
    protected String getFeatureID() {
        return "stopmotion_movieeffects";
    }

    public void setEffect(int index) {
        this.setSelectedIdentifier(index);
    }

    public interface MovieEffectSelectionViewListener {
        void onEffectSelected(int effect);
    }

    public void setMovieEffectSelectionViewListener(MovieEffectSelectionViewListener listener) {
        this.listener = listener;
    }
}
