package com.welvilin.stopmotionstudio.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;

import app.media.AppLogger;
import app.media.BroadcastHelper;
import app.media.CodedException;
import app.media.FocusPoint;
import app.media.Localizer;
import app.media.ResolutionPresets;
import app.media.Size2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Source of the captured frames.
 */
public abstract class CaptureSource {

    public enum CaptureSourceType {
        None,
        LocalCamera,
        RemoteCamera,
        Screen,
        IPCamera,
        Folder
    }

    public enum CameraFacing {
        Unspecified,
        Back,
        Front
    }

    /**
     * Type of the current capture source.
     * @return Source type.
     */
    public CaptureSourceType getSourceType() {
        // Default for any subclass that does not override it.
        return CaptureSourceType.LocalCamera;
    }

    /**
     * Facing of the camera.
     * @return Camera facing.
     */
    public CameraFacing getCameraFacing() {
        return CameraFacing.Unspecified;
    }

    /**
     * Unique device identifier.
     * @return The device id.
     */
    public String getDeviceId() {
        // Fixed identifier returned by every source that does not override this method.
        return "4eea0ca5-1426-4e52-9483-b49998708d5b";
    }

    /**
     * Name of the device, shown in the source selector.
     * @return Device name.
     */
    public String getDeviceName() {
        return "NO DEVICE FOUND";
    }

    /**
     * Current device model name.
     * @return Device model name.
     */
    public String getDeviceModel() {
        return null;
    }

    /**
     * Number of hardware devices (cameras) of the source.
     * @return The device count.
     */
    public int getDeviceCount() {
        return 0;
    }

    /**
     * Return the preset zoom factors of this capture source.
     * @return A list of preset zoom factors.
     */
    public List<Double> getZoomFactors() {
        // A new mutable list on each call, holding 1, 2 and 4, so one caller changing it does not
        // affect another.
        List<Double> zoomFactors = new ArrayList<Double>(
                Arrays.asList(1.0,2.0,4.0)
        );
        return zoomFactors;
    }

    /**
     * Apply the settings of the given camera mode.
     */
    public void applyCameraMode(CameraMode mode) {
        // The user's choice is stored before the setters run. getCameraMode falls back to it when
        // the live modes do not identify a mode.
        this.cameraMode = mode;
        // Each mode maps onto white balance, focus and exposure settings. The setters are no-ops
        // in this class, so the effect comes from the subclass. AutoLocked and Program leave ISO
        // untouched, while AutoContinuous and Manual call setIso(0).
        switch (mode) {
            case AutoContinuous:
                setWhiteBalance(WhiteBalanceMode.ContinuousAutoWhiteBalance);
                setFocusMode(FocusMode.ContinuousAutoFocus);
                // Before the exposure mode: a remote camera's ISO switches it to custom exposure.
                setIso(0);
                setExposureMode(ExposureMode.ContinuousAutoExposure);
                break;
            case AutoLocked:
                setWhiteBalance(WhiteBalanceMode.ContinuousAutoWhiteBalance);
                setFocusMode(FocusMode.AutoFocus);
                setExposureMode(ExposureMode.AutoExposure);
                break;

            case Program:
                setWhiteBalance(WhiteBalanceMode.Locked);
                setFocusMode(FocusMode.AutoFocus);
                setExposureMode(ExposureMode.Locked);
                break;
            case Manual:
                setIso(0);
                setFocusMode(FocusMode.Locked);
                setExposureMode(ExposureMode.Custom);
                setExposureMode(ExposureMode.Locked);
                setWhiteBalance(WhiteBalanceMode.Locked);
                break;
        }
    }

    /**
     * Release the camera source before change it.
     */
    public void release() {
        // Only the context is cleared. A later updateCameraInformation would broadcast with a null
        // context.
        context = null;
    }

    /**
     * Interface to notify the status of the capture source to the user interface.
     */
    public interface CaptureSourceListener {
        /**
         * Called when there is a change in status of the resource.
         * @param status Current status code of the source.
         */
        void onStatusChanged(int status);

        /**
         * Called when the capture result is ready.
         * @param exception Exception if fail, null if OK.
         */
        void onCaptureResult(CodedException exception);

        /**
         * Called when a new frame is captured.
         */
        void onFrameCaptured(Bitmap bmp);
    }

    /**
     * Attach preview to the given framelayout.
     * @param previewLayout The layout.
     */
    public void attachPreview(FrameLayout previewLayout) {}

    /**
     * Takes a picture; the frame reaches the listener's onFrameCaptured.
     */
    public void onResume() {}

    /**
     * Listener notified of capture events.
     */
    protected CaptureSourceListener listener;

    /**
     * Context in which located the source.
     */
    protected Context context;

    /**
     * Register a capture listener to notify the user of capture events.
     * @param listener A capture listener.
     */
    public void  setCaptureListener(CaptureSourceListener listener) {
        this.listener = listener;
    }

    /**
     * Set current context.
     * @param context The context in which operates the capture source.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The camera index.
     * @return The Camera index to identify a determinated camera.
     */
    public int getCameraId() {
        return 0;
    }

    /**
     * Selects the hardware device (camera) of the source by index.
     */
    public void setCameraIndex(int index) {}

    protected boolean whiteBalanceLockable;

    protected boolean focusLockable;

    protected boolean exposureLockable;

    protected boolean isReady;

    public boolean isReady() {
        return isReady;
    }

    public Size2 requestedPictureSize;

    protected void prepareInfo() {}

    /**
     * Returns the key nearest to value, or null for a null or empty map. The float cast keeps the
     * subtraction from overflowing int for far-apart values. On a tie the first key met wins, and
     * HashMap iteration order is unspecified. Example: keys -2..2 and value 5 give 2.
     */
    protected Integer getClosestOption(int value, Map<Integer,String> options) {
        if (options == null || options.size() == 0) {
            return null;
        }
        Integer closest = options.entrySet().iterator().next().getKey();
        for ( Integer opt : options.keySet()) {
            if ( Math.abs((float)opt - (float)value) < Math.abs((float)closest - (float)value) ) {
                closest = opt;
            }
        }
        return closest;
    }

    /**
     * In milliseconds from System.nanoTime, whose origin is arbitrary, so it only serves to
     * measure elapsed time.
     */
    protected long lastInfoUpdate = 0;

    public void updateCameraInformation() {
        if ( !isReady() )
            return;

        // Throttles broadcasts to at most one per 1000 ms. Calls within that window return without
        // doing anything.
        if ((TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS) - lastInfoUpdate) < 1000) {
            return;
        }


        lastInfoUpdate = (TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS));

        // Lets a subclass refresh its values before they are read below.
        prepareInfo();

        // Each match appends with a leading space, so AE plus AF yields " AE AF". Both auto
        // exposure modes read as "AE".
        String mode = "";
        if ( this.getExposureMode() == ExposureMode.AutoExposure )
            mode = String.format("%s AE",mode);
        if ( this.getExposureMode() == ExposureMode.ContinuousAutoExposure )
            mode = String.format("%s AE",mode);
        if ( this.getFocusMode() == FocusMode.ContinuousAutoFocus )
            mode = String.format("%s AF",mode);

        String exposure = "";
        // The key comes from the same option map the getter snapped to, so get() finds a label.
        if ( this.getExposureCompensation() != null )
             exposure = getExposureCompensationOptions().get(this.getExposureCompensation());

        String iso = "";
        if (this.getIso() != null) {
            iso = String.format(Locale.US,"ISO %s", getIsoOptions().get(this.getIso()));
        }

        String shutter = "";
        if (this.getShutterSpeed() != null) {
            shutter = getShutterSpeedOptions().get(this.getShutterSpeed());
        }

        String wb = "";
        // Every white balance mode has a label, so this is null only when no mode is set.
        if ( getWhiteBalanceLabels().get(this.getWhiteBalance()) != null)
            wb = getWhiteBalanceLabels().get(this.getWhiteBalance());

        String qua = "";
        // requestedPictureSize must be set before this runs. A later match overwrites an earlier one, and
        // a size matching none leaves quality empty.
        if ( requestedPictureSize.sameSizeAs(ResolutionPresets.uhd4k()))
            qua = "4K";
        if ( requestedPictureSize.sameSizeAs(ResolutionPresets.fullHd()))
            qua = "HQ/HD";
        if ( requestedPictureSize.sameSizeAs(ResolutionPresets.hd720()))
            qua = "SD";


        Hashtable<String,String> info = new Hashtable<String,String>();
        info.put("mode",mode);
        info.put("iso",iso);
        // Aperture is always sent empty.
        info.put("aperture","");
        info.put("shutter",shutter);
        info.put("quality",qua);
        info.put("wb",wb);
        info.put("exposureCompensation",exposure);

        // context is null after release().
        BroadcastHelper.sendBroadcastWithData(context,"UpdateCameraInformationNotification",new Hashtable<String,Object>() {{ put("INFO",info);}});
    }

    /**
     * Used white balance mode.
     */
    protected WhiteBalanceMode whiteBalance;


    public WhiteBalanceMode getWhiteBalance() {
        return this.whiteBalance;
    }

    /**
     * The avaliable options of white balance.
     */
    protected List<WhiteBalanceMode> whiteBalanceOptions;

    public Map<WhiteBalanceMode,String> getWhiteBalanceLabels() {
        // A fresh map on each call. Warm_Fluorescent shares the "Fluorescent" label.
        Map<WhiteBalanceMode,String> labels = new HashMap<WhiteBalanceMode,String>();
        labels.put(WhiteBalanceMode.AutoWhiteBalance, Localizer.lookup("Auto"));
        labels.put(WhiteBalanceMode.Locked, Localizer.lookup("Locked"));
        labels.put(WhiteBalanceMode.Incandescent,Localizer.lookup("Incandescent"));
        labels.put(WhiteBalanceMode.Sunrise,Localizer.lookup("Sunrise"));
        labels.put(WhiteBalanceMode.Fluorescent,Localizer.lookup("Fluorescent"));
        labels.put(WhiteBalanceMode.Daylight,Localizer.lookup("Daylight"));
        labels.put(WhiteBalanceMode.Overcast,Localizer.lookup("Overcast"));
        labels.put(WhiteBalanceMode.Cloudy,Localizer.lookup("Cloudy"));
        labels.put(WhiteBalanceMode.ContinuousAutoWhiteBalance,Localizer.lookup("AWB"));
        labels.put(WhiteBalanceMode.Twilight,Localizer.lookup("Twilight"));
        labels.put(WhiteBalanceMode.Shade,Localizer.lookup("Shade"));
        labels.put(WhiteBalanceMode.Warm_Fluorescent,Localizer.lookup("Fluorescent"));

        return labels;
    }

    /**
     * White balance modes for the resources.
     */
    public enum WhiteBalanceMode {
        Locked,
        AutoWhiteBalance,
        ContinuousAutoWhiteBalance,
        Incandescent,
        Sunrise,
        Fluorescent,
        Warm_Fluorescent,
        Daylight,
        Overcast,
        Cloudy,
        Twilight,
        Shade
    }

    /**
     * Camera mode chosen by the user.
     */
    private CameraMode cameraMode;
    public enum CameraMode {
        AutoContinuous,
        AutoLocked,
        Program,
        Manual
    }

    protected ExposureMode exposureMode;
    public Map<Integer,String> getExposureCompensationOptions() {
        Map<Integer,String> options = new HashMap<Integer,String>();
        float startValue = getMinExposureCompensation();
        float stepValue = 1.0f;
        float endValue = getMaxExposureCompensation();

        // Integer steps from min to max inclusive, keyed by the step value. Example: min -2 and
        // max 2 give number 4 and keys -2..2, labelled "-2", "-1", "±0", "+1", "+2". Equal bounds
        // give one entry; max below min gives an empty map.
        int number = (int)((endValue-startValue)/stepValue);
        for(int i = 0;i <= number;i++) {
            int jump = (int)(i * stepValue + startValue);
            String label = "";
            if ( jump == 0)
                label = String.format(Locale.US,"±%d",jump);
            if ( jump < 0)
                label = String.format(Locale.US,"-%d",-jump);
            if ( jump > 0 )
                label = String.format(Locale.US,"+%d",jump);
            options.put(jump,label);
        }
        return options;

    }

    public Integer getExposureCompensation() {
        // The current value is truncated to int before snapping, so 1.7 becomes 1 and -1.7 becomes
        // -1.
        int current = (int)getExposureValue();
        return getClosestOption(current,getExposureCompensationOptions());
    }


    /**
     * Avaliable shutter options.
     */
    public Map<Integer,String> getShutterSpeedOptions() {
        Map<Integer,String> options = new HashMap<Integer,String>();
        // Keys are microseconds, as the labels show: 30000000 is 30 seconds and 1000 is 1/1000
        // second.
        options.put(30000000,"30''");
        options.put(25000000,"25''");
        options.put(20000000,"20''");
        options.put(15000000,"15''");
        options.put(13000000,"13''");
        options.put(10000000,"10''");
        options.put(8000000,"8''");
        options.put(6000000,"6''");
        options.put(5000000,"5''");
        options.put(4000000,"4''");
        options.put(3200000,"3''2");
        options.put(3000000,"3''");
        options.put(2500000,"2''5");
        options.put(2000000,"2''");
        options.put(1600000,"1''6");
        options.put(1500000,"1''5");
        options.put(1300000,"1''3");
        options.put(1000000,"1''");
        options.put(800000,"0''8");
        options.put(700000,"0''7");
        options.put(600000,"0''6");
        options.put(500000,"0''5");
        options.put(400000,"0''4");
        options.put(300000,"0''3");
        options.put(250000,"¹/4");
        options.put(200000,"¹/5");
        options.put(166000,"¹/6");
        options.put(125000,"¹/8");
        options.put(100000,"¹/10");
        options.put(75000,"¹/13");
        options.put(65000,"¹/15");
        options.put(50000,"¹/20");
        options.put(40000,"¹/25");
        options.put(33000,"¹/30");
        options.put(25000,"¹/40");
        options.put(22000,"¹/45");
        options.put(20000,"¹/50");
        options.put(17000,"¹/60");
        options.put(12000,"¹/80");
        options.put(11000,"¹/90");
        options.put(10000,"¹/100");
        options.put(8000,"¹/125");
        options.put(6250,"¹/160");
        options.put(5500,"¹/180");
        options.put(5000,"¹/200");
        options.put(4000,"¹/250");
        options.put(3120,"¹/320");
        options.put(2850,"¹/350");
        options.put(2500,"¹/400");
        options.put(2000,"¹/500");
        options.put(1500,"¹/640");
        options.put(1330,"¹/750");
        options.put(1250,"¹/800");
        options.put(1000,"¹/1000");
        options.put(800,"¹/1250");
        options.put(660,"¹/1500");
        options.put(620,"¹/1600");
        options.put(500,"¹/2000");
        options.put(400,"¹/2500");
        options.put(330,"¹/3000");
        options.put(310,"¹/3200");
        options.put(250,"¹/4000");
        options.put(200,"¹/5000");
        options.put(160,"¹/6000");
        options.put(150,"¹/6400");
        options.put(120,"¹/8000");

        // Only entries within the min and max shutter, bounds included, are kept. With the default
        // bounds of 0 and 0 the result is empty and getShutterSpeed returns null.
        float minShutter = getMinShutter();
        float maxShutter = getMaxShutter();

        Map<Integer,String> availableOptions = new HashMap<Integer,String>();
        Set<Integer> sortedKeys = new TreeSet<>(options.keySet());
        for (Integer value : sortedKeys) {
            if((float)value >= minShutter && (float)value <= maxShutter) {
                availableOptions.put(value,options.get(value));
            }
        }
        return availableOptions;
    }


    public Integer getShutterSpeed() {
        // The fractional part is dropped before choosing the nearest listed speed.
        int val = (int)getShutterValue();
        return getClosestOption(val,getShutterSpeedOptions());
    }

    public Map<Integer,String> getIsoOptions() {
        Map<Integer,String> options = new HashMap<Integer,String>();
        options.put(10,"10");
        options.put(25,"25");
        options.put(50,"50");
        options.put(100,"100");
        options.put(125,"125");
        options.put(160,"160");
        options.put(200,"200");
        options.put(250,"250");
        options.put(320,"320");
        options.put(400,"400");
        options.put(500,"500");
        options.put(640,"640");
        options.put(800,"800");
        options.put(1000,"1000");
        options.put(1250,"1250");
        options.put(1600,"1600");
        options.put(2000,"2000");
        options.put(2500,"2500");
        options.put(3200,"3200");
        options.put(4000,"4000");
        options.put(5000,"5000");
        options.put(6400,"6400");
        options.put(8000,"8000");
        options.put(10000,"10000");
        options.put(12800,"12800");
        options.put(25600,"25600");

        // Same filtering as for shutter: ISO steps outside the min and max ISO are dropped. An
        // empty result makes getIso return null, and the ISO label then stays empty.
        float minIso = getMinIso();
        float maxIso = getMaxIso();

        Map<Integer,String> availableOptions = new HashMap<Integer,String>();
        Set<Integer> sortedKeys = new TreeSet<>(options.keySet());
        for (Integer value : sortedKeys) {
            if((float)value >= minIso && (float)value <= maxIso) {
                availableOptions.put(value,options.get(value));
            }
        }
        return availableOptions;
    }


    public Integer getIso() {
        return getClosestOption((int)getIsoValue(),getIsoOptions());
    }

    /**
     * Current focus mode.
     */

    protected FocusMode focusMode;

    public enum FocusMode {
        Locked,
        AutoFocus,
        ContinuousAutoFocus,
    }

    /**
     * Exposure modes.
     */
    public enum ExposureMode {
        Locked,
        AutoExposure,
        ContinuousAutoExposure,
        Custom
    }

    public ExposureMode getExposureMode() {
        return exposureMode;
    }

    public FocusMode getFocusMode() {
        return focusMode;
    }

    /**
     * Derived from the live exposure, focus and white balance modes. The stored user choice is
     * used only where those modes cannot tell the camera modes apart.
     */
    public CameraMode getCameraMode() {
        ExposureMode emode = getExposureMode();
        FocusMode fmode = getFocusMode();
        WhiteBalanceMode wbmode = getWhiteBalance();

        if ( emode == ExposureMode.ContinuousAutoExposure && fmode == FocusMode.ContinuousAutoFocus && wbmode == WhiteBalanceMode.ContinuousAutoWhiteBalance ) {
            if ( this.cameraMode != CameraMode.AutoContinuous )
                AppLogger.logError("Warning camera mode is different from user setting.");
            return CameraMode.AutoContinuous;
        }

        if ( emode == ExposureMode.Custom && fmode == FocusMode.Locked ) {
            if ( this.cameraMode != CameraMode.Manual )
                AppLogger.logError("Warning camera mode is different from user setting.");
            return CameraMode.Manual;
        }

        // Locked exposure and focus fit both AutoLocked and Program, so the stored choice decides
        // between them.
        if ( emode == ExposureMode.Locked && fmode == FocusMode.Locked ) {
            if( this.cameraMode == CameraMode.AutoLocked || this.cameraMode == CameraMode.Program ) {
                return this.cameraMode;
            }
        }

        // Any other combination, including locked exposure and focus with a stored AutoContinuous
        // or Manual, is logged and returns the stored choice. That choice is null until
        // applyCameraMode runs.
        AppLogger.logError("Unknown camera mode.");
        return this.cameraMode;
    }

    /**
     * Return available camera modes.
     */
    public Map<CameraMode,String> getAvailableCameraModes() {
        // All three option lists must be non-null, since each is queried with contains. One
        // matching capability is enough to offer a mode, and AutoLocked and Program are always
        // offered together.
        Map<CameraMode,String> options = new HashMap<CameraMode,String>();

        if (getWhiteBalanceOptions().contains(WhiteBalanceMode.ContinuousAutoWhiteBalance) ||
                getFocusOptions().contains(FocusMode.ContinuousAutoFocus) ||
                getExposureOptions().contains(ExposureMode.ContinuousAutoExposure)) {
            options.put(CameraMode.AutoContinuous,"AUTO");
        }
        
        if (getWhiteBalanceOptions().contains(WhiteBalanceMode.ContinuousAutoWhiteBalance) ||
                getFocusOptions().contains(FocusMode.AutoFocus) ||
                getExposureOptions().contains(ExposureMode.AutoExposure)) {
            options.put(CameraMode.AutoLocked,"AL");
            options.put(CameraMode.Program,"P");
        }

        if (getWhiteBalanceOptions().contains(WhiteBalanceMode.Locked) ||
                getFocusOptions().contains(FocusMode.Locked) ||
                getExposureOptions().contains(ExposureMode.Custom)) {
            options.put(CameraMode.Manual,"M");
        }

        return options;
    }

    public void setExposureMode(ExposureMode mode) {}
    
    public void setFocusMode(FocusMode mode) {}

    /**
     * Internal method to get the current frame.
     * @return Current frame.
     */
    public Bitmap getFrame(Size2 maxsize) {
        return null;
    }

    /**
     * Current used focus value.
     */
    public float getFocusValue() { return 0; }

    /**
     * The focus is applied manually.
     * @param focus The focus value.
     */
    public void setFocus(float focus) {

    }

    /**
     * The white balance is applied where available.
     * @param whiteBalance The white balance mode.
     */
    public void setWhiteBalance(WhiteBalanceMode whiteBalance) {

    }

    public void setIso(float iso) {}

    /**
     * Converts and delegates, so overriding the float version covers both overloads. The same
     * holds for setZoom and setShutter.
     */
    public void setIso(int iso) {
        setIso((float)iso);
    }

    public boolean focusAtPoint(FocusPoint point) {
        return false;
    }

    public String getOptionLabel(int option) {
        return null;
    }

    public float getShutterValue() { return 0; }

    public float getExposureValue() { return 0; }

    /**
     * The aperture is applied manually.
     * @param aperture The aperture value.
     */
    public void setAperture(float aperture) {

    }

    public float getIsoValue() { return 0; }

    /**
     * Current zoom value.
     * @return The zoom value.
     */
    public float getZoomValue() { return 1.0f;}

    /**
     * The zoom is applied manually.
     * @param zoom The zoom value.
     */
    public void setZoom(float zoom) {

    }

    public void setZoom(int zoom) {
        setZoom((float)zoom);
    }

    public void setShutter(float shutterValue) {}

    public void setShutter(int shutterValue) {
        setShutter((float)shutterValue);
    }

    public void setExposureCompensation(int compensation) {

    }

    /**
     * Returns the max exposure compensation.
     */
    public int getMaxExposureCompensation() { return 0; }

    /**
     * Equal minimum and maximum (0 and 0, or 1.0 and 1.0 for zoom) are read by
     * CaptureConfiguration as a fixed setting and hide that tab.
     */
    public float getMaxShutter() { return 0;}

    public int getMaxIso() {return 0;}

    public float getMaxFocus() {return 0;}

    public float getMaxZoom() {return 1.0f;}

    /**
     * Returns the min exposure compensation.
     */
    public int getMinExposureCompensation() { return 0; }

    public float getMinShutter() { return 0;}

    public int getMinIso() {return 0;}

    public float getMinFocus() {return 0;}

    public float getMinZoom() {return 1.0f;}

    /**
     * Avaliable exposure options.
     * @return A list of the available exposure modes.
     */
    public List<ExposureMode> getExposureOptions() {
        // Null until a subclass fills it. CaptureConfiguration treats null as no exposure support.
        return this.exposureOptions;
    }

    /**
     * Avaliable focus options.
     */
    protected  List<FocusMode> focusOptions;

    /**
     * Avaliable focus options.
     * @return A list of the available focus modes.
     */
    public List<FocusMode> getFocusOptions() {
        return this.focusOptions;
    }

    /**
     * Avaliable exposure options.
     */
    protected List<ExposureMode> exposureOptions;


    /**
     * Avaliable white balance options.
     * @return A list of the available white balance modes.
     */
    public  List<WhiteBalanceMode> getWhiteBalanceOptions() {
        return this.whiteBalanceOptions;
    }

}
