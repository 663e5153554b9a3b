/*
 * Builds the tabs of the capture configuration dialog from what the current capture source
 * supports. buildItems produces an ordered list of ConfigurationItem values from the source's
 * ranges and option lists, the camera mode stored in PreferenceStore and the interfaces the source
 * implements. getTabCount, getTabIconRes and getTabContent all index that list by tab number. Two
 * broadcast observers, registered in the constructor, call updateCaptureSource when a source is
 * selected or initialized. updateCaptureSource rebuilds the list, drops every cached tab view and
 * asks contentListener to reload the tabs. The observers stay registered until onCancel or onDone
 * runs.
 */
package com.welvilin.stopmotionstudio.capture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welvilin.remotecamera.R;
import app.capture.control.CaptureSourceRegistry;
import app.capture.control.CaptureSourceSelector;
import app.capture.control.ExposureCompensationSelector;
import app.capture.control.FocusSelector;
import app.capture.control.IsoSelector;
import app.capture.control.ShutterSelector;
import app.capture.control.ZoomSelector;
import app.media.AppLogger;
import app.media.BroadcastHelper;
import app.media.PreferenceStore;
import chromakey.BackgroundSelectionView;
import chromakey.ChromaKeyColorView;
import chromakey.ChromaKeySettings;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Configuration to setup the capture source.
 */
public class CaptureConfiguration extends ConfigurationContent {

    /**
     * Tab order comes from the order in which buildItems adds items, not from this declaration
     * order. The selection broadcast casts its "ForceViewAfterUpdate" value to this type.
     */
    private enum ConfigurationItem {
        Audio,
        WhiteBalance,
        Exposure,
        Focus,
        Iso,
        Shutter,
        Position,
        Source,
        Grid,
        Zoom,
        Mode,
        Chroma_Sensitivity,
        Chroma_Backdrop,
        Rotation
    }

    /**
     * All configurable items.
     */
    private List<ConfigurationItem> items;

    /**
     * Capture source selection view.
     */
    private CaptureSourceSelector sourceView;

    /**
     * Mode selection view.
     */
    private CameraModeSelectionView modeView;

    /**
     * Exposure selection view.
     */
    private ExposureCompensationSelector exposureView;

    /**
     * WhiteBalance selection view.
     */
    private WhiteBalanceSelectionView whiteBalanceView;

    /**
     * ISO selection view.
     */
    private IsoSelector isoView;

    /**
     * Shutter selection view.
     */
    private ShutterSelector shutterView;

    /**
     * Focus selection view.
     */
    private FocusSelector focusView;

    /**
     * Zoom selection view.
     */
    private ZoomSelector zoomView;

    /**
     * Chroma key sensitivity view.
     */
    private ChromaKeyColorView chromaSensitivityView;

    /**
     * Chroma key background view.
     */
    private BackgroundSelectionView chromaBackdropView;

    /**
     * Image orientation view.
     */
    private ImageOrientationSelectionView rotationView;

    /**
     * Forces a view to be visible.
     */
    ConfigurationItem forcedItem = null;

    /**
     * Current capture source.
     */
    private CaptureSource captureSource = null;

    /**
     * Default constructor.
     * @param context Current context.
     * @param attrs Default attributes.
     */
    public CaptureConfiguration(Context context, AttributeSet attrs, CaptureSource source) {
        super(context, attrs);
        this.captureSource = source;
        // A null or not-ready source yields a list holding only Source, so the dialog opens with a
        // single tab.
        this.items = buildItems(source);
        // Observers are registered with this object as the key, which is what
        // unregisterNotifications later passes to remove them.
        BroadcastHelper.registerObserver(this,getContext(),"DidSelectCaptureSourceNotification", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Cleared before the payload is read, so a forced item from an earlier selection
                // does not carry over. If the payload is missing it stays null and nothing is
                // refreshed.
                forcedItem = null;
                Hashtable<String,Object> info = (Hashtable<String,Object>)intent.getSerializableExtra("USER_DATA");
                if ( info != null ) {
                    // Set before updateCaptureSource runs, because that method selects the forced
                    // tab after reloading. A missing key leaves it null.
                    forcedItem = (ConfigurationItem)info.get("ForceViewAfterUpdate");
                    String name = (String)info.get("CAPTURESOURCE");
                    // If the lookup gives null, updateCaptureSource logs it and the tabs shrink to
                    // Source only.
                    CaptureSource source = CaptureSourceRegistry.getInstance().findSource(name);
                    updateCaptureSource(source);
                }
            }
        });
        // Unlike the selection observer, this one leaves forcedItem alone. A forced item kept from
        // the last selection is therefore selected again after initialization.
        BroadcastHelper.registerObserver(this,getContext(),"DidInitCaptureSourceNotification", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Hashtable<String,Object> info = (Hashtable<String,Object>)intent.getSerializableExtra("USER_DATA");
                if ( info != null ) {
                    String name = (String)info.get("CAPTURESOURCE");
                    CaptureSource source = CaptureSourceRegistry.getInstance().findSource(name);
                    updateCaptureSource(source);
                }
            }
        });

    }

    /**
     * Decides by the mode stored in the "CameraMode" preference, not by the source's own mode.
     * Default index 0 is AutoContinuous, which falls to the default branch, so no item is allowed
     * there. AutoLocked allows only Exposure, and Program allows Exposure, WhiteBalance and Focus.
     * Manual allows everything except Exposure, so Iso and Shutter are allowed only in Manual.
     */
    private boolean isAvailableInMode(CaptureConfiguration.ConfigurationItem item) {
        PreferenceStore ps = PreferenceStore.getInstance();
        int index = ps.readInt("CameraMode",0);
        // The stored value is an ordinal. A value of four or more is outside values() and throws
        // ArrayIndexOutOfBoundsException.
        CaptureSource.CameraMode cameraMode = CaptureSource.CameraMode.values()[index];
        switch (cameraMode) {
            case AutoLocked:
                if ( item == ConfigurationItem.Exposure )
                    return true;
                break;
            case Program:
                switch (item) {
                    case Exposure:
                    case WhiteBalance:
                    case Focus:
                        return true;
                    default:
                        return false;
                }
            case Manual:
                // In Manual, Iso, Shutter, Focus and WhiteBalance pass, while Exposure breaks out
                // to the final false.
                if ( item != ConfigurationItem.Exposure )
                    return true;
                break;
            default:
                return false;
        }
        return false;
    }

    /**
     * Rebuild configuration view if is needed.
     * @param value Intensity of the key;
     */
    private void refreshItems(int value) {
        // Only the counts are compared. Toggling chroma key adds or removes Chroma_Backdrop, which
        // changes the count by one and triggers a refresh. A change that keeps the count, such as
        // one item swapped for another, leaves the tabs as they were.
        List<ConfigurationItem> newItems = buildItems(captureSource);
        if ( newItems.size() != items.size() ) {
            items = newItems;
            // updateCaptureSource builds the list again and drops all cached views, including the
            // chroma view that triggered this call.
            updateCaptureSource(captureSource);
        }
    }

    /**
     * Build the items to configure the capture source.
     * @param inputCaptureSource The capture source.
     */
    private List<ConfigurationItem> buildItems(CaptureSource inputCaptureSource) {
        // Build the current tab view layout.
        List<ConfigurationItem> configurationItems = new ArrayList<ConfigurationItem>();

        // Source.
        configurationItems.add(ConfigurationItem.Source);

        // Modes and configuratios.
        CaptureSource captureSource = inputCaptureSource;
        // A missing or not-ready source still gets the Source tab, so the user can pick another
        // source.
        if ( captureSource == null || ( !captureSource.isReady() ) ) {
            AppLogger.logError("Capture source is not ready yet.");
            return configurationItems;
        }

        // Mode.
        if ( captureSource.getExposureOptions() != null ||
                captureSource.getFocusOptions() != null ||
                captureSource.getWhiteBalanceOptions() != null) {
            // Mode is added when any of the three option lists is non-null, even if that list is
            // empty.
            configurationItems.add(ConfigurationItem.Mode);
        }

        // WhiteBalance.
        if (captureSource.getWhiteBalanceOptions() != null && captureSource.getWhiteBalanceOptions().size() > 2) {
                // Needs at least three white balance modes. A source offering exactly two gets no
                // WhiteBalance tab.
                if ( isAvailableInMode(ConfigurationItem.WhiteBalance) ) {
                    configurationItems.add(ConfigurationItem.WhiteBalance);
                }
        }

        // Exposure.
        if ( captureSource.getMinExposureCompensation() != captureSource.getMaxExposureCompensation() ) {
            // A range is adjustable only when min and max differ. With the base class defaults of
            // 0 and 0 there is no Exposure tab.
            if ( isAvailableInMode(ConfigurationItem.Exposure) )
                configurationItems.add(ConfigurationItem.Exposure);
        }

        // Focus.
        if ( captureSource.getMinFocus() != captureSource.getMaxFocus() ) {
            if ( isAvailableInMode(ConfigurationItem.Focus) )
                configurationItems.add(ConfigurationItem.Focus);
        }

        // ISO.
        if ( captureSource.getMinIso() != captureSource.getMaxIso() ) {
            if ( isAvailableInMode(ConfigurationItem.Iso) )
                configurationItems.add(ConfigurationItem.Iso);
        }

        // Shutter.
        if ( captureSource.getMinShutter() != captureSource.getMaxShutter() ) {
            if ( isAvailableInMode(ConfigurationItem.Shutter) )
                configurationItems.add(ConfigurationItem.Shutter);
        }

        // Zoom.
        if ( captureSource.getMinZoom() != captureSource.getMaxZoom() ) {
            // Zoom ignores the camera mode. The base defaults of 1.0 and 1.0 give no Zoom tab.
            configurationItems.add(ConfigurationItem.Zoom);
        }

        // Chroma key configuration.
        if ( captureSource instanceof ChromaKeySettings ) {
            // Sensitivity is shown whenever the source supports chroma keying. The backdrop tab
            // appears only while keying is enabled.
            configurationItems.add(ConfigurationItem.Chroma_Sensitivity);
            if ( ((ChromaKeySettings) captureSource).isChromaKeyEnabled() )
                configurationItems.add(ConfigurationItem.Chroma_Backdrop);

        }

        // Image orientation.
        if ( captureSource instanceof ImageOrientable) {
            configurationItems.add(ConfigurationItem.Rotation);
        }

        // Possible order: Source, Mode, WhiteBalance, Exposure, Focus, Iso, Shutter, Zoom,
        // Chroma_Sensitivity, Chroma_Backdrop, Rotation, with any skipped item closing the gap.
        return configurationItems;
    }

    private void setCameraMode(CaptureSource.CameraMode mode) {
        // The Mode tab exists only for a ready source, so captureSource is set here. The rebuild
        // that follows drops every cached view, so each tab reflects the source's settings after
        // the mode is applied.
        captureSource.applyCameraMode(mode);
        updateCaptureSource(captureSource);
    }

    /**
     * The user want to cancel the camera configuration.
     */
    @Override
    public void onCancel() {
        super.onCancel();
        // Observers are removed on cancel as well as on done, so no broadcast reaches this dialog
        // after either one.
        unregisterNotifications();
    }

    /**
     * The user accept the changes and want to close the dialog.
     */
    @Override
    public void onDone() {
        super.onDone();
        unregisterNotifications();
    }

    /**
     * Callback to fetch the icon for a given tab number.
     * @param tabNumber Tab number.
     * @return Icon resource id (R.drawable.<resource>)
     */
    @Override
    public int getTabIconRes(int tabNumber) {

        // tabNumber must be below getTabCount(), or ArrayList.get throws
        // IndexOutOfBoundsException.
        ConfigurationItem item = items.get(tabNumber);

        switch (item) {
            case Exposure:
                return R.drawable.ic_camera_exposure;
            case WhiteBalance:
                return R.drawable.ic_camera_whitebalance;
            case Focus:
                return R.drawable.ic_focus;
            case Source:
                return R.drawable.ic_camera;
            case Mode:
                return R.drawable.ic_cameramode;
            case Iso:
                return R.drawable.ic_iso;
            case Shutter:
                return R.drawable.ic_shutter;
            case Zoom:
                return R.drawable.ic_zoom;
            case Chroma_Sensitivity:
                return R.drawable.ic_green_screen;
            case Chroma_Backdrop:
                return R.drawable.ic_background;
            case Rotation:
                return R.drawable.ic_mirror;
        }

        // Reached for items that have no case above.
        return 0;
    }

    /**
     * Get content of a given tab button.
     * @param tabNumber Tab number.
     * @return View that contains all the information to put in the tab content area.
     */
    @Override
    public ViewGroup getTabContent(int tabNumber) {
        ConfigurationItem item = items.get(tabNumber);

        // Both shared buttons are hidden on every tab change. Only the Source and Chroma_Backdrop
        // cases pass a button on to their view.
        leftButton.setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.INVISIBLE);

        // Clear tabs.
        middleTabLayout.removeAllTabs();
        // Listeners are cleared along with the tabs, so a view shown earlier cannot keep reacting
        // to the shared middle tab layout. Source, Zoom and Chroma_Sensitivity attach it again
        // below.
        middleTabLayout.clearOnTabSelectedListeners();

        switch (item) {
            case Exposure:
                // Each view is created once and bound only at creation. updateCaptureSource nulls
                // the cache, so the next call binds to the current source.
                if ( exposureView == null) {
                    exposureView = new ExposureCompensationSelector(getContext(),null);
                    exposureView.setConfigurationContentViewListener(contentListener);
                    exposureView.bindSource(captureSource);
                }
                return exposureView;
            case WhiteBalance:
                if ( whiteBalanceView == null) {
                    whiteBalanceView = new WhiteBalanceSelectionView(getContext(),null);
                    whiteBalanceView.populateWhiteBalances(captureSource);
                }
                return whiteBalanceView;
            case Focus:
                if ( focusView == null) {
                    focusView = new FocusSelector(getContext(),null);
                    focusView.setConfigurationContentViewListener(contentListener);
                    focusView.bindSource(captureSource);
                }
                return focusView;
            case Source:
                if ( sourceView == null) {
                    sourceView = new CaptureSourceSelector(getContext(),null);
                    sourceView.setSource(captureSource);
                }
                // These run outside the null check because the shared button and middle tab were
                // just reset above and must be handed back on every display.
                sourceView.setConfigButton(leftButton);
                sourceView.setMiddleTab(middleTabLayout);
                return sourceView;
            case Mode:
                if ( modeView == null ) {
                    modeView = new CameraModeSelectionView(getContext(),null);
                    modeView.populateModes(captureSource);
                }
                // Set on every display, so choosing a mode always goes through setCameraMode and
                // rebuilds the tabs.
                modeView.setCameraModeSelectionViewListener(mode -> setCameraMode(mode));
                return modeView;
            case Iso:
                if ( isoView == null) {
                    isoView = new IsoSelector(getContext(),null);
                    isoView.setConfigurationContentViewListener(contentListener);
                    isoView.bindSource(captureSource);
                }
                return isoView;
            case Shutter:
                if ( shutterView == null) {
                    shutterView = new ShutterSelector(getContext(),null);
                    shutterView.setConfigurationContentViewListener(contentListener);
                    shutterView.bindSource(captureSource);
                }
                return shutterView;
            case Zoom:
                if ( zoomView == null) {
                    zoomView = new ZoomSelector(getContext(),null);
                    zoomView.setConfigurationContentViewListener(contentListener);
                    zoomView.bindSource(captureSource);
                }
                zoomView.setMiddleTab(middleTabLayout);
                return  zoomView;
            case Chroma_Sensitivity:
                if ( chromaSensitivityView == null ) {
                    chromaSensitivityView = new ChromaKeyColorView(getContext(),null);
                    chromaSensitivityView.setConfigurationContentViewListener(contentListener);
                    chromaSensitivityView.bind((ChromaKeySettings)captureSource);
                }
                // Each value the sensitivity view reports triggers refreshItems, which rebuilds
                // the tabs only when the item count changes.
                chromaSensitivityView.setChromaKeySensitivityViewListener((value -> {
                    refreshItems(value);
                }));
                chromaSensitivityView.setMiddleTab(middleTabLayout);
                return chromaSensitivityView;
            case Chroma_Backdrop:
                if ( chromaBackdropView == null ) {
                    chromaBackdropView = new BackgroundSelectionView(getContext(), null);
                }
                chromaBackdropView.setImportButton(rightButton);
                // Bound on every display, not only at creation as most other views are.
                chromaBackdropView.bind((ChromaKeySettings)captureSource);
                return chromaBackdropView;
            case Rotation:
                if ( rotationView == null ) {
                    rotationView = new ImageOrientationSelectionView(getContext(), null);
                }
                // Repopulated on every display from the current source. The cast holds because
                // buildItems adds Rotation only for ImageOrientable sources.
                rotationView.populateOrientations((ImageOrientable) captureSource);
                return rotationView;
        }

        // Reached for items that have no case above.
        return null;
    }

    @Override
    public int getTabCount() {
        // Follows the current items list, which updateCaptureSource and refreshItems replace.
        return items.size();
    }

    /**
     * Return the identifier for the configuration content.
     * Each configuration content must return a unique ID.
     *
     * @return "Configuration-Capture".
     */
    @Override
    public String getConfigurationID() {
        return "Configuration-Capture";
    }

    @Override
    public boolean hasCancelButton() {
        return false;
    }

    /**
     * Update the capture source used by this configuration.
     * @param inputCaptureSource Another capture source.
     */
    public void updateCaptureSource(CaptureSource inputCaptureSource) {
        AppLogger.logError("Update Configuration");


        // Build the current tab view layout.
        if ( inputCaptureSource == null ) {
            // A null source is logged but still stored. buildItems then returns only Source.
            AppLogger.logError("Capture source is null.");
        }

        captureSource = inputCaptureSource;
        items = buildItems(inputCaptureSource);
        // Every cached view is dropped, so getTabContent recreates each one bound to the new
        // source.
        sourceView = null;
        modeView = null;
        exposureView = null;
        whiteBalanceView = null;
        isoView = null;
        shutterView = null;
        focusView = null;
        zoomView = null;
        chromaSensitivityView = null;
        chromaBackdropView = null;
        rotationView = null;
        if ( contentListener != null ) {
            // Called after items and the caches are reset, so the reload sees the new tab count.
            contentListener.reloadTabs();
        }

        if (contentListener != null && forcedItem != null) {
            // If the forced item is not in the new list, indexOf gives -1 and selectTab receives
            // -1.
            int index = items.indexOf(forcedItem);
            contentListener.selectTab(index);
        }
    }

    /**
     * Unregister all notifications.
     */
    private void unregisterNotifications() {
        // Removes every observer registered with this object as the key, meaning both observers
        // added in the constructor.
        BroadcastHelper.unregisterObserver(this,getContext());
    }

}
