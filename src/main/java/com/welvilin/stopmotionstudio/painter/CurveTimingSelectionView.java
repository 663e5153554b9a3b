package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import app.media.Localizer;
import app.media.Size2;
import app.painter.Curve;
import app.painter.CurveFactory;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.welvilin.stopmotionstudio.ui.configuration.WrapContentView;

/**
 * Class for selecting the timing of a guide curve
 *
 */

public class CurveTimingSelectionView extends WrapContentView {

    /**
     * Receives the CurveType stored as the data of the chosen item.
     */
    public interface CurveTimingSelectionListener {
        void onTimingSelected(Curve.CurveType type);
    };

    /*
        Internal listeners
     */
    private CurveTimingSelectionListener listener;

    /**
     *  Constructor
     * @param context   App context.
     * @param attrSet   XML view attributes.
     */
    public CurveTimingSelectionView(Context context, AttributeSet attrSet) {
        // Items are built in the constructor, so the list is fixed for the life of the view.
        super(context, attrSet);

        // Each item's data is a CurveType. setTiming selects by that value, and onItemSelected
        // casts it back.
        List<ConfigurationItem> items = new ArrayList<>();
        CurveFactory factory = new CurveFactory();
        // Every preview is rendered at 152x88, the same item size GridSelectionView uses.
        Size2 size = new Size2(152, 88);

        // Create items
        ConfigurationItem linearItem = new ConfigurationItem(Curve.CurveType.Linear);
        // Titles come from Localizer.lookup, while the view title below uses Localizer.translate.
        linearItem.setTitle(Localizer.lookup("Linear"));
        // The preview is rendered once here and returned unchanged by getThumbnail.
        linearItem.setIcon(factory.renderPreview(Curve.CurveType.Linear, size));
        items.add(linearItem);

        ConfigurationItem easeInItem = new ConfigurationItem(Curve.CurveType.EaseIn);
        easeInItem.setTitle(Localizer.lookup("Ease In"));
        easeInItem.setIcon(factory.renderPreview(Curve.CurveType.EaseIn, size));
        items.add(easeInItem);

        ConfigurationItem easeOutItem = new ConfigurationItem(Curve.CurveType.EaseOut);
        easeOutItem.setTitle(Localizer.lookup("Ease Out"));
        easeOutItem.setIcon(factory.renderPreview(Curve.CurveType.EaseOut, size));
        items.add(easeOutItem);

        ConfigurationItem easeInAndOutItem = new ConfigurationItem(Curve.CurveType.EaseInAndOut);
        easeInAndOutItem.setTitle(Localizer.lookup("Ease In and Out"));
        easeInAndOutItem.setIcon(factory.renderPreview(Curve.CurveType.EaseInAndOut, size));
        items.add(easeInAndOutItem);

        ConfigurationItem easeOutAndInItem = new ConfigurationItem(Curve.CurveType.EaseOutAndIn);
        easeOutAndInItem.setTitle(Localizer.lookup("Ease Out and In"));
        easeOutAndInItem.setIcon(factory.renderPreview(Curve.CurveType.EaseOutAndIn, size));
        items.add(easeOutAndInItem);

        // Set items
        this.setSelectionItems(items);

        // Set properties
        this.title = Localizer.translate("Timing");
    }

    /**
     * This is called when an item is selected.
     *
     * @param item   Item selected.
     */
    @Override
    protected void onItemSelected(ConfigurationItem item) {
        // Selections made before a listener is set are not reported.
        if (listener != null) {
            // The cast holds because every item created above carries a CurveType.
            listener.onTimingSelected((Curve.CurveType) item.getData());
        }
    }

    /**
     * Get thumbnail of item.
     *
     * @param item   Item you want to create the thumbnail for.
     */
    @Override
    public Bitmap getThumbnail(ConfigurationItem item) {
        // Returns the icon set in the constructor; nothing is rendered on each call.
        return item.getIcon();
    }

    /**
     * Set listener for curve timing selection.
     *
     * @param listener   Listener for curve timing selection.
     */
    public void setPainterGuideCurveTimingSelectionViewListener(CurveTimingSelectionListener listener) {
        // Only one listener is kept; setting a new one replaces the old one.
        this.listener = listener;
    }

    /**
     * Set curve timing.
     *
     * @param type   Curve type you want to set.
     */
    public void setTiming(Curve.CurveType type) {
        // Selection is by CurveType value, so only the five types added above match an item.
        setSelectedIdentifier(type);
    }
}
