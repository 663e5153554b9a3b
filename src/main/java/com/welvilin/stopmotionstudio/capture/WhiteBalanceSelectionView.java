/*
 * Lists the white balance modes a CaptureSource reports as selectable items and applies a pick
 * back to that source. Each item gets an icon chosen per mode and a title from the source's label
 * map. populateWhiteBalances stores the source, so it must run before any pick reaches
 * onItemSelected. Items follow the order of getWhiteBalanceOptions, and a mode with no case in the
 * switch gets no item.
 */
package com.welvilin.stopmotionstudio.capture;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.welvilin.stopmotionstudio.ui.configuration.WrapContentView;

import java.util.ArrayList;
import java.util.List;

import app.media.Localizer;

public class WhiteBalanceSelectionView extends WrapContentView {

    /**
     * Set by populateWhiteBalances. Picks write to it, and the current mode is read from it.
     */
    private CaptureSource cameraController;

    public WhiteBalanceSelectionView(Context context,
                                     AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onItemSelected(ConfigurationItem item) {
        // WrapContentView handles the pick first, then the mode is applied to the camera.
        super.onItemSelected(item);
        // The data is the WhiteBalanceMode given to the item when it was built.
        cameraController.setWhiteBalance((CaptureSource.WhiteBalanceMode) item.getData());
    }

    public void populateWhiteBalances(CaptureSource cameraController) {
        this.cameraController = cameraController;
        // This list sets the item order, and each entry that matches a case adds one item, so a
        // repeated mode would give a repeated item.
        List<CaptureSource.WhiteBalanceMode> wbModes = cameraController.getWhiteBalanceOptions();

        ArrayList<ConfigurationItem> items = new ArrayList<>();
        for (CaptureSource.WhiteBalanceMode mode : wbModes) {
            // The switch has no default branch, so a mode not named here is left out of the list
            // without notice.
            switch (mode) {
                case AutoWhiteBalance:
                    // Each item's identifier is the mode itself, which is what
                    // setSelectedIdentifier matches below and what onItemSelected casts back. The
                    // cases differ only in their icon.
                    ConfigurationItem autoItem = new ConfigurationItem(mode);
                    autoItem.setIconRes(R.drawable.ic_wb_auto);
                    // The label map is fetched again for each item, and a mode missing from it
                    // gets a null title.
                    autoItem.setTitle(this.cameraController.getWhiteBalanceLabels().get(mode));
                    items.add(autoItem);
                    break;
                case Locked:
                    ConfigurationItem lockedItem = new ConfigurationItem(mode);
                    lockedItem.setIconRes(R.drawable.ic_wb_locked);
                    lockedItem.setTitle(this.cameraController.getWhiteBalanceLabels().get(mode));
                    items.add(lockedItem);
                    break;
                case Cloudy:
                    ConfigurationItem cloudyItem = new ConfigurationItem(mode);
                    cloudyItem.setIconRes(R.drawable.ic_wb_cloudy);
                    cloudyItem.setTitle(this.cameraController.getWhiteBalanceLabels().get(mode));
                    items.add(cloudyItem);
                    break;
                case Daylight:
                    ConfigurationItem daylightItem = new ConfigurationItem(mode);
                    daylightItem.setIconRes(R.drawable.ic_wb_daylight);
                    daylightItem.setTitle(this.cameraController.getWhiteBalanceLabels().get(mode));
                    items.add(daylightItem);
                    break;
                case Fluorescent:
                    ConfigurationItem fluorescentItem = new ConfigurationItem(mode);
                    fluorescentItem.setIconRes(R.drawable.ic_wb_fluorescent);
                    fluorescentItem.setTitle(this.cameraController.getWhiteBalanceLabels().get(mode));
                    items.add(fluorescentItem);
                    break;
                case Incandescent:
                    ConfigurationItem incandescentItem = new ConfigurationItem(mode);
                    incandescentItem.setIconRes(R.drawable.ic_wb_incandescent);
                    incandescentItem.setTitle(this.cameraController.getWhiteBalanceLabels().get(mode));
                    items.add(incandescentItem);
                    break;
                case Sunrise:
                    ConfigurationItem sunriseItem = new ConfigurationItem(mode);
                    sunriseItem.setIconRes(R.drawable.ic_wb_sunrise);
                    sunriseItem.setTitle(this.cameraController.getWhiteBalanceLabels().get(mode));
                    items.add(sunriseItem);
                    break;
                case Warm_Fluorescent:
                    ConfigurationItem warmFluorescentItem = new ConfigurationItem(mode);
                    warmFluorescentItem.setIconRes(R.drawable.ic_wb_warm_fluorescent);
                    warmFluorescentItem.setTitle(this.cameraController.getWhiteBalanceLabels().get(mode));
                    items.add(warmFluorescentItem);
                    break;
                case Overcast:
                    ConfigurationItem overcastItem = new ConfigurationItem(mode);
                    overcastItem.setIconRes(R.drawable.ic_wb_overcast);
                    overcastItem.setTitle(this.cameraController.getWhiteBalanceLabels().get(mode));
                    items.add(overcastItem);
                    break;
                case Shade:
                    ConfigurationItem shadeItem = new ConfigurationItem(mode);
                    shadeItem.setIconRes(R.drawable.ic_wb_shade);
                    shadeItem.setTitle(this.cameraController.getWhiteBalanceLabels().get(mode));
                    items.add(shadeItem);
                    break;
                case Twilight:
                    ConfigurationItem twilightItem = new ConfigurationItem(mode);
                    twilightItem.setIconRes(R.drawable.ic_twilight);
                    twilightItem.setTitle(this.cameraController.getWhiteBalanceLabels().get(mode));
                    items.add(twilightItem);
                    break;
            }
        }

        this.setSelectionItems(items);

        // Highlights the item that matches the source's current mode.
        this.setSelectedIdentifier(cameraController.getWhiteBalance());

        // A fixed label, not the selected mode's name.
        this.title = Localizer.translate("White Balance");
    }
}
