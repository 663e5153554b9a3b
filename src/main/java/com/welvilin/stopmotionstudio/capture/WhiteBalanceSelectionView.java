package com.welvilin.stopmotionstudio.capture;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.welvilin.stopmotionstudio.ui.configuration.WrapContentView;

import java.util.ArrayList;
import java.util.List;

import app.media.Localizer;

/**
 * Lists the white balance modes the controller supports, each with its own icon and the
 * controller's label.
 */
public class WhiteBalanceSelectionView extends WrapContentView {

    private CaptureSource cameraController;

    public WhiteBalanceSelectionView(Context context,
                                     AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onItemSelected(ConfigurationItem item) {
        // The base handling runs first, then the controller is switched to the chosen mode.
        super.onItemSelected(item);
        cameraController.setWhiteBalance((CaptureSource.WhiteBalanceMode) item.getData());
    }

    public void populateWhiteBalances(CaptureSource cameraController) {
        // Kept for onItemSelected(), so this must be called before any selection.
        this.cameraController = cameraController;
        List<CaptureSource.WhiteBalanceMode> wbModes = cameraController.getWhiteBalanceOptions();

        ArrayList<ConfigurationItem> items = new ArrayList<>();
        // Items follow the controller's list order. A mode with no case below is skipped silently,
        // and a repeated mode yields repeated items.
        for (CaptureSource.WhiteBalanceMode mode : wbModes) {
            switch (mode) {
                case AutoWhiteBalance:
                    ConfigurationItem i = new ConfigurationItem(mode);
                    i.setIconRes(R.drawable.ic_wb_auto);
                    // The label comes from the controller's map, and a mode missing there gets a
                    // null title.
                    i.setTitle(this.cameraController.getWhiteBalanceLabels().get(mode));
                    items.add(i);
                    break;
                case Locked:
                    ConfigurationItem i2 = new ConfigurationItem(mode);
                    i2.setIconRes(R.drawable.ic_wb_locked);
                    i2.setTitle(this.cameraController.getWhiteBalanceLabels().get(mode));
                    items.add(i2);
                    break;
                case Cloudy:
                    ConfigurationItem i3 = new ConfigurationItem(mode);
                    i3.setIconRes(R.drawable.ic_wb_cloudy);
                    i3.setTitle(this.cameraController.getWhiteBalanceLabels().get(mode));
                    items.add(i3);
                    break;
                case Daylight:
                    ConfigurationItem i4 = new ConfigurationItem(mode);
                    i4.setIconRes(R.drawable.ic_wb_daylight);
                    i4.setTitle(this.cameraController.getWhiteBalanceLabels().get(mode));
                    items.add(i4);
                    break;
                case Fluorescent:
                    ConfigurationItem i5 = new ConfigurationItem(mode);
                    i5.setIconRes(R.drawable.ic_wb_fluorescent);
                    i5.setTitle(this.cameraController.getWhiteBalanceLabels().get(mode));
                    items.add(i5);
                    break;
                case Incandescent:
                    ConfigurationItem i6 = new ConfigurationItem(mode);
                    i6.setIconRes(R.drawable.ic_wb_incandescent);
                    i6.setTitle(this.cameraController.getWhiteBalanceLabels().get(mode));
                    items.add(i6);
                    break;
                case Sunrise:
                    ConfigurationItem i7 = new ConfigurationItem(mode);
                    i7.setIconRes(R.drawable.ic_wb_sunrise);
                    i7.setTitle(this.cameraController.getWhiteBalanceLabels().get(mode));
                    items.add(i7);
                    break;
                case Warm_Fluorescent:
                    ConfigurationItem i8 = new ConfigurationItem(mode);
                    i8.setIconRes(R.drawable.ic_wb_warm_fluorescent);
                    i8.setTitle(this.cameraController.getWhiteBalanceLabels().get(mode));
                    items.add(i8);
                    break;
                case Overcast:
                    ConfigurationItem i9 = new ConfigurationItem(mode);
                    i9.setIconRes(R.drawable.ic_wb_overcast);
                    i9.setTitle(this.cameraController.getWhiteBalanceLabels().get(mode));
                    items.add(i9);
                    break;
                case Shade:
                    ConfigurationItem i10 = new ConfigurationItem(mode);
                    i10.setIconRes(R.drawable.ic_wb_shade);
                    i10.setTitle(this.cameraController.getWhiteBalanceLabels().get(mode));
                    items.add(i10);
                    break;
                case Twilight:
                    ConfigurationItem i11 = new ConfigurationItem(mode);
                    // Twilight uses ic_twilight rather than an ic_wb_ resource.
                    i11.setIconRes(R.drawable.ic_twilight);
                    i11.setTitle(this.cameraController.getWhiteBalanceLabels().get(mode));
                    items.add(i11);
                    break;
            }
        }

        this.setSelectionItems(items);

        // Marks the controller's current mode as selected.
        this.setSelectedIdentifier(cameraController.getWhiteBalance());

        this.title = Localizer.translate("White Balance");
    }
}
