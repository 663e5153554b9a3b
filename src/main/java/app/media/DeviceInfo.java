/*
 * Caches device facts in static fields so other code can query them without a Context: init reads
 * the screen size, display metrics and large-screen flag, probes the AVC encoder for supported
 * sizes, and records the app version. The unit conversions read displayMetrics, so init must run
 * before dpToPx, pxToDp or spToPx. The resolution flags feed getRecommendedResolution, while
 * camera, network and device-name queries work on demand from Build or the passed Context.
 */
package app.media;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodecInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;
import app.export.Mp4EncoderRenderer;

public class DeviceInfo {

    /**
     * Stays Unknown when init cannot read the package info; otherwise holds the package name, a
     * space and versionName.
     */
    private static String appVersion = "Unknown";

    /**
     * Largest 16:9 resolution found supported by the encoder when 720p is not
     */
    public static Size2 maxSupportedResolution;

    private static Point screenSize = new Point();
    private static int screenWidth, screenHeight;
    private static float density;

    private static boolean largeScreen;
    private static boolean supports4k = false;
    private static boolean supports1080p = true;
    private static boolean supports720p = true;
    private static String codecName = null;
    private static DisplayMetrics displayMetrics;

    /**
     * Upper-cases only the first character; null or empty input gives an empty string, and an
     * already capitalized string is returned unchanged.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Probes AVC codec video capabilities.
     */
    private static void probeCodecSupport() {
        try {
            MediaCodecInfo videoCodecInfo = Mp4EncoderRenderer.findEncoder("video/avc");
            // Without an encoder the method returns early, so 4K stays false and 1080p and 720p
            // stay true.
            if (videoCodecInfo == null) {
                AppLogger.logError("No available codec found.");
                return;
            }
            MediaCodecInfo.CodecCapabilities cap = videoCodecInfo.
                    getCapabilitiesForType("video/avc");
            MediaCodecInfo.VideoCapabilities vcap = cap.getVideoCapabilities();
            AppLogger.logError("4K:" + vcap.isSizeSupported(3840, 2160));
            AppLogger.logError("1080p:" + vcap.isSizeSupported(1920, 1080));

            AppLogger.logError("720p:" + vcap.isSizeSupported(1280, 720));
            AppLogger.logError("540p:" + vcap.isSizeSupported(960, 540));
            AppLogger.logError("360p:" + vcap.isSizeSupported(640, 360));

            supports4k = vcap.isSizeSupported(3840, 2160);
            supports1080p = vcap.isSizeSupported(1920, 1080);
            supports720p = vcap.isSizeSupported(1280, 720);

            // When 720p fails, width steps down by 16 from 1280 and height is w*9/16 with integer
            // division, e.g. 1264 gives 711 and 1248 gives 702; the first size the encoder accepts
            // is stored.
            if (!supports720p) {
                int w = 1280;
                // If nothing matches, the loop ends after testing 0:0 and maxSupportedResolution
                // stays null; it is also null whenever 720p is supported.
                while (w > 0) {
                    w -= 16;
                    int h = (w * 9) / 16;
                    if (vcap.isSizeSupported(w, h)) {
                        AppLogger.logErrorf("Max supported 16:9 resolution is %d:%d", w, h);
                        maxSupportedResolution = new Size2(w, h);
                        break;
                    }
                }
            }

        } catch (Exception e) {
            // Any failure while querying capabilities is logged, and the flags keep whatever
            // values were already assigned.
            AppLogger.logException(e);
        }
    }

    /**
     * Stores device-specific information. Should be called before any use of
     * the device information functions
     * @param context current context
     */
    public static void init(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getSize(screenSize);
        screenWidth = screenSize.x;
        screenHeight = screenSize.y;

        displayMetrics = context.getResources().getDisplayMetrics();
        // Density here is horizontal dpi over the 160 dpi baseline, e.g. xdpi 320 gives 2.0;
        // pxToDp uses densityDpi instead.
        density = displayMetrics.xdpi / 160.0f;

        // Masking keeps only the screen-size bits, and >= makes both LARGE and XLARGE count as
        // large.
        largeScreen = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        probeCodecSupport();
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = context.getPackageName() + " " + pInfo.versionName;
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Converts dp to screen pixel count
     */
    public static int dpToPx(int dp) {
        // applyDimension scales dp by the stored metrics and the result is rounded, e.g. 10 dp at
        // density 2.0 gives 20 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics));
    }

    /**
     * Returns device name, made of the manufacturer and product name
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // startsWith is case-sensitive; when the model already begins with the manufacturer, only
        // the capitalized model is returned, e.g. manufacturer maker with model Phone 5 gives
        // Maker Phone 5.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Returns recommended resolution based on capabilities of the device
     */
    public static Size2 getRecommendedResolution() {
        // Picks the largest flagged size and falls back to 1280x720 without checking supports720p
        // or maxSupportedResolution.
        if (is4kSupported()) {
            return new Size2(3840.0, 2160.0);
        } else if (is1080pSupported()) {
            return new Size2(1920.0, 1080.0);
        } else {
            return new Size2(1280.0, 720.0);
        }
    }

    public static boolean is1080pSupported() {
        return supports1080p;
    }

    public static boolean is4kSupported() {
        return supports4k;
    }

    public static boolean is720pSupported() {
        return supports720p;
    }

    /**
     * Returns the hardware level of the first camera, or -1 if it cannot be read
     */
    public static int getCameraHardwareLevel(Context context) {
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            // Only the first listed camera is checked; an empty list throws inside the try and
            // leads to -1, as does a null level.
            String cameraId = manager.getCameraIdList()[0];
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            if (level != null) {
                return level;
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return -1;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (connectivityManager != null) {
            activeNetwork = connectivityManager.getActiveNetworkInfo();
        }
        // A missing ConnectivityManager or no active network both give false.
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    public static boolean isOnline(Context context) {
        return isNetworkConnected(context);
    }

    public static boolean isLargeScreen() {
        return largeScreen;
    }

    /**
     * Converts px to dp, returning the nearest integer number
     */
    public static int pxToDp(int px) {
        // Divides by densityDpi over 160 and rounds, e.g. densityDpi 480 and 100 px give 33.3,
        // returned as 33.
        return Math.round(px / (displayMetrics.densityDpi / 160.0f));
    }

    /**
     * Converts sp to screen pixel count
     */
    public static int spToPx(int sp) {
        // The float result is truncated by the cast rather than rounded, unlike dpToPx.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, displayMetrics);
    }

    public static String getAppVersion() {
        return appVersion;
    }

    /**
     * Available screen size
     */
    public static Size2 getScreenSize() {
        // Returns a fresh Size2 from the Point filled by init, so it is 0x0 before init.
        return new Size2(screenSize.x, screenSize.y);
    }

    public static String getCameraLevelName(Context context) {
        int level = getCameraHardwareLevel(context);
        // Any level not listed, including the -1 failure value, maps to UNKNOWN.
        switch (level) {
            case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
                return "LEGACY";
            case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                return "LIMITED";
            case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3:
                return "LEVEL 3";
            case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                return "FULL";
            default:
                return "UNKNOWN";
        }
    }
}
