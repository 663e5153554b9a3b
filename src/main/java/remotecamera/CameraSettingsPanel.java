/*
 * Builds a three-tab configuration panel: the device welcome text, the manual URL instructions and
 * the preview quality picker. Each tab view is created on first use and cached. On every visit it
 * is refilled from deviceName, deviceUrl or the stored preference. The callers must set deviceName
 * and deviceUrl before the tabs are shown. The right button opens the remote camera settings
 * activity and closes the panel.
 */
package remotecamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welvilin.remotecamera.CARemoteCameraSettingsActivity;
import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.ui.CAToggleButton;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;

import java.util.ArrayList;
import java.util.List;

import app.media.Localizer;

public class CameraSettingsPanel extends ConfigurationContent {

    private DeviceNameView deviceNameView;
    private DeviceUrlView deviceUrlView;
    private PreviewQualityPicker previewQualityView;

    public CameraSettingsPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean hasCancelButton() {
        return false;
    }

    @Override
    public int getTabCount() {
        return 3;
    }
    @Override
    public int getTabIconRes(int tab) {
        // The list index is the tab number, so tabs 0 to 2 map to help, wifi and settings icons;
        // any other tab throws IndexOutOfBoundsException.
        List<Integer> iconResources = new ArrayList<Integer>();
        iconResources.add(R.drawable.ic_help);
        iconResources.add(R.drawable.ic_wifi);
        iconResources.add(R.drawable.ic_settings);
        return iconResources.get(tab);
    }

    /**
     * The context must be an Activity for the cast to succeed. Request code 2587 identifies the
     * result in that activity's onActivityResult. The panel is closed right after the activity is
     * launched.
     */
    private void openSettings(View view) {
        // Open the remote camera settings.
        Intent helpActivity= new Intent(getContext(), CARemoteCameraSettingsActivity.class);
        ((Activity)getContext()).startActivityForResult(helpActivity,2587);
        contentListener.onClose();
    }

    public String deviceName;
    public String deviceUrl;

    @Override
    public ViewGroup getTabContent(int tab) {
        // The shared right button is reconfigured and its listener replaced on every tab request,
        // so it behaves the same on every tab.
        this.rightButton.setVisibility(View.VISIBLE);
        this.rightButton.setText(Localizer.lookup("Settings"));
        CAToggleButton button = this.rightButton;
        button.tintAllStates = false;
        button.setTintColor(getResources().getColor(R.color.secondColor));
        this.rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openSettings(view);
            }
        });

        // Cached views keep their state between tab switches; only their text or items are
        // refreshed.
        switch (tab) {
            case 0: {
                if ( deviceNameView == null ) {
                    deviceNameView = new DeviceNameView(getContext(),null);
                }
                deviceNameView.setDeviceName(deviceName);
                return deviceNameView;
            }
            case 1: {
                if ( deviceUrlView == null ) {
                    deviceUrlView = new DeviceUrlView(getContext(),null);
                }
                deviceUrlView.setDeviceURL(this.deviceUrl);
                return deviceUrlView;
            }
            case 2: {
                if ( previewQualityView == null ) {
                    previewQualityView = new PreviewQualityPicker(getContext(),null);
                }
                previewQualityView.populatePickerItems();
                return previewQualityView;
            }


        }
        // Tab numbers outside 0 to 2 get no content.
        return null;
    }
}
