package remotecamera2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import app.capture.control.CameraProcessor;
import app.media.AppLogger;
import app.media.FocusPoint;
import app.task.CaptureTask;
import app.task.ParamCommandTask;
import app.task.PreviewTask;

import com.welvilin.stopmotionstudio.capture.CaptureSource;
import com.welvilin.stopmotionstudio.capture.PreviewChromaKeyCameraController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote Camera. This camera implements the data exchange with the remote camera host.
 * This allows to control the remote camera to show a preview on this device.
 */
public class RemoteCameraDevice extends PreviewChromaKeyCameraController
{
    // Count of missing preview frames in a row.
    private int failedFrameCount = 0;
    // The camera position requested when switching the camera.
    private int cameraPosition;
    // The capture device position reported by the remote camera.
    private int devicePosition;
    // The maximum zoom factor.
    private double maxZoomFactor = 1.0;
    // Available capture device names.
    private List<String> captureDeviceNames;
    // The current capture device index.
    private int currentCaptureDeviceIndex = 0;
    // Minimum ISO value.
    private double minIso;
    // Reference to the http client.
    CameraProcessor httpClient;
    // The URL of the remote camera host.
    String cameraUrl;
    // The name of the remote camera.
    private String deviceName;
    // The available capture device count.
    private int captureDeviceCount = 0;
    // Flag to indicate that multiple devices are available.
    private boolean multipleCaptureDevicesAvailable;
    // Maximum ISO value.
    private double maxIso;
    // Current ISO value.
    private double currentIso;
    // Maximum exposure duration.
    private double maxExposureDuration;
    // Minimum exposure duration.
    private double minExposureDuration;
    // Current exposure duration.
    private double currentExposureDuration;
    // Available zoom factors.
    private List<Double> zoomFactors;
    // Maximum focus lens position.
    private double maxFocusLensPosition;
    // Minimum focus lens position.
    private double minFocusLensPosition;
    // Current focus lens position.
    private double currentFocusLensPosition;
    // Maximum white balance gains.
    private double maxWhiteBalanceGains;
    // Minimum white balance gains.
    private double minWhiteBalanceGains;
    // Current white balance gains.
    private double currentWhiteBalanceGains;
    // Maximum exposure target bias.
    private double maxExposureTargetBias;
    // Minimum exposure target bias.
    private double minExposureTargetBias;
    // Current exposure target bias.
    private double exposureTargetBias;
    // Current zoom factor.
    private double currentZoomFactor;

    /**
     * Preset modes keyed by the gains value the remote reports. getWhiteBalance picks the nearest
     * key, getWhiteBalanceOptions filters keys by the reported range, and setWhiteBalance sends a
     * key back as gains. A new map is built on every call.
     */
    private Map<Integer, CaptureSource.WhiteBalanceMode> buildWhiteBalancePresets()
    {
        Map<Integer, CaptureSource.WhiteBalanceMode> map = new HashMap<>();
        map.put(3000, CaptureSource.WhiteBalanceMode.Incandescent);
        map.put(4000, CaptureSource.WhiteBalanceMode.Sunrise);
        map.put(5000, CaptureSource.WhiteBalanceMode.Fluorescent);
        map.put(6000, CaptureSource.WhiteBalanceMode.Daylight);
        map.put(7000, CaptureSource.WhiteBalanceMode.Overcast);
        map.put(8000, CaptureSource.WhiteBalanceMode.Cloudy);
        return map;
    }

    /**
     * Apply a JSON response from a remote camera command.
     * This updates the device state from the server response.
     *
     * @param jsonString The JSON string.
     */
    private void applyRemoteState(String jsonString)
    {
        // A null reply leaves the current state untouched.
        if (jsonString == null) return;

        JSONObject json;
        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            // If data can not be parsed do nothing.
            e.printStackTrace();
            return;
        }

        // Each value group is optional. A numeric group is all-or-nothing: if any of its keys is
        // missing, the whole group falls back to zero, so a partial range never mixes with older
        // values. An exception stops the update at that key, and later fields keep their old
        // values.
        try {
            // focusLockable is true only when the remote offers both locked and continuous focus.
            // getFocusOptions reads it to build the option list.
            if (json.has("AVCaptureFocusModeLocked") && json.has("AVCaptureFocusModeContinuousAutoFocus")) {
                focusLockable = json.getBoolean("AVCaptureFocusModeLocked") && json.getBoolean("AVCaptureFocusModeContinuousAutoFocus");
            }

            // Same rule for exposure, stored in exposureLockable and read by getExposureOptions.
            if (json.has("AVCaptureExposureModeLocked") && json.has("AVCaptureExposureModeContinuousAutoExposure")) {
                exposureLockable = json.getBoolean("AVCaptureExposureModeLocked") && json.getBoolean("AVCaptureExposureModeContinuousAutoExposure");
            }

            // Same rule for white balance, stored in whiteBalanceLockable.
            if (json.has("AVCaptureWhiteBalanceModeLocked") && json.has("AVCaptureWhiteBalanceModeContinuousAutoWhiteBalance")) {
                whiteBalanceLockable = json.getBoolean("AVCaptureWhiteBalanceModeLocked") && json.getBoolean("AVCaptureWhiteBalanceModeContinuousAutoWhiteBalance");
            }

            if (json.has("AVCaptureFocusMode")) {
                // The remote sends an enum ordinal. A value outside values() throws and is caught
                // below, which skips the rest of the update.
                focusMode = CaptureSource.FocusMode.values()[json.getInt("AVCaptureFocusMode")];
            }

            if (json.has("AVCaptureExposureMode")) {
                exposureMode = CaptureSource.ExposureMode.values()[json.getInt("AVCaptureExposureMode")];
            }

            if (json.has("AVCaptureWhiteBalanceMode")) {
                whiteBalance = CaptureSource.WhiteBalanceMode.values()[json.getInt("AVCaptureWhiteBalanceMode")];
            }

            if (json.has("AVCaptureDevicePosition")) {
                // Replaces the Integer.MAX_VALUE marker set in attachPreview, which unlocks the
                // option lists.
                devicePosition = json.getInt("AVCaptureDevicePosition");
            }

            if (json.has("MULTIPLE_CAPTURE_DEVICE_AVAILABLE")) {
                multipleCaptureDevicesAvailable = json.getBoolean("MULTIPLE_CAPTURE_DEVICE_AVAILABLE");
            }

            if (json.has("numberOfAvailableCaptureDevices")) {
                captureDeviceCount = json.getInt("numberOfAvailableCaptureDevices");
            }

            if (json.has("currentCaptureDeviceNumber")) {
                currentCaptureDeviceIndex = json.getInt("currentCaptureDeviceNumber");
            }

            if (json.has("captureDeviceNames")) {
                JSONArray captureDeviceNamesJSON = json.getJSONArray("captureDeviceNames");
                // A fresh list is assigned rather than filled in place.
                List<String> names = new ArrayList<>();
                for (int i = 0; i < captureDeviceNamesJSON.length(); i++) {
                    names.add(captureDeviceNamesJSON.getString(i));
                }
                captureDeviceNames = names;
            }

            if (json.has("maxISO") && json.has("minISO") && json.has("currentISO")) {
                // Min and max are read with getInt, so fractional limits are truncated. The
                // current value keeps its fraction.
                maxIso = json.getInt("maxISO");
                minIso = json.getInt("minISO");
                currentIso = json.getDouble("currentISO");
            } else {
                maxIso = 0;
                minIso = 0;
                currentIso = 0;
            }

            if (json.has("maxExposureDuration") && json.has("minExposureDuration") && json.has("currentExposureDuration")) {
                maxExposureDuration = json.getDouble("maxExposureDuration");
                minExposureDuration = json.getDouble("minExposureDuration");
                currentExposureDuration = json.getDouble("currentExposureDuration");
            } else {
                maxExposureDuration = 0;
                minExposureDuration = 0;
                currentExposureDuration = 0;
            }

            if (json.has("minExposureTargetBias") && json.has("maxExposureTargetBias") && json.has("exposureTargetBias")) {
                minExposureTargetBias = json.getDouble("minExposureTargetBias");
                maxExposureTargetBias = json.getDouble("maxExposureTargetBias");
                exposureTargetBias = json.getDouble("exposureTargetBias");
            } else {
                minExposureTargetBias = 0;
                maxExposureTargetBias = 0;
                exposureTargetBias = 0;
            }

            if (json.has("maxFocusLensPosition") && json.has("minFocusLensPosition") && json.has("currentFocusLensPosition")) {
                maxFocusLensPosition = json.getDouble("maxFocusLensPosition");
                minFocusLensPosition = json.getDouble("minFocusLensPosition");
                currentFocusLensPosition = json.getDouble("currentFocusLensPosition");
            } else {
                maxFocusLensPosition = 0;
                minFocusLensPosition = 0;
                currentFocusLensPosition = 0;
            }

            if (json.has("currentZoomFactor") && json.has("maxZoomFactor")) {
                currentZoomFactor = json.getDouble("currentZoomFactor");
                maxZoomFactor = json.getDouble("maxZoomFactor");
            } else {
                // Without zoom data the maximum falls back to 1, unlike the other groups, which
                // fall back to zero.
                currentZoomFactor = 0;
                maxZoomFactor = 1;
            }

            if (json.has("minWhitebalanceGains") && json.has("maxWhitebalanceGains") && json.has("currentWhitebalanceGains")) {
                minWhiteBalanceGains = json.getDouble("minWhitebalanceGains");
                maxWhiteBalanceGains = json.getDouble("maxWhitebalanceGains");
                currentWhiteBalanceGains = json.getDouble("currentWhitebalanceGains");
            } else {
                minWhiteBalanceGains = 0;
                maxWhiteBalanceGains = 0;
                currentWhiteBalanceGains = 0;
            }

            if (json.has("zoomFactors")) {
                JSONArray zoomFactorOptionsJSON = json.getJSONArray("zoomFactors");
                zoomFactors = new ArrayList<>();
                for (int i = 0; i < zoomFactorOptionsJSON.length(); i++) {
                    zoomFactors.add(zoomFactorOptionsJSON.getDouble(i));
                }
            } else {
                // Without a zoom list the superclass's options are used.
                zoomFactors = super.getZoomFactors();
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Get the current WhiteBalanceMode.
     *
     * @return The current WhiteBalanceMode.
     */
    @Override
    public CaptureSource.WhiteBalanceMode getWhiteBalance()
    {
        // Picks the preset closest to the reported gains. For example, 5400 is 400 from 5000 and
        // 600 from 6000, so the result is Fluorescent. Before any reply the gains are 0 and the
        // result is Incandescent. On an exact tie the strict comparison keeps whichever key the
        // HashMap yields first.
        Map<Integer, CaptureSource.WhiteBalanceMode> temperaturePresets = buildWhiteBalancePresets();
        int nearest = 3000;
        for(Integer temperature : temperaturePresets.keySet())
        {
            if (Math.abs(currentWhiteBalanceGains - temperature) < Math.abs(nearest - currentWhiteBalanceGains))
            {
                nearest = temperature;
            }
        }

        return temperaturePresets.get(nearest);
    }

    /**
     * Get the name of the capture device at index.
     *
     * @param index The index of the capture device.
     * @return The name of the device.
     */
    @Override
    public String getOptionLabel(int index)
    {
        // Returns null for an index past the list or when no names were received.
        if ((captureDeviceNames != null) && (captureDeviceNames.size() > index))
        {
            return captureDeviceNames.get(index);
        }

        return null;
    }

    RemoteCameraDevice(String cameraUrl, String deviceName)
    {
        this.cameraUrl = cameraUrl;
        this.deviceName = deviceName;
    }

    RemoteCameraDevice()
    {
    }

    /**
     * Get the count of the capture devices.
     *
     * @return The count of the capture devices.
     */
    @Override
    public int getDeviceCount()
    {
        int count = 0;
        if (captureDeviceCount > 0)
        {
            count = captureDeviceCount;
        } else if (multipleCaptureDevicesAvailable)
        {
            count = 2;
        }
        else
        {
            count = 1;
        }

        return count;
    }

    /**
     * Start the polling http client.
     */
    private void startRemoteCamera()
    {
        AppLogger.logErrorf("Start remote camera at %s", cameraUrl);

        // The placeholder stays visible until the switch-camera reply confirms a connection.
        reportDisconnect();

        // Init http polling client.
        if (httpClient == null)
        {
            // Created once and restarted if release() stopped it, so the same client is reused
            // across restarts.
            httpClient = new CameraProcessor();
        }

        if (httpClient.isStopped())
        {
            httpClient.start();
        }

        // Checked after the client is started, so a missing URL leaves the client running with
        // nothing queued. canCapture still returns false because it also needs the URL.
        if (cameraUrl == null)
        {
            AppLogger.logError("No remote camera URL.");
            return;
        }

        // Create the request task.
        ParamCommandTask task = new ParamCommandTask(this, cameraUrl, "switchcamera", String.format(Locale.US, "position=%d", cameraPosition), this::onSwitchCameraReply);
        // The first command is switchcamera, carrying the position set through
        // setCameraIndex (0 until set). Its reply starts preview polling.
        httpClient.submit(task);
    }

    /**
     * List of all available exposure modes.
     *
     * @return List of all available exposure modes.
     */
    @Override
    public List<CaptureSource.ExposureMode> getExposureOptions()
    {
        // The field is replaced on every call, so before the first reply it holds an empty list
        // while null is returned.
        exposureOptions = new ArrayList<>();

        // Integer.MAX_VALUE means no reply has arrived since attachPreview, and callers get null
        // rather than a list.
        if (devicePosition == Integer.MAX_VALUE)
        {
            return null;
        }

        // Only a remote offering both locked and continuous exposure gets the full list.
        if (exposureLockable)
        {
            exposureOptions.add(CaptureSource.ExposureMode.Locked);
            exposureOptions.add(CaptureSource.ExposureMode.ContinuousAutoExposure);
            exposureOptions.add(CaptureSource.ExposureMode.AutoExposure);
        } else
        {
            exposureOptions.add(CaptureSource.ExposureMode.ContinuousAutoExposure);
        }

        return exposureOptions;
    }

    /**
     * List of all available focus modes.
     *
     * @return List of all available focus modes.
     */
    @Override
    public List<CaptureSource.FocusMode> getFocusOptions()
    {
        focusOptions = new ArrayList<>();

        // Same unknown-position rule as getExposureOptions.
        if (devicePosition == Integer.MAX_VALUE)
        {
            return null;
        }

        if (focusLockable)
        {
            focusOptions.add(CaptureSource.FocusMode.Locked);
            focusOptions.add(CaptureSource.FocusMode.AutoFocus);
            focusOptions.add(CaptureSource.FocusMode.ContinuousAutoFocus);
        } else
        {
            focusOptions.add(CaptureSource.FocusMode.ContinuousAutoFocus);
        }

        return focusOptions;
    }


    /**
     * List of all available white balance modes.
     *
     * @return List of all available white balance modes.
     */
    @Override
    public List<CaptureSource.WhiteBalanceMode> getWhiteBalanceOptions()
    {
        List<CaptureSource.WhiteBalanceMode> whiteBalanceOptions = new ArrayList<>();

        if (devicePosition == Integer.MAX_VALUE) {
            return null;
        }

        Map<Integer, CaptureSource.WhiteBalanceMode> temperaturePresets = buildWhiteBalancePresets();
        // TreeSet iterates the keys in ascending order, so options run from lowest to highest;
        // HashMap order is unspecified. Before a range is received, min and max are 0 and the list
        // is empty.
        for (Integer temperature : new TreeSet<>(temperaturePresets.keySet())) {
            if ((temperature >= minWhiteBalanceGains) && (temperature <= maxWhiteBalanceGains))
            {
                whiteBalanceOptions.add(temperaturePresets.get(temperature));
            }
        }

        return whiteBalanceOptions;
    }

    /**
     * Reset the remote camera state and connect to the remote camera.
     *
     * @param layout The layout hosting the preview.
     */
    @Override
    public void attachPreview(FrameLayout layout)
    {
        super.attachPreview(layout);

        // Mark the device position as unknown until the remote camera replies.
        devicePosition = Integer.MAX_VALUE;
        // Every range is zeroed so that values from a previous connection never show before the
        // new reply.
        minIso = 0;
        maxIso = 0;
        currentIso = 0;
        maxExposureDuration = 0;
        minExposureDuration = 0;
        currentExposureDuration = 0;
        maxFocusLensPosition = 0;
        minFocusLensPosition = 0;
        currentFocusLensPosition = 0;
        minExposureTargetBias = 0;
        maxExposureTargetBias = 0;
        exposureTargetBias = 0;
        // Zoom restarts at 1 here, while a reply without zoom data sets it to 0.
        currentZoomFactor = 1;
        maxZoomFactor = 1;
        // Cleared in place, so a list handed out earlier by getZoomFactors empties too.
        if (zoomFactors != null && zoomFactors.size() > 0) {
            zoomFactors.clear();
        }
        minWhiteBalanceGains = 0;
        maxWhiteBalanceGains = 0;
        currentWhiteBalanceGains = 0;
        // Drops the service name given at construction, so getDeviceName returns an empty
        // string from here on.
        deviceName = "";
        multipleCaptureDevicesAvailable = false;
        captureDeviceCount = 0;
        currentCaptureDeviceIndex = 0;
        if (captureDeviceNames != null) {
            captureDeviceNames.clear();
        }

        // Connects only after the reset, so the reply lands on a clean state.
        startRemoteCamera();
    }

    /**
     * Whether the camera can capture: the http client must be running and a URL set.
     *
     * @return true if capturing is possible.
     */
    public boolean canCapture()
    {
        // release() stops the client, so capturing is refused after release until the camera is
        // started again.
        if (httpClient != null && !httpClient.isStopped() && cameraUrl != null) {
            return isReady();
        }

        return false;
    }

    /**
     * Returns the ISO value.
     *
     * @return The ISO value.
     */
    @Override
    public float getIsoValue() {
        return (float)currentIso;
    }


    /**
     * Returns the current focus lens position.
     *
     * @return The focus lens position.
     */
    @Override
    public float getFocusValue() {
        return (float)currentFocusLensPosition;
    }

    /**
     * Returns the Zoom value.
     *
     * @return The Zoom value.
     */
    @Override
    public float getZoomValue() {
        return (float)currentZoomFactor;
    }

    /**
     * Returns the shutter value.
     *
     * @return The shutter value.
     */
    @Override
    public float getShutterValue() {
        // Scales the reported duration by one million; for example, 0.01 becomes 10000. The cast
        // binds to the field, so the multiply is done in float.
        return (float)currentExposureDuration * 1000*1000;
    }

    /**
     * Returns the ExposureCompensation value.
     *
     * @return The ExposureCompensation value.
     */
    @Override
    public float getExposureValue() {
        return (float)exposureTargetBias;
    }

    /**
     * Get the max supported ExposureCompensation.
     *
     * @return The max supported ExposureCompensation.
     */
    @Override
    public int getMaxExposureCompensation() {
        // The cast truncates toward zero; for example, -2.7 becomes -2.
        return (int)maxExposureTargetBias;
    }

    /**
     * Get the min supported ExposureCompensation.
     *
     * @return The min supported ExposureCompensation.
     */
    @Override
    public int getMinExposureCompensation() {
        return (int)minExposureTargetBias;
    }

    /**
     * Get the max supported Shutter.
     *
     * @return The max supported Shutter.
     */
    @Override
    public float getMaxShutter() {
        // Uses the same scale as getShutterValue.
        return (float)maxExposureDuration * 1000 * 1000;
    }

    /**
     * Get the min supported Shutter.
     *
     * @return The min supported Shutter.
     */
    @Override
    public float getMinShutter() {
        return (float)minExposureDuration * 1000 * 1000;
    }

    /**
     * Get the max supported ISO.
     *
     * @return The max supported ISO.
     */
    @Override
    public int getMaxIso() {
        return (int)maxIso;
    }

    /**
     * Get the min supported ISO.
     *
     * @return The min supported ISO.
     */
    @Override
    public int getMinIso() {
        return (int)minIso;
    }

    /**
     * Get the max supported Focus.
     *
     * @return The max supported Focus.
     */
    @Override
    public float getMaxFocus() {
        return (float)maxFocusLensPosition;
    }

    /**
     * Get the min supported Focus.
     *
     * @return The min supported Focus.
     */
    @Override
    public float getMinFocus() {
        return (float)minFocusLensPosition;
    }

    /**
     * Get the max supported Zoom value.
     *
     * @return The Max zoom factor.
     */
    @Override
    public float getMaxZoom() {
        return (float)maxZoomFactor;
    }

    /**
     * Get the supported zoom factors.
     *
     * @return The zoom factors.
     */
    @Override
    public List<Double> getZoomFactors() {
        return zoomFactors;
    }

    /**
     * Restart the camera on the device.
     */
    public void restartCamera() {
        // Reuses the existing client. saveAddress calls release() first, so the client is started
        // again here.
        startRemoteCamera();
    }

    /**
     * Request the current status of the remote camera.
     */
    @Override
    protected void prepareInfo() {
        sendCommand("status", null);
    }

    /**
     * Request a captured frame from the remote camera.
     */
    @Override
    public void onResume() {
        // Not ready until the captured frame arrives in onLiveFrame, which also resumes polling.
        isReady = false;

        // Stop polling to cancel the preview commands.
        stopFramePolling();

        // Send a capture command
        CaptureTask task = new CaptureTask(this, cameraUrl, this.requestedPictureSize, bitmap -> this.onLiveFrame(bitmap));
        // Needs the client created by startRemoteCamera.
        httpClient.submit(task);
    }

    /**
     * Set the shutter value.
     */
    @Override
    public void setShutter(float duration) {
        // Switch the exposure mode to "custom" before setting the duration.
        setExposureMode(CaptureSource.ExposureMode.Custom);
        // The mode command is submitted before the duration. Locale.US keeps a decimal point
        // whatever the device locale, so 0.5 becomes "0.500000".
        sendCommand("setExposureDuration", String.format(Locale.US, "duration=%f", duration));
    }


    /**
     * Set the exposure mode on the device.
     *
     * @param mode The Mode to set.
     */
    @Override
    public void setExposureMode(CaptureSource.ExposureMode mode) {
        // AutoExposure and Locked both send 1. Modes not listed send nothing.
        switch (mode) {
            case AutoExposure:
            case Locked:
                sendCommand("exposuremode", String.format(Locale.US, "AVCaptureExposureMode=%d", 1));
                break;
            case ContinuousAutoExposure:
                sendCommand("exposuremode", String.format(Locale.US, "AVCaptureExposureMode=%d", 2));
                break;
            case Custom:
                sendCommand("exposuremode", String.format(Locale.US, "AVCaptureExposureMode=%d", 3));
                break;
        }
    }

    /**
     * Set the camera position used when switching the remote camera.
     */
    @Override
    public void setCameraIndex(int position) {
        // Only stored. It takes effect on the next startRemoteCamera, which sends it with
        // switchcamera.
        this.cameraPosition = position;
    }

    /**
     * Focus the remote camera at the given point.
     *
     * @param point The point to focus at.
     * @return Always true.
     */
    @Override
    public boolean focusAtPoint(FocusPoint point) {
        // The point is mapped before sending, and the reply updates the state like any command.
        // Returns true whether or not the remote accepts it.
        FocusPoint remotePoint = mapPointToView(point);

        sendCommand("focusatpoint", String.format(Locale.US, "X=%f&Y=%f", remotePoint.getX(), remotePoint.getY()));
        return true;
    }


    /**
     * Set the exposure target bias.
     */
    @Override
    public void setExposureCompensation(int bias) {
        // Change ExposureCompensation bias value.
        sendCommand("changeExposureTargetBiasTo", String.format(Locale.US, "bias=%f", (float) bias));
    }

    /**
     * Set the focus mode.
     */
    @Override
    public void setFocusMode(CaptureSource.FocusMode mode) {
        // Locked and AutoFocus both send 0. Other modes send nothing.
        switch (mode) {
            case Locked:
            case AutoFocus:
                sendCommand("focusmode", String.format(Locale.US, "AVCaptureFocusMode=%d", 0));
                break;
            case ContinuousAutoFocus:
                sendCommand("focusmode", String.format(Locale.US, "AVCaptureFocusMode=%d", 2));
                break;
        }
    }

    /**
     * Set the focus value.
     */
    @Override
    public void setFocus(float position) {
        // Set the lens position to value.
        sendCommand("setLensPosition", String.format(Locale.US, "position=%f", position));
    }

    /**
     * Set the zoom factor.
     */
    @Override
    public void setZoom(float zoomFactor) {
        // The argument is sent as a zoom factor.
        sendCommand("setZoomFactor", String.format(Locale.US, "zoom=%f", zoomFactor));
    }

    /**
     * Set the ISO value.
     */
    @Override
    public void setIso(float iso) {
        // Switch the exposure mode to "custom" before setting the ISO.
        setExposureMode(CaptureSource.ExposureMode.Custom);
        // The argument is sent as ISO, after the switch to custom exposure.
        sendCommand("setISO", String.format(Locale.US, "iso=%f", iso));
    }

    /**
     * Set the white balance mode on the device.
     *
     * @param mode The Mode to set.
     */
    @Override
    public void setWhiteBalance(CaptureSource.WhiteBalanceMode mode) {
        switch (mode) {
            case AutoWhiteBalance:
            case Locked:
                sendCommand("whitebalancemode", String.format(Locale.US, "AVCaptureWhiteBalanceMode=%d", 1));
                break;
            case ContinuousAutoWhiteBalance:
                sendCommand("whitebalancemode", String.format(Locale.US, "AVCaptureWhiteBalanceMode=%d", 2));
                break;
            default:
                // Any other mode is sent as the gains of its preset key; for example, Daylight
                // gives "gains=6000.000000". A mode without a preset sends nothing. The inner
                // break leaves only the loop.
                Map<Integer, CaptureSource.WhiteBalanceMode> temperaturePresets = buildWhiteBalancePresets();
                for (Integer temperature : temperaturePresets.keySet()) {
                    if (Objects.equals(temperaturePresets.get(temperature), mode)) {
                        sendCommand("setWhiteBalanceGains", String.format(Locale.US, "gains=%f", (float) temperature));
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Handle the reply of the switch camera command.
     */
    private void onSwitchCameraReply(String data) {
        // If we're stopped, don't do anything.
        if (httpClient == null) {
            return;
        }

        // Inform the user, that no connection could be established.
        if (data == null) {
            // Only the placeholder is shown; polling is not started and isReady is left as it was.
            reportDisconnect();
            return;
        }

        // The state is applied before the listener is told, so the listener receives the fresh
        // devicePosition.
        applyRemoteState(data);

        // Start preview polling.
        startFramePolling();

        // Mark as ready.
        isReady = true;

        // inform the listener.
        if (listener != null) {
            // Stays Integer.MAX_VALUE if the reply held no position.
            listener.onStatusChanged(devicePosition);
        }
    }

    private void showPreview() {
        if (placeholderImageView != null) {
            placeholderImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Views may only be changed on the UI thread, and replies come from the http client. context
     * must be an Activity or the cast throws.
     */
    private void reportDisconnect() {
        // Inform the user, that no connection could be established.
        ((Activity)context).runOnUiThread(this::showPreview);
    }

    private void startFramePolling() {
        // Replaces any pending command; only one preview task is held at a time.
        httpClient.currentCommand = new PreviewTask(this, cameraUrl, bitmap -> onPollFrame(bitmap));
    }

    private void stopFramePolling() {
        // Clearing the command stops preview requests without stopping the client.
        if (httpClient != null) {
            httpClient.currentCommand = null;
        }
    }


    /**
     * Callback when the captured frame has been received.
     */
    private void onLiveFrame(Bitmap image) {
        processAndShow(image);

        // Mark the camera as ready.
        isReady = true;
        // Start polling the image from the server.
        startFramePolling();
    }

    /**
     * Callback when polled frame has been received.
     */
    private void onPollFrame(Bitmap image) {
        if (image != null) {
            // Any received frame resets the count.
            failedFrameCount = 0;
            postBitmapToUi(image);
        } else {
            // After more than 50 missing frames in a row report the lost connection.
            failedFrameCount += 1;
            // Reports on the 51st missing frame in a row, and again on every further miss until a
            // frame arrives.
            if (failedFrameCount > 50) {
                AppLogger.logError("No connection.");
                reportDisconnect();
            }
        }
    }

    /**
     * Send the command to the remote camera.
     */
    private void sendCommand(String command, String parameter) {
        // Add and process the command.
        ParamCommandTask task = new ParamCommandTask(this, cameraUrl, command, parameter, (String jsonData) -> {
            // Every command reply runs through applyRemoteState and refreshes all state.
            this.applyRemoteState(jsonData);
        });

        // Without a client the command is dropped.
        if (httpClient != null) {
            httpClient.submit(task);
        }
    }


    /**
     * Release the resources of the controller.
     */
    @Override
    public void release() {
        if (httpClient != null) {
            // The client is stopped but kept, so startRemoteCamera can restart it.
            httpClient.stop();
        }

        stopFramePolling();
    }


    /**
     * Get the device model that identifies this device.
     *
     * @return The device model.
     */
    @Override
    public String getDeviceModel() {
        return "stopmotion_remotecamera";
    }


    /**
     * Get the device there is identified by this preview value.
     *
     * @return The device id.
     */
    @Override
    public String getDeviceId() {
        return cameraUrl;
    }


    /**
     * Get the capture source this preview is running on.
     *
     * @return The capture source type.
     */
    @Override
    public CaptureSource.CaptureSourceType getSourceType() {
        return CaptureSource.CaptureSourceType.RemoteCamera;
    }


    /**
     * Get the camera id.
     *
     * @return The camera id.
     */
    @Override
    public int getCameraId() {
        // With a reported device count the remote's index is used. Otherwise position 1 maps to 0,
        // and any other position, including the unknown marker, maps to 1.
        if (captureDeviceCount > 0) {
            return currentCaptureDeviceIndex;
        } else {
            return devicePosition == 1 ? 0 : 1;
        }
    }


    /**
     * Return the name of the remote camera.
     *
     * @return The name of the remote camera.
     */
    @Override
    public String getDeviceName(){
        return deviceName;
    }
}
