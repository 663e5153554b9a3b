/*
 * Serves a remote camera over HTTP. Each request first waits up to about five seconds for the
 * view's capture source to become ready, then branches on the URI path. /preview and /capture
 * return JPEG bytes. Every other path, including /switchcamera, the setting paths and unknown
 * paths, ends in a JSON snapshot of the source built by buildCaptureInfo. The constructor
 * registers a frame listener that writes each delivered frame into the volatile latestFrame;
 * /capture clears that field, triggers onResume and polls it. White balance is exchanged as
 * numeric gains, which whiteBalancePresets maps to and from preset modes.
 */
package remotecamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;

import httpserver.HttpHandlerBase;

import com.welvilin.stopmotionstudio.capture.CACaptureView;
import com.welvilin.stopmotionstudio.capture.CaptureSource;
import com.welvilin.stopmotionstudio.capture.CaptureSource.WhiteBalanceMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.capture.control.CaptureSourceRegistry;

import app.media.AppLogger;
import app.media.FocusPoint;
import app.media.PreferenceStore;
import app.media.ResolutionPresets;
import app.media.Size2;

import org.json.JSONObject;

/**
 * The hostname and port go straight to the HTTP server base class; this class only supplies
 * handleRequest.
 */
public class CameraRequestHandler extends HttpHandlerBase {

    // Reference of CaptureView.
    private final CACaptureView captureView;
    private final Context context;
    // Set when a camera2 capture source is registered.
    private boolean camera2Enabled;

    /**
     * Initialize
     * @param captureView
     * @param context
     * @param port
     */
    public CameraRequestHandler(CACaptureView captureView, Context context, int port) {
        // A null hostname selects the every-interface binding described on the other constructor.
        this(captureView, context, null, port);
    }

    /**
     * Initialize, listening on one address only (null: every interface).
     */
    public CameraRequestHandler(CACaptureView captureView, Context context, String hostname, int port) {
        super(hostname, port);
        this.captureView = captureView;
        this.context = context;
        // Each frame the view delivers replaces latestFrame; /capture relies on this callback to
        // learn that a requested picture has arrived.
        captureView.setCACaptureViewListener(f -> CameraRequestHandler.this.setLatestFrame(f));

        // Check whether a camera2 source is registered.
        if ( CaptureSourceRegistry.getInstance().findSource("camera2") != null ) {
            this.camera2Enabled = true;
        }
    }

    /**
     * Returns an empty map when the view has no capture source, so the response is then just {}. A
     * supported-mode key is added only when its mode is supported, and then always as true;
     * clients must treat a missing key as unsupported. Current modes are sent as enum ordinals, so
     * the client's numbering depends on the declaration order of the CaptureSource enums.
     */
    private HashMap<String,Object> buildCaptureInfo() {
        HashMap<String,Object> result = new HashMap<String,Object>();
        CaptureSource captureSource = captureView.getCaptureSource();
        if ( captureSource == null ) {
            return result;
        }


        for(CaptureSource.FocusMode fm: captureSource.getFocusOptions()) {
            switch (fm) {
                case Locked:
                    result.put("AVCaptureFocusModeLocked",true);
                    break;
                case ContinuousAutoFocus:
                    result.put("AVCaptureFocusModeContinuousAutoFocus",true);
                    break;
                case AutoFocus:
                    result.put("AVCaptureFocusModeAutoFocus",true);
                    break;
                default:
                    break;
            }
        }
        // Sent as an ordinal; /focusmode turns the same number back into a mode with
        // values()[idx], so both directions use one numbering.
        result.put("AVCaptureFocusMode", captureSource.getFocusMode().ordinal());

        List<CaptureSource.WhiteBalanceMode> whitebalance = captureSource.getWhiteBalanceOptions();

        for(CaptureSource.WhiteBalanceMode wb: whitebalance) {
            switch (wb) {
                case Locked:
                    result.put("AVCaptureWhiteBalanceModeLocked", true);
                    break;
                case AutoWhiteBalance:
                    result.put("AVCaptureWhiteBalanceModeAutoWhiteBalance", true);
                    break;
                case ContinuousAutoWhiteBalance:
                    result.put("AVCaptureWhiteBalanceModeContinuousAutoWhiteBalance", true);
                    break;
                default:
                    break;
            }
        }
        result.put("AVCaptureWhiteBalanceMode",captureSource.getWhiteBalance().ordinal());

        for(CaptureSource.ExposureMode em: captureSource.getExposureOptions()) {
            switch (em) {
                // Falls through on purpose: a source that offers Custom exposure is also reported
                // as offering Locked.
                case Custom:
                    result.put("AVCaptureExposureModeCustom",true);
                    // fall-through.
                case Locked:
                    result.put("AVCaptureExposureModeLocked",true);
                    break;
                case AutoExposure:
                    result.put("AVCaptureExposureModeAutoExpose",true);
                    break;
                case ContinuousAutoExposure:
                    result.put("AVCaptureExposureModeContinuousAutoExposure",true);
                    break;
                default:
                    break;
            }
        }

        result.put("AVCaptureExposureMode", captureSource.getExposureMode().ordinal());

        result.put("AVCaptureDevicePosition",captureSource.getCameraFacing().ordinal());
        result.put("MULTIPLE_CAPTURE_DEVICE_AVAILABLE",captureSource.getDeviceCount() > 1);
        // These resolution values are constants and do not come from the source.
        result.put("CAPTURE_RESOLUTION_WIDTH",1280.0f);
        result.put("CAPTURE_RESOLUTION_HEIGHT",720.0f);
        result.put("REMOTE_CAMERA_PROTOCOL_VERSION",4.0);

        result.put("maxExposureTargetBias", captureSource.getMaxExposureCompensation());
        result.put("minExposureTargetBias", captureSource.getMinExposureCompensation());
        result.put("exposureTargetBias", captureSource.getExposureValue());

        List<Integer> supporteModes = new ArrayList<Integer>();
        for(CaptureSource.WhiteBalanceMode wb: whitebalance) {
            supporteModes.add(wb.ordinal());
        }
        result.put("supportedWhiteBalanceModes",supporteModes);
        // The gains range is sent only when more than four white balance modes are supported; it
        // matches the lowest and highest preset keys.
        if ( supporteModes.size() > 4) {
            result.put("minWhitebalanceGains",3000);
            result.put("maxWhitebalanceGains",8000);
            // Reverse lookup over the presets. Daylight reports 6000. A current mode that has no
            // preset, such as an auto mode, keeps the default of 8000.
            int currentGains = 8000;
            for (Map.Entry<Integer,WhiteBalanceMode> preset : whiteBalancePresets().entrySet()) {
                if ( preset.getValue() == captureSource.getWhiteBalance() ) {
                    currentGains = preset.getKey();
                }
            }
            result.put("currentWhitebalanceGains",currentGains);
        }

        result.put("currentZoomFactor",captureSource.getZoomValue());
        result.put("maxZoomFactor",captureSource.getMaxZoom());

        result.put("minISO",captureSource.getMinIso());
        result.put("maxISO",captureSource.getMaxIso());
        result.put("currentISO",captureSource.getIsoValue());

        result.put("minFocusLensPosition",captureSource.getMinFocus());
        result.put("maxFocusLensPosition",captureSource.getMaxFocus());
        result.put("currentFocusLensPosition",captureSource.getFocusValue());

        // Shutter values are scaled by 10^-6, so a value of 10000 is reported as 0.01.
        result.put("minExposureDuration", captureSource.getMinShutter() * 0.000001);
        result.put("maxExposureDuration",captureSource.getMaxShutter() * 0.000001);
        result.put("currentExposureDuration", captureSource.getShutterValue() * 0.000001);

        result.put("numberOfAvailableCaptureDevices",captureSource.getDeviceCount());
        result.put("currentCaptureDeviceNumber",captureSource.getCameraId());

        return result;
    }

    // Written on the UI thread, polled on the server's.
    private volatile Bitmap latestFrame = null;

    /**
     * Returns the preset whose key is nearest to gains by absolute distance. For 5400 the
     * distances are 400 to 5000 and 600 to 6000, so Fluorescent wins. Values outside the range
     * snap to the closest end: 10000 gives Cloudy. The comparison is strict, so on a tie such as
     * 5500 the key met first in HashMap iteration order wins. A NaN input never passes the
     * comparison and returns the initial Daylight.
     */
    private WhiteBalanceMode findWhiteBalancePreset(float gains) {
        Map<Integer,WhiteBalanceMode> whitebalanceMap = whiteBalancePresets();
        float delta = 9999999.0f;
        WhiteBalanceMode result = WhiteBalanceMode.Daylight;
        for(Integer v: whitebalanceMap.keySet()) {
            if ( Math.abs(v - gains) < delta ) {
                delta = Math.abs(v - gains);
                result = whitebalanceMap.get(v);
            }
        }
        return result;
    }

    /**
     * Builds a new map on every call. Keys are spaced 1000 apart from 3000 to 8000, and
     * buildCaptureInfo reports that same span as the gains range.
     */
    private Map<Integer,WhiteBalanceMode> whiteBalancePresets() {
        Map<Integer,WhiteBalanceMode> whitebalanceMap = new HashMap<Integer,WhiteBalanceMode>();
        whitebalanceMap.put(3000 , WhiteBalanceMode.Incandescent);
        whitebalanceMap.put(4000 , WhiteBalanceMode.Sunrise);
        whitebalanceMap.put(5000 , WhiteBalanceMode.Fluorescent);
        whitebalanceMap.put(6000 , WhiteBalanceMode.Daylight);
        whitebalanceMap.put(7000 , WhiteBalanceMode.Overcast);
        whitebalanceMap.put(8000 , WhiteBalanceMode.Cloudy);
        return whitebalanceMap;
    }

    /**
     * Looks up the registry source for deviceId and posts the switch to the main looper, because
     * the view must be changed on the UI thread. The server thread then sleeps a fixed second so
     * that the JSON built afterwards probably reflects the new source. That sleep is a delay, not
     * a wait for the switch to finish. A source that is not found is passed on as null.
     */
    private void notifySourceSelected(String deviceId, int position) {
        // Only this server's own view switches: a broadcast would switch the studio's views too.
        CaptureSource source = CaptureSourceRegistry.getInstance().findSource(deviceId);
        new Handler(Looper.getMainLooper()).post(() -> captureView.switchCaptureSource(source, position));
        try {
            Thread.sleep(1000);
            AppLogger.logError("Sleep");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public HttpResponse handleRequest(HttpSession httpSession) {
        // Parameters are decoded before the readiness wait, so they are available to every branch
        // below.
        Map<String,List<String>> params = decodeParameters(httpSession.getQueryParameterString());

        // Wait until the capture source is ready.
        CaptureSource captureDevice = captureView.getCaptureSource();
        // Polls every 100 ms for at most 50 counted sleeps, about 5 s. An interrupted sleep does
        // not advance i, so interrupts lengthen the wait. After the loop only a null source is
        // rejected; a source that is still not ready is used anyway. Returning null leaves the
        // response to the server base class.
        if ( captureDevice == null || !captureDevice.isReady() ) {
            for(int i=0; i < 50; ) {
                try {
                    Thread.sleep(100);
                    i = i +1;
                    AppLogger.logError("CaptureSource not ready. Sleep.");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if ( captureView.getCaptureSource() != null && captureView.getCaptureSource().isReady() ) {
                    break;
                }
            }
            captureDevice = captureView.getCaptureSource();
            if (captureDevice == null) {
                return null;
            }
        }


        String path = httpSession.getUri();
        // Without Width the preview is full HD. When Width is given, Height must also be present,
        // and both are truncated toward zero, so 640.9 becomes 640. The stored quality decides the
        // size: 0 uses the client's size, 1 forces full HD and 2 forces nHD.
        if ( path.equalsIgnoreCase("/preview") ) {
            // Get the preview as bit map.
            Size2 size = ResolutionPresets.fullHd();
            if ( params.containsKey("Width") ) {
                int x = (int)Float.parseFloat(params.get("Width").get(0));
                int y = (int)Float.parseFloat(params.get("Height").get(0));
                // Support the different resolutions.
                int previewQuality = PreferenceStore.getInstance().readInt("remote_camera_preview_quality",0);

                switch (previewQuality) {
                    case 1:
                        size = ResolutionPresets.fullHd();
                        break;
                    case 2:
                        size = ResolutionPresets.nHD();
                        break;
                    default:
                        size = new Size2(x,y);
                        break;
                }

            }
            Bitmap image = captureDevice.getFrame(size);

            if ( image == null ) {
                AppLogger.logError("Image is null!");
                return null;
            }

            // Create the network stream.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The preview is encoded at JPEG quality 60 to keep the response small; /capture uses
            // 100.
            image.compress(Bitmap.CompressFormat.JPEG,60,stream);
            byte[] preview = stream.toByteArray();

            ByteArrayInputStream httpStream = new ByteArrayInputStream(preview);
            return new HttpResponse(HttpResponse.ResponseStatus.OK,
                    "image/jpeg", httpStream);
        } else if ( path.equalsIgnoreCase("/capture") ) {
            // Width and Height are required here. latestFrame is cleared before onResume, so that
            // only a frame delivered after this request can satisfy the wait.
            int x = (int)Float.parseFloat(params.get("Width").get(0));
            int y = (int)Float.parseFloat(params.get("Height").get(0));
            // Make capture. Listen for the bit map and generate response.
            latestFrame = null;
            int timeout = 0;
            captureDevice.requestedPictureSize = new Size2(x,y);
            captureDevice.onResume();
            // The loop allows up to 51 sleeps of 100 ms, about 5.1 s, before giving up and
            // returning null.
            while ( latestFrame == null &&
                    timeout <= 50 ) {
                try {
                    Thread.sleep(100);
                    timeout = timeout +1;
                    AppLogger.logError("Sleep");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            try {
                if ( latestFrame != null ) {
                    Bitmap result = latestFrame;
                    // The frame is downscaled only when it is strictly larger than the request in
                    // both dimensions. ThumbnailUtils then center-crops it to exactly x by y, so a
                    // 4000x3000 frame asked for at 640x480 is sent as 640x480. If either requested
                    // dimension is at least the frame's, the frame is sent at full size.
                    if ( y > 0 &&
                            x > 0 &&
                            result.getHeight() > y &&
                            result.getWidth() > x ) {
                        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(result,x,y);
                        result = thumbnail;
                    }
                    AppLogger.logError("Got the image. Send it now.");
                    // Create the network stream.
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    result.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] preview = stream.toByteArray();
                    ByteArrayInputStream httpStream = new ByteArrayInputStream(preview);
                    return new HttpResponse(HttpResponse.ResponseStatus.OK,
                            "image/jpeg", httpStream);
                } else {
                    AppLogger.logError("Image not available.");
                }
            } catch (Exception ex) {
                AppLogger.logError("ERRRRR");
                ex.printStackTrace();
            }
            return null;
        } else if (path.equalsIgnoreCase("/switchcamera") ) {
            // The current source's own device id is passed, so the registry returns that source
            // and the view switches to the given position. Afterwards the request falls through to
            // the JSON response.
            int idx = Integer.parseInt(params.get("position").get(0));
            notifySourceSelected(captureDevice.getDeviceId(), idx);
        }

        // The setting branches below are separate ifs, but paths differ, so at most one runs.
        // Missing parameters, unparsable numbers and out-of-range ordinals are caught and logged,
        // and the JSON response still follows with the unchanged state.
        if ( path.equalsIgnoreCase("/focusmode") ) {
            try {
                int idx = Integer.parseInt(params.get("AVCaptureFocusMode").get(0));
                captureDevice.setFocusMode(CaptureSource.FocusMode.values()[idx]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if ( path.equalsIgnoreCase("/exposuremode") ) {
            try {
                int idx = Integer.parseInt(params.get("AVCaptureExposureMode").get(0));
                captureDevice.setExposureMode(CaptureSource.ExposureMode.values()[idx]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if ( path.equalsIgnoreCase("/whitebalancemode") ) {
            try {
                int idx = Integer.parseInt(params.get("AVCaptureWhiteBalanceMode").get(0));
                captureDevice.setWhiteBalance(CaptureSource.WhiteBalanceMode.values()[idx]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


        if ( path.equalsIgnoreCase("/focusatpoint") ) {
            try {
                String xstr = params.get("X").get(0);
                String ystr = params.get("Y").get(0);
                float x = Float.parseFloat(xstr);
                float y = Float.parseFloat(ystr);
                captureDevice.focusAtPoint(new FocusPoint(x,y));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        if ( path.equalsIgnoreCase("/setWhiteBalanceGains") ) {
            try {
                String gainstr = params.get("gains").get(0);
                float gains = Float.parseFloat(gainstr);
                // Arbitrary gains are snapped to the nearest preset mode, so 6400 sets Daylight.
                captureDevice.setWhiteBalance(findWhiteBalancePreset(gains));
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }
        }

        if ( path.equalsIgnoreCase("/changeExposureTargetBiasTo") ) {
            try {
                String biasstr = params.get("bias").get(0);
                float bias = Float.parseFloat(biasstr);
                // The bias is truncated toward zero, so 1.7 becomes 1 and -1.7 becomes -1.
                captureDevice.setExposureCompensation((int) bias);
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }
        }
        if ( path.equalsIgnoreCase("/setZoomFactor") ) {
            try {
                String zoomstr = params.get("zoom").get(0);
                float zoom = Float.parseFloat(zoomstr);
                captureDevice.setZoom(zoom);
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }
        }
        if ( path.equalsIgnoreCase("/setISO") ) {
            try {
                String isostr = params.get("iso").get(0);
                float iso = Float.parseFloat(isostr);
                captureDevice.setIso(iso);
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }
        }
        if ( path.equalsIgnoreCase("/setLensPosition") ) {
            try {
                String posstr = params.get("position").get(0);
                float pos = Float.parseFloat(posstr);
                captureDevice.setFocus(pos);
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }
        }

        if ( path.equalsIgnoreCase("/setExposureDuration") ) {
            try {
                String durstr = params.get("duration").get(0);
                // The duration is truncated to an int and passed to setShutter without the 10^-6
                // scaling that buildCaptureInfo applies when reporting it.
                int duration = (int)Float.parseFloat(durstr);
                captureDevice.setShutter(duration);
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }
        }


        // The snapshot is read back from the source after any setting above, so the client sees
        // the values the source actually accepted.
        HashMap<String,Object> capturInfo = buildCaptureInfo();
        JSONObject json = new JSONObject(capturInfo);
        return new HttpResponse(json.toString());
    }

    /**
     * New capture.
     * @param newFrame
     */
    private void setLatestFrame(Bitmap newFrame) {
        // Runs on whatever thread the view's listener uses; the volatile field makes the write
        // visible to the polling server thread.
        latestFrame = newFrame;
    }
}
