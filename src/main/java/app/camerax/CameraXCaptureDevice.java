/*
 * Drives one camera through CameraX for a preview-based capture controller, binding a live
 * preview, a still-capture use case and a frame-analysis use case to the hosting activity's
 * lifecycle. attachPreview starts loading the camera provider asynchronously; setupCamera then
 * builds the view and use cases, reads the camera's capability ranges and mode lists, and reports
 * readiness through the listener. Analysis frames are converted to bitmaps on one worker thread
 * and kept as the latest preview image. A capture-session callback copies the camera's live
 * exposure, focus and white-balance values into fields that the setters later send back as manual
 * settings. Every setter stores its value and rebuilds the whole set of Camera2 request options,
 * and release takes the pieces down again.
 */
package app.camerax;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.util.Range;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;

import androidx.core.content.ContextCompat;

import androidx.lifecycle.LifecycleOwner;

import com.welvilin.stopmotionstudio.capture.CaptureSource;
import com.welvilin.stopmotionstudio.capture.ImageOrientable;
import com.welvilin.stopmotionstudio.capture.PreviewChromaKeyCameraController;

import com.google.common.util.concurrent.ListenableFuture;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import analytics.MatomoTracker;

import app.media.AppLogger;
import util.BitmapUtils;
import app.media.CodedException;
import app.media.FocusPoint;
import app.media.Localizer;
import app.media.ResolutionPresets;
import app.media.Size2;
import app.media.YuvConverter;

import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.camera2.interop.Camera2CaptureCallbackExtender;
import androidx.camera.camera2.interop.CaptureRequestOptions;

/**
 * Listener, context, isReady, exposureMode, focusMode, requestedPictureSize and the option lists
 * come from the controller base; the fields below are filled by setupCamera,
 * readCameraCharacteristics and readCaptureResult.
 */
@SuppressLint("UnsafeOptInUsageError")
public class CameraXCaptureDevice extends PreviewChromaKeyCameraController {
    private ImageAnalysis imageAnalysis;
    private ProcessCameraProvider cameraProvider;
    private Camera camera;
    /**
     * Position in the provider's list of available cameras; only setupCamera reads it, so it must
     * be set before attachPreview.
     */
    private int cameraIndex;
    /**
     * Last rotation constant read from the default display, passed to the capture and analysis use
     * cases and shown in the conversion log.
     */
    private int displayRotation;
    private DisplayManager.DisplayListener displayListener;
    /**
     * Single worker thread shared by the analysis frames and the still-capture callbacks, so the
     * two never run at the same time.
     */
    private ExecutorService executor;
    Integer lensFacing;
    /**
     * Stays 0 when the camera does not report it; it is only logged.
     */
    private int sensorOrientation;
    private Range<Integer> isoRange;
    /**
     * Holds either the last ISO reported by the camera or the value from setIso, and is sent as an
     * int when AE is OFF.
     */
    private float iso;
    private Range<Integer> exposureCompensationRange;
    /**
     * Exposure time in nanoseconds, kept as a float; setShutter and getShutterValue scale it by
     * 1000.
     */
    private float exposureTime;
    private Range<Long> exposureDurationRange;
    private Range<Float> focusDistanceRange;
    /**
     * Focus distance in the camera's diopter units, either reported by the camera or set through
     * setFocus.
     */
    private float focusDistance;
    private Rect activeArraySize;
    private float maxZoom;
    /**
     * Set while a frame is converted so a second frame is dropped rather than converted in
     * parallel.
     */
    private boolean processingFrame;
    /**
     * Latest converted preview frame, written on the worker thread and handed out by getFrame;
     * null until the first conversion.
     */
    Bitmap previewBitmap;
    private long frameTimeStart;
    private int frameCount;
    /**
     * Step from 0 to 8 that picks the adaptive preview size; it starts at 0.
     */
    private int previewScale;
    private FrameLayout container;
    private PreviewView previewView;
    private ImageCapture imageCapture;
    /**
     * Compensation in the camera's steps, bounded by getMin/MaxExposureCompensation.
     */
    private float exposureCompensation = 0.0F;
    private int awbMode = CameraMetadata.CONTROL_AWB_MODE_AUTO;
    CaptureSource.FocusMode selectedFocusMode = CaptureSource.FocusMode.ContinuousAutoFocus;
    /**
     * Last AF mode the camera reported; starting at OFF makes getFocusMode answer Locked until the
     * first capture result.
     */
    private Integer afMode = CameraMetadata.CONTROL_AF_MODE_OFF;
    private float zoom = 1.0F;
    /**
     * Upper bound that converted preview frames are scaled down to.
     */
    Size2 previewSize = ResolutionPresets.defaultPreviewSize();
    /**
     * True when the next analysis frame should be converted, either because the preview is
     * rendered or because getFrame asked for one.
     */
    private Boolean previewRequested = Boolean.TRUE;

    /**
     * Must run after bindToLifecycle because it reads the bound camera's Camera2 characteristics.
     * It fills the ranges behind the min/max getters and the option lists that setExposureMode and
     * setWhiteBalance check against. A missing range key leaves that range null, which makes its
     * getters return 0, and a missing mode array makes containsMode report false for every mode.
     */
    private void readCameraCharacteristics() {
        Camera2CameraInfo cameraInfo = Camera2CameraInfo.from(camera.getCameraInfo());
        lensFacing = cameraInfo.getCameraCharacteristic(CameraCharacteristics.LENS_FACING);
        Integer orientation = cameraInfo.getCameraCharacteristic(CameraCharacteristics.SENSOR_ORIENTATION);
        if (orientation != null) {
            sensorOrientation = orientation;
        }

        // Exposure ISO
        Range<Integer> sensitivityRange = cameraInfo.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        // Stored even when null; every getter that uses it checks for null first.
        isoRange = sensitivityRange;
        if (sensitivityRange != null) {
            int maxIso = sensitivityRange.getUpper();
            AppLogger.logDebugf("minISO: %d maxISO:%d", isoRange.getLower().intValue(), maxIso);
        }

        // Exposure time
        Range<Long> exposureTimeRange = cameraInfo.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        exposureDurationRange = exposureTimeRange;
        if (exposureTimeRange != null) {
            long maxExposureTime = exposureTimeRange.getUpper();
            AppLogger.logDebugf("minExposureDuration: %d maxExposureDuration:%d", exposureDurationRange.getLower().longValue(), maxExposureTime);
        }

        // Zoom
        Float maxDigitalZoom = cameraInfo.getCameraCharacteristic(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        if (maxDigitalZoom != null) {
            maxZoom = maxDigitalZoom;
            AppLogger.logDebugf("MaxZoom: %f", maxDigitalZoom);
        }
        Rect activeArray = cameraInfo.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // The active array is kept only when a max digital zoom was reported; otherwise
        // activeArraySize stays null, getCropRegion returns null and no crop region is sent.
        if (maxDigitalZoom != null) {
            activeArraySize = activeArray;
        }

        // White balance
        int[] awbModes = cameraInfo.getCameraCharacteristic(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
        // White balance counts as lockable only when the camera accepts AWB OFF.
        whiteBalanceLockable = containsMode(awbModes, CameraMetadata.CONTROL_AWB_MODE_OFF);
        whiteBalanceOptions = new ArrayList<>();
        // Camera2 has a single AUTO mode, so both auto options map to it in toAwbMode.
        if (containsMode(awbModes, CameraMetadata.CONTROL_AWB_MODE_AUTO)) {
            whiteBalanceOptions.add(CaptureSource.WhiteBalanceMode.AutoWhiteBalance);
            whiteBalanceOptions.add(CaptureSource.WhiteBalanceMode.ContinuousAutoWhiteBalance);
        }
        if (containsMode(awbModes, CameraMetadata.CONTROL_AWB_MODE_OFF)) {
            whiteBalanceOptions.add(CaptureSource.WhiteBalanceMode.Locked);
        }
        if (containsMode(awbModes, CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT)) {
            whiteBalanceOptions.add(CaptureSource.WhiteBalanceMode.Incandescent);
        }
        if (containsMode(awbModes, CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT)) {
            whiteBalanceOptions.add(CaptureSource.WhiteBalanceMode.Fluorescent);
        }
        if (containsMode(awbModes, CameraMetadata.CONTROL_AWB_MODE_WARM_FLUORESCENT)) {
            whiteBalanceOptions.add(CaptureSource.WhiteBalanceMode.Warm_Fluorescent);
        }
        if (containsMode(awbModes, CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT)) {
            whiteBalanceOptions.add(CaptureSource.WhiteBalanceMode.Daylight);
        }
        if (containsMode(awbModes, CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT)) {
            whiteBalanceOptions.add(CaptureSource.WhiteBalanceMode.Cloudy);
        }
        if (containsMode(awbModes, CameraMetadata.CONTROL_AWB_MODE_TWILIGHT)) {
            whiteBalanceOptions.add(CaptureSource.WhiteBalanceMode.Twilight);
        }
        if (containsMode(awbModes, CameraMetadata.CONTROL_AWB_MODE_SHADE)) {
            whiteBalanceOptions.add(CaptureSource.WhiteBalanceMode.Shade);
        }
        AppLogger.logDebugf("White Balance Modes %s", Arrays.toString(awbModes));

        // Exposure modes
        int[] aeModes = cameraInfo.getCameraCharacteristic(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        exposureLockable = containsMode(aeModes, CameraMetadata.CONTROL_AE_MODE_OFF);
        AppLogger.logDebugf("Auto Exposure Modes %s", Arrays.toString(aeModes));
        exposureOptions = new ArrayList<>();
        // Locked and Custom both need AE OFF because updateCameraConfiguration may send manual ISO
        // and exposure time for them.
        if (containsMode(aeModes, CameraMetadata.CONTROL_AE_MODE_OFF)) {
            exposureOptions.add(CaptureSource.ExposureMode.Locked);
            exposureOptions.add(CaptureSource.ExposureMode.Custom);
        }
        if (containsMode(aeModes, CameraMetadata.CONTROL_AE_MODE_ON)) {
            exposureOptions.add(CaptureSource.ExposureMode.AutoExposure);
            exposureOptions.add(CaptureSource.ExposureMode.ContinuousAutoExposure);
        }

        // Exposure compensation
        Range<Integer> compensationRange = cameraInfo.getCameraCharacteristic(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        exposureCompensationRange = compensationRange;
        if (compensationRange != null) {
            int maxCompensation = compensationRange.getUpper();
            AppLogger.logDebugf("minExpCompensation: %d maxExpCompensation:%d", exposureCompensationRange.getLower().intValue(), maxCompensation);
        }

        // Focus
        int[] afModes = cameraInfo.getCameraCharacteristic(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        AppLogger.logDebugf("Auto Focus Modes %s", Arrays.toString(afModes));
        focusLockable = containsMode(afModes, CameraMetadata.CONTROL_AF_MODE_OFF);
        Float minimumFocusDistance = cameraInfo.getCameraCharacteristic(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        Float hyperfocalDistance = cameraInfo.getCameraCharacteristic(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE);
        AppLogger.logDebugf("minFocus: %f maxFocus:%f", hyperfocalDistance, minimumFocusDistance);
        // Camera2 focus distances are in diopters, so the hyperfocal distance is the smaller
        // number and the minimum focus distance, the closest focus, the larger. Example:
        // hyperfocal 0.2 and minimum 10.0 give the range [0.2, 10.0]. A fixed-focus lens, a
        // missing value or an inverted pair gives [0, 0].
        if (hyperfocalDistance != null && minimumFocusDistance != null && hyperfocalDistance <= minimumFocusDistance) {
            focusDistanceRange = new Range<>(hyperfocalDistance, minimumFocusDistance);
        } else {
            focusDistanceRange = new Range<>(0.0F, 0.0F);
        }
        focusOptions = new ArrayList<>();
        if (containsMode(afModes, CameraMetadata.CONTROL_AF_MODE_OFF)) {
            focusOptions.add(CaptureSource.FocusMode.Locked);
        }
        if (containsMode(afModes, CameraMetadata.CONTROL_AF_MODE_AUTO)) {
            focusOptions.add(CaptureSource.FocusMode.AutoFocus);
        }
        if (containsMode(afModes, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
            focusOptions.add(CaptureSource.FocusMode.ContinuousAutoFocus);
        }
    }

    /**
     * Turns a frame from either the analysis use case (YUV_420_888) or still capture (JPEG) into
     * an upright bitmap. Only plane 0 is read for JPEG because that format carries the whole
     * compressed file in one plane. YUV goes through NV21 and a quality-100 JPEG before decoding.
     * Throws for a missing image, any other format or an empty result.
     */
    private Bitmap imageProxyToBitmap(ImageProxy imageProxy) throws Exception {
        int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();
        Image image = imageProxy.getImage();
        if (image == null) {
            throw new Exception("No image from ImageProxy.");
        }
        Bitmap bitmap;
        if (image.getFormat() == ImageFormat.JPEG) {
            // Get the byte buffer from the image.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            int remaining = buffer.remaining();
            byte[] bytes = new byte[remaining];
            buffer.get(bytes);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, remaining, null);
        } else {
            if (image.getFormat() != ImageFormat.YUV_420_888) {
                throw new Exception(String.format("Unknown image format [%d].", image.getFormat()));
            }
            byte[] bytes = YuvConverter.nv21ToJpeg(YuvConverter.yuv420ToNv21(image), image.getWidth(), image.getHeight(), 100);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);
        }
        int orientation = sensorOrientation;
        int facingFront;
        // lensFacing is set by readCameraCharacteristics, so this needs setupCamera to have run.
        if (lensFacing.intValue() == CameraMetadata.LENS_FACING_FRONT) {
            facingFront = 1;
        } else {
            facingFront = 0;
        }
        AppLogger.logDebugf("facingFront:%d rotation:%d rotationImageProxy:%d device:%d", facingFront, rotationDegrees, orientation, displayRotation);

        // Rotate and mirror the image if needed.
        if (rotationDegrees != 0 || facingFront != 0) {
            Matrix matrix = new Matrix();
            if (rotationDegrees != 0) {
                matrix.postRotate(rotationDegrees);
            }
            if (facingFront != 0) {
                // postScale puts the mirror after the rotation, so the flip is across the vertical
                // axis of the rotated image.
                matrix.postScale(-1.0F, 1.0F);
            }
            // The source rectangle is the full image and the matrix rotates it, so a 960x640 frame
            // turned by 90 comes out 640x960.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, image.getWidth(), image.getHeight(), matrix, false);
        }
        if (bitmap == null) {
            throw new Exception("No bitmap from image.");
        }
        return bitmap;
    }

    /**
     * Maps a UI white-balance mode to a Camera2 AWB constant. Sunrise shares TWILIGHT and Overcast
     * shares SHADE, so those two read back through fromAwbMode as Twilight and Shade. Locked, and
     * any unhandled mode after logging, fall through to AWB OFF.
     */
    private int toAwbMode(CaptureSource.WhiteBalanceMode mode) {
        switch (mode) {
            case Incandescent:
                return CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT;
            case Sunrise:
            case Twilight:
                return CameraMetadata.CONTROL_AWB_MODE_TWILIGHT;
            case Fluorescent:
                return CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT;
            case Warm_Fluorescent:
                return CameraMetadata.CONTROL_AWB_MODE_WARM_FLUORESCENT;
            case Daylight:
                return CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT;
            case Overcast:
            case Shade:
                return CameraMetadata.CONTROL_AWB_MODE_SHADE;
            case Cloudy:
                return CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT;
            case AutoWhiteBalance:
            case ContinuousAutoWhiteBalance:
                return CameraMetadata.CONTROL_AWB_MODE_AUTO;
            case Locked:
                break;
            default:
                AppLogger.logError("Unknown wb mode.");
                break;
        }
        return CameraMetadata.CONTROL_AWB_MODE_OFF;
    }

    /**
     * Turns an AWB constant back into a UI mode; both auto options come back as AutoWhiteBalance,
     * and any other constant is logged and returns null, which getWhiteBalance passes on.
     */
    private CaptureSource.WhiteBalanceMode fromAwbMode(int mode) {
        switch (mode) {
            case CameraMetadata.CONTROL_AWB_MODE_OFF:
                return CaptureSource.WhiteBalanceMode.Locked;
            case CameraMetadata.CONTROL_AWB_MODE_AUTO:
                return CaptureSource.WhiteBalanceMode.AutoWhiteBalance;
            case CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT:
                return CaptureSource.WhiteBalanceMode.Incandescent;
            case CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT:
                return CaptureSource.WhiteBalanceMode.Fluorescent;
            case CameraMetadata.CONTROL_AWB_MODE_WARM_FLUORESCENT:
                return CaptureSource.WhiteBalanceMode.Warm_Fluorescent;
            case CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT:
                return CaptureSource.WhiteBalanceMode.Daylight;
            case CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT:
                return CaptureSource.WhiteBalanceMode.Cloudy;
            case CameraMetadata.CONTROL_AWB_MODE_TWILIGHT:
                return CaptureSource.WhiteBalanceMode.Twilight;
            case CameraMetadata.CONTROL_AWB_MODE_SHADE:
                return CaptureSource.WhiteBalanceMode.Shade;
            default:
                AppLogger.logError("Unknown wb mode.");
                return null;
        }
    }

    /**
     * Crop region of the active sensor array for the given zoom factor.
     */
    private Rect getCropRegion(float zoomFactor) {
        try {
            Rect rect = activeArraySize;
            // Example: an active array of 4000x3000 at zoom 2.0 gives scale 0.5, crop sizes 2000
            // and 1500, and the centred rect (1000, 750, 3000, 2250). Zoom 1.0 gives the full
            // array. A null activeArraySize throws here, is logged and yields null.
            float scale = 1.0F / zoomFactor;
            int cropWidth = rect.width() - Math.round(rect.width() * scale);
            int cropHeight = rect.height() - Math.round(rect.height() * scale);
            return new Rect(cropWidth / 2, cropHeight / 2, rect.width() - cropWidth / 2, rect.height() - cropHeight / 2);
        } catch (Exception e) {
            AppLogger.logException(e);
            return null;
        }
    }

    /**
     * Runs on the main executor. Any setup failure is reported to the listener with code 112.
     */
    private void onCameraProviderLoaded(ListenableFuture<ProcessCameraProvider> future) {
        try {
            // The listener runs only after the future has completed, so get returns without
            // waiting; a failed load is caught below just like an exception from setupCamera.
            setupCamera(future.get());
        } catch (Exception e) {
            AppLogger.logException(e);
            CaptureSource.CaptureSourceListener listener = this.listener;
            if (listener != null) {
                listener.onCaptureResult(new CodedException("Error init camera device.", "CALocalCameraX", 112, e));
            }
        }
    }

    /**
     * Callback for every frame of the live view.
     */
    private void processPreviewFrame(ImageProxy imageProxy) {
        try {
            // Only one frame is converted at a time. Frames are dropped unless a preview is
            // rendered or one was asked for through getFrame.
            if (previewRequested && canProcessPreview() && !processingFrame) {
                processingFrame = true;
                Bitmap bitmap = imageProxyToBitmap(imageProxy);
                // Frames are only scaled down so the bitmap fits previewSize; a smaller frame is
                // kept as it is.
                if (previewSize.getWidth() < bitmap.getWidth() || previewSize.getHeight() < bitmap.getHeight()) {
                    bitmap = BitmapUtils.scaleBitmap(bitmap, (int) previewSize.getWidth(), (int) previewSize.getHeight());
                }
                previewBitmap = bitmap;
                AppLogger.logDebugf("Got preview image %d:%d", bitmap.getWidth(), bitmap.getHeight());
                if (isRenderPreview()) {
                    postBitmapToUi(bitmap);
                    // frameCount 0 marks the start of a new two-frame measuring window.
                    if (frameCount == 0) {
                        frameTimeStart = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                    }

                    // Adapt the preview size to the frame rate.
                    if (++frameCount == 2) {
                        // The time from the first frame to the second is divided by two. Example:
                        // 300 ms elapsed gives 150 ms per frame, about 6.7 fps, which is above 6
                        // and raises previewScale by one.
                        double frameDuration = (double) (float) (TimeUnit.NANOSECONDS.toMillis(System.nanoTime()) - frameTimeStart) / frameCount;
                        double fps = 1000.0 / frameDuration;
                        AppLogger.logDebugf("AVG(ms): %.0f ms FPS: %.0f Scale: %d", frameDuration, fps, previewScale);
                        frameCount = 0;
                        // previewScale stays within 0 to 8, and between 5 and 6 fps it does not
                        // change, so the size does not flip on every window.
                        if (fps < 5.0 && previewScale != 0) {
                            previewScale = previewScale - 1;
                            AppLogger.logDebugf("Frame rate to low. Switch to p%d.", previewScale);
                        }
                        if (fps > 6.0 && previewScale != 8) {
                            previewScale = previewScale + 1;
                            AppLogger.logDebugf("Frame rate ok. Switch to p%d.", previewScale);
                        }
                        // Each step adds a quarter of 640x360: scale 0 gives 640x360, 4 gives
                        // 1280x720 and 8 gives 1920x1080. This replaces any size passed to
                        // getFrame while the preview is rendered.
                        previewSize = new Size2((previewScale * 0.25 + 1.0) * 640.0, (previewScale * 0.25 + 1.0) * 360.0);
                    }
                }
            }
        } catch (Exception e) {
            MatomoTracker.getInstance().logError("Error getting preview image.", e);
        } finally {
            // Closing the proxy hands the buffer back to ImageAnalysis, which delivers no further
            // frame until it is closed, even when conversion throws.
            imageProxy.close();
            processingFrame = false;
            // After a one-off request the flag falls back to the render state. getFrame
            // sets it again for the next frame.
            previewRequested = isRenderPreview();
        }
    }

    /**
     * Called from the session capture callback for each completed preview request. It copies the
     * values the camera used into the same fields the setters write, so switching to Locked or
     * Custom sends the last automatic ISO, exposure time and focus distance as the manual values.
     * A key missing from the result leaves its field unchanged.
     */
    private void readCaptureResult(CaptureResult result) {
        Integer sensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY);
        if (sensitivity != null) {
            iso = sensitivity.intValue();
        }
        Long sensorExposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        if (sensorExposureTime != null) {
            exposureTime = sensorExposureTime.longValue();
        }
        Integer compensation = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
        if (compensation != null) {
            exposureCompensation = compensation.intValue();
        }
        Integer resultAfMode = result.get(CaptureResult.CONTROL_AF_MODE);
        if (resultAfMode != null) {
            afMode = resultAfMode;
        }
        Float lensFocusDistance = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
        if (lensFocusDistance != null) {
            focusDistance = lensFocusDistance;
        }
        Integer resultAwbMode = result.get(CaptureResult.CONTROL_AWB_MODE);
        if (resultAwbMode != null) {
            awbMode = resultAwbMode;
        }
    }

    /**
     * The order matters. bindToLifecycle needs the context to be a LifecycleOwner.
     * readCameraCharacteristics needs the bound camera. updateDisplayRotation needs imageCapture
     * and imageAnalysis to exist. isReady is set only after all of that.
     */
    private void setupCamera(ProcessCameraProvider provider) throws Exception {
        cameraProvider = provider;

        // Unbind use cases before rebinding.
        provider.unbindAll();
        // The view is created here rather than in attachPreview, so it exists only once the
        // provider has loaded; setOrientation, setRenderPreview, focusAtPoint and mapPointToView
        // all need it.
        previewView = new PreviewView(getContext());
        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        previewView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        container.addView(previewView);
        List<CameraInfo> cameraInfos = provider.getAvailableCameraInfos();
        int size = cameraInfos.size();
        int index = cameraIndex;
        // An index past the available cameras fails here and reaches the listener as error 112
        // through onCameraProviderLoaded.
        if (size <= index) {
            throw new Exception("Device not available.");
        }
        CameraSelector cameraSelector = cameraInfos.get(index).getCameraSelector();

        // Preview that reports the current camera values.
        Preview.Builder previewBuilder = new Preview.Builder();
        // The callback sits on the Preview use case, so readCaptureResult is fed for as long as
        // the preview stream runs.
        new Camera2CaptureCallbackExtender<>(previewBuilder).setSessionCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                    TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);
                CameraXCaptureDevice.this.readCaptureResult(result);
            }
        });
        Preview preview = previewBuilder.build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        // The second setCaptureMode call replaces the first, so stills are taken in
        // maximize-quality mode.
        imageCapture = new ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY).build();
        executor = Executors.newSingleThreadExecutor();
        // YUV output matches the conversion path in imageProxyToBitmap; 960x640 is only a target
        // and CameraX may choose a nearby supported size.
        imageAnalysis = new ImageAnalysis.Builder().setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888).setTargetResolution(new Size(960, 640)).setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
        imageAnalysis.setAnalyzer(executor, imageProxy -> processPreviewFrame(imageProxy));

        // Bind use cases to camera.
        camera = provider.bindToLifecycle((LifecycleOwner) getContext(), cameraSelector, preview, imageCapture, imageAnalysis);
        readCameraCharacteristics();
        displayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {}

            @Override
            public void onDisplayChanged(int displayId) {
                CameraXCaptureDevice.this.updateDisplayRotation();
            }

            @Override
            public void onDisplayRemoved(int displayId) {}
        };
        ((DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE)).registerDisplayListener(displayListener, null);
        // The starting rotation is applied here once; later changes arrive through
        // onDisplayChanged.
        updateDisplayRotation();
        isReady = true;
        CaptureSource.CaptureSourceListener listener = this.listener;
        if (listener != null) {
            // isReady is already true when the listener hears this, so it may take a picture at
            // once.
            listener.onStatusChanged(0);
        }
    }

    /**
     * Rebuilds every Camera2 option from the current fields on each call. setCaptureRequestOptions
     * replaces all options set before, so a setting left out of the builder would stop being
     * applied. Errors, including a null camera before setup, are logged and dropped.
     */
    private void updateCameraConfiguration() {
        try {
            AppLogger.logError("Update camera configuration with.");
            CaptureRequestOptions.Builder builder = new CaptureRequestOptions.Builder();

            // Exposure
            if (exposureMode == CaptureSource.ExposureMode.Locked || exposureMode == CaptureSource.ExposureMode.Custom) {
                // In Program mode a locked exposure keeps AE on. Custom, and Locked outside Program
                // mode, send the manual ISO and exposure time.
                if (exposureMode == CaptureSource.ExposureMode.Locked && getCameraMode() == CaptureSource.CameraMode.Program) {
                    builder.setCaptureRequestOption(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                } else {
                    builder.setCaptureRequestOption(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF);
                    builder.setCaptureRequestOption(CaptureRequest.SENSOR_SENSITIVITY, (int) iso);
                    builder.setCaptureRequestOption(CaptureRequest.SENSOR_EXPOSURE_TIME, (long) exposureTime);
                }
            }
            // Single-shot AutoExposure adds no AE mode option, leaving AE mode to CameraX's own
            // request.
            if (exposureMode == CaptureSource.ExposureMode.ContinuousAutoExposure) {
                builder.setCaptureRequestOption(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
            }

            // Focus
            if (selectedFocusMode == CaptureSource.FocusMode.ContinuousAutoFocus) {
                builder.setCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            }
            if (selectedFocusMode == CaptureSource.FocusMode.Locked) {
                builder.setCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
                builder.setCaptureRequestOption(CaptureRequest.LENS_FOCUS_DISTANCE, focusDistance);
            }
            // In Program mode AutoFocus holds the lens at the last reported focus distance instead
            // of running the AF routine.
            if (selectedFocusMode == CaptureSource.FocusMode.AutoFocus) {
                if (getCameraMode() == CaptureSource.CameraMode.Program) {
                    builder.setCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
                    builder.setCaptureRequestOption(CaptureRequest.LENS_FOCUS_DISTANCE, focusDistance);
                } else {
                    builder.setCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
                }
            }
            // Compensation and AWB are sent in every mode; Camera2 applies the compensation only
            // while AE is on.
            builder.setCaptureRequestOption(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (int) exposureCompensation);
            builder.setCaptureRequestOption(CaptureRequest.CONTROL_AWB_MODE, awbMode);

            // Zoom
            Rect cropRegion = getCropRegion(zoom);
            if (cropRegion != null) {
                builder.setCaptureRequestOption(CaptureRequest.SCALER_CROP_REGION, cropRegion);
            }
            // Optical stabilization is switched off on every update.
            builder.setCaptureRequestOption(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF);
            CaptureRequestOptions captureRequestOptions = builder.build();
            Camera2CameraControl.from(camera.getCameraControl()).setCaptureRequestOptions(captureRequestOptions);
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * The context must be an Activity, and imageCapture and imageAnalysis must not be null, so
     * this must not run after release.
     */
    private void updateDisplayRotation() {
        Activity activity = (Activity) getContext();
        if (activity != null) {
            // The chained assignment keeps displayRotation in step with the rotation the two use
            // cases receive.
            int rotation = displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            imageCapture.setTargetRotation(rotation);
            imageAnalysis.setTargetRotation(displayRotation);
        }
    }

    /**
     * With exactly two cameras each is named by lens facing. Otherwise, or when facing is unknown
     * or external, the label is the localized pattern with a 1-based number, so index 0 reads
     * Camera 1. Locale.US keeps the digits Western. Needs cameraProvider, so only works after
     * setupCamera.
     */
    @Override
    public String getOptionLabel(int index) {
        if (getDeviceCount() == 2) {
            Integer facing = Camera2CameraInfo.from(cameraProvider.getAvailableCameraInfos().get(index)).getCameraCharacteristic(CameraCharacteristics.LENS_FACING);
            if (facing != null) {
                if (facing.intValue() == CameraMetadata.LENS_FACING_BACK) {
                    return "Rear";
                }
                if (facing.intValue() == CameraMetadata.LENS_FACING_FRONT) {
                    return "Front";
                }
            }
        }
        return String.format(Locale.US, Localizer.localize("Camera %d"), index + 1);
    }

    @Override
    public int getMaxExposureCompensation() {
        Range<Integer> range = exposureCompensationRange;
        if (range != null) {
            return range.getUpper().intValue();
        }
        return 0;
    }

    @Override
    public float getMaxShutter() {
        Range<Long> range = exposureDurationRange;
        if (range != null) {
            // The camera2 range is in nanoseconds and is divided by 1000 to match getShutterValue.
            return range.getUpper().longValue() / 1000.0F;
        }
        return 0.0F;
    }

    @Override
    public int getMaxIso() {
        Range<Integer> range = isoRange;
        if (range != null) {
            return range.getUpper().intValue();
        }
        return 0;
    }

    /**
     * The upper bound is the closest-focus diopter value from readCameraCharacteristics, or 0 for
     * a fixed-focus lens.
     */
    @Override
    public float getMaxFocus() {
        Range<Float> range = focusDistanceRange;
        if (range != null) {
            return range.getUpper().floatValue();
        }
        return 0.0F;
    }

    @Override
    public int getMinExposureCompensation() {
        Range<Integer> range = exposureCompensationRange;
        if (range != null) {
            return range.getLower().intValue();
        }
        return 0;
    }

    /**
     * Uses the same nanoseconds-divided-by-1000 scale as getMaxShutter; a lower bound of 100000 ns
     * gives 100.
     */
    @Override
    public float getMinShutter() {
        Range<Long> range = exposureDurationRange;
        if (range != null) {
            return range.getLower().longValue() / 1000.0F;
        }
        return 0.0F;
    }

    @Override
    public int getMinIso() {
        Range<Integer> range = isoRange;
        if (range != null) {
            return range.getLower().intValue();
        }
        return 0;
    }

    @Override
    public float getMinFocus() {
        Range<Float> range = focusDistanceRange;
        if (range != null) {
            return range.getLower().floatValue();
        }
        return 0.0F;
    }

    /**
     * Reads the provider directly, so it needs setupCamera to have stored cameraProvider.
     */
    @Override
    public int getDeviceCount() {
        return cameraProvider.getAvailableCameraInfos().size();
    }

    /**
     * The provider loads asynchronously and setupCamera runs later on the main executor.
     * previewView, camera and the use cases stay null until the listener hears onStatusChanged.
     */
    @Override
    public void attachPreview(FrameLayout container) {
        AppLogger.logError("attachPreview: CameraX");
        super.attachPreview(container);
        this.container = container;

        // Load the camera provider asynchronously.
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(getContext());
        // The listener runs on the main executor, so setupCamera touches the views on the UI
        // thread.
        CameraXCaptureDevice device = this;
        cameraProviderFuture.addListener(() -> device.onCameraProviderLoaded(cameraProviderFuture), getMainExecutor());
    }

    /**
     * UpMirrored flips only X, DownMirrored only Y, and Down flips both, which equals a half turn.
     * Needs previewView, so it must follow setupCamera.
     */
    @Override
    public void setOrientation(ImageOrientable.ImageOrientation orientation) {
        super.setOrientation(orientation);
        // These flips are in the view's matrix, which mapPointToView relies on.
        switch (orientation) {
            case CAImageOrientationDownMirrored:
                previewView.setScaleX(1.0F);
                previewView.setScaleY(-1.0F);
                break;
            case CAImageOrientationUpMirrored:
                previewView.setScaleX(-1.0F);
                previewView.setScaleY(1.0F);
                break;
            case CAImageOrientationDown:
                previewView.setScaleX(-1.0F);
                previewView.setScaleY(-1.0F);
                break;
            default:
                previewView.setScaleX(1.0F);
                previewView.setScaleY(1.0F);
                break;
        }
    }

    @Override
    public void setRenderPreview(boolean renderPreview) {
        // When the controller renders its own bitmaps the camera's PreviewView is hidden, and when
        // it does not the view is shown; previewRequested follows so processPreviewFrame converts
        // frames only while rendering.
        previewView.setVisibility(renderPreview ? View.INVISIBLE : View.VISIBLE);
        super.setRenderPreview(renderPreview);
        previewRequested = renderPreview;
    }

    @Override
    public void setExposureCompensation(int value) {
        exposureCompensation = value;
        AppLogger.logDebugf("Set exposure compensation to [%d]", value);
        updateCameraConfiguration();
    }

    @Override
    public void onResume() {
        // Both the success and the error path restore isReady and call processAndShow, passing a
        // null bitmap on failure.
        isReady = false;
        // The callback runs on the single worker executor, so it waits behind a preview frame
        // being converted; isReady stays false until one of the two callbacks below runs.
        imageCapture.takePicture(executor, new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(ImageProxy imageProxy) {
                super.onCaptureSuccess(imageProxy);
                Bitmap bitmap = null;
                try {
                    bitmap = CameraXCaptureDevice.this.imageProxyToBitmap(imageProxy);
                    // The capture is only scaled down to requestedPictureSize, never up.
                    if (CameraXCaptureDevice.this.requestedPictureSize.getWidth() < bitmap.getWidth() || CameraXCaptureDevice.this.requestedPictureSize.getHeight() < bitmap.getHeight()) {
                        bitmap = BitmapUtils.scaleBitmap(bitmap, (int) CameraXCaptureDevice.this.requestedPictureSize.getWidth(), (int) CameraXCaptureDevice.this.requestedPictureSize.getHeight());
                    }
                    AppLogger.logDebugf("Got picture %d:%d", bitmap.getWidth(), bitmap.getHeight());
                } catch (Exception e) {
                    MatomoTracker.getInstance().logError("Error capture image.", e);
                } finally {
                    // Closing in finally returns the buffer to ImageCapture even when conversion
                    // throws.
                    imageProxy.close();
                    CameraXCaptureDevice.this.isReady = true;
                    CameraXCaptureDevice.this.processAndShow(bitmap);
                }
            }

            @Override
            public void onError(ImageCaptureException exception) {
                super.onError(exception);
                MatomoTracker.getInstance().logError("Error capture image.", exception);
                CameraXCaptureDevice.this.isReady = true;
                CameraXCaptureDevice.this.processAndShow(null);
            }
        });
    }

    @Override
    public void setShutter(float value) {
        // The factor of 1000 matches getShutterValue, so reading back returns the value that was
        // set.
        exposureTime = 1000.0F * value;
        // Example: setShutter(1000) stores 1,000,000 ns, which getShutterValue reads back as 1000.
        AppLogger.logDebugf("Set exposure duration to in s:[%f]  ns [%f]", value, exposureTime);
        updateCameraConfiguration();
    }

    /**
     * Returns the most recent converted frame, which is null before the first one and may be a
     * frame old, and asks for one more conversion at the given size.
     */
    @Override
    public Bitmap getFrame(Size2 size) {
        previewSize = size;
        previewRequested = Boolean.TRUE;
        return previewBitmap;
    }

    /**
     * Only modes listed by readCameraCharacteristics are accepted; any other is logged and the
     * current mode stays.
     */
    @Override
    public void setExposureMode(CaptureSource.ExposureMode mode) {
        if (!getExposureOptions().contains(mode)) {
            AppLogger.logError("Exposure mode not supported.");
            return;
        }
        exposureMode = mode;
        AppLogger.logDebugf("Set exposure mode to [%s]", mode);
        updateCameraConfiguration();
    }

    /**
     * Returns false without metering when the camera last reported AF OFF, as getFocusMode
     * decides.
     */
    @Override
    public boolean focusAtPoint(FocusPoint focusPoint) {
        if (getFocusMode() == CaptureSource.FocusMode.Locked) {
            return false;
        }
        // The tap is mapped through the preview's mirror transform before the metering point is
        // built; the preview's factory takes view coordinates.
        FocusPoint previewPoint = mapPointToView(focusPoint);
        // mapPointToView returns fractions again, so they are scaled back to view pixels for the
        // factory.
        MeteringPoint point = previewView.getMeteringPointFactory().createPoint((float) previewPoint.getX() * previewView.getWidth(), (float) previewPoint.getY() * previewView.getHeight());
        FocusMeteringAction action = new FocusMeteringAction.Builder(point).build();
        // The action uses CameraX's default AF, AE and AWB metering.
        camera.getCameraControl().startFocusAndMetering(action);
        return true;
    }

    /**
     * The mode is not checked against focusOptions; selectedFocusMode only drives the request,
     * while getFocusMode reports what the camera last used.
     */
    @Override
    public void setFocusMode(CaptureSource.FocusMode mode) {
        selectedFocusMode = mode;
        AppLogger.logDebugf("Set focus mode to [%s]", mode);
        updateCameraConfiguration();
    }

    /**
     * Sent only when the exposure mode leads to AE OFF; otherwise it is kept and the next capture
     * result may overwrite it.
     */
    @Override
    public void setIso(float value) {
        iso = value;
        AppLogger.logDebugf("Set ISO to [%f]", value);
        updateCameraConfiguration();
    }

    /**
     * Sent only when the focus setup leads to AF OFF; otherwise the next capture result may
     * overwrite it.
     */
    @Override
    public void setFocus(float value) {
        focusDistance = value;
        AppLogger.logDebugf("Set focus to [%f]", value);
        updateCameraConfiguration();
    }

    /**
     * The mode is stored as a Camera2 constant, so getWhiteBalance reads back its canonical form,
     * for example Sunrise as Twilight.
     */
    @Override
    public void setWhiteBalance(CaptureSource.WhiteBalanceMode mode) {
        if (!getWhiteBalanceOptions().contains(mode)) {
            AppLogger.logError("Whitebalance mode not supported.");
            return;
        }
        AppLogger.logDebugf("Set focus mode to [%s]", awbMode = toAwbMode(mode));
        updateCameraConfiguration();
    }

    /**
     * getCropRegion turns the factor into a crop rect; the value is used as given.
     */
    @Override
    public void setZoom(float zoom) {
        this.zoom = zoom;
        AppLogger.logDebugf("Set zoom to [%f]", zoom);
        updateCameraConfiguration();
    }

    @Override
    public String getDeviceName() {
        return Localizer.localize("Camera");
    }

    /**
     * isReady is cleared first. The display listener is removed before imageCapture and
     * imageAnalysis are nulled, because updateDisplayRotation dereferences both. shutdown lets
     * already queued frame or capture tasks still run.
     */
    @Override
    public void release() {
        isReady = false;
        if (displayListener != null) {
            ((DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE)).unregisterDisplayListener(displayListener);
        }
        displayListener = null;
        ExecutorService service = executor;
        if (service != null) {
            service.shutdown();
        }
        ProcessCameraProvider provider = cameraProvider;
        if (provider != null) {
            // cameraProvider itself is kept, so getDeviceCount still answers after release.
            provider.unbindAll();
        }
        ViewGroup container = this.container;
        if (container != null) {
            // Removes the PreviewView added in setupCamera together with any other children of the
            // container.
            container.removeAllViews();
            this.container = null;
        }
        previewView = null;
        imageCapture = null;
        imageAnalysis = null;
        super.release();
    }

    /**
     * Derives the mode from the AF mode of the latest capture result rather than from
     * selectedFocusMode, and stores it in the inherited focusMode. Any reported mode other than
     * OFF and CONTINUOUS_PICTURE, such as AUTO or MACRO, reads as AutoFocus.
     */
    @Override
    public CaptureSource.FocusMode getFocusMode() {
        int mode = afMode;
        if (mode != CameraMetadata.CONTROL_AF_MODE_OFF) {
            if (mode != CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                focusMode = CaptureSource.FocusMode.AutoFocus;
            } else {
                focusMode = CaptureSource.FocusMode.ContinuousAutoFocus;
            }
        } else {
            focusMode = CaptureSource.FocusMode.Locked;
        }
        return focusMode;
    }

    /**
     * Maps a relative point through the transformation of the preview view.
     */
    @Override
    protected FocusPoint mapPointToView(FocusPoint point) {
        float[] points = {(float) point.getX() * previewView.getWidth(), (float) point.getY() * previewView.getHeight()};
        // The matrix holds the flips from setOrientation around the view's centre pivot, so with
        // scaleX -1 an x of 0.25 maps to 0.75.
        previewView.getMatrix().mapPoints(points);
        return new FocusPoint(points[0] / previewView.getWidth(), points[1] / previewView.getHeight());
    }

    /**
     * A null array, as returned for a missing characteristic, contains no mode.
     */
    private static boolean containsMode(int[] modes, int mode) {
        if (modes == null) {
            return false;
        }
        for (int value : modes) {
            if (value == mode) {
                return true;
            }
        }
        return false;
    }

    private Context getContext() {
        return context;
    }

    private Executor getMainExecutor() {
        return ContextCompat.getMainExecutor(getContext());
    }

    @Override
    public float getIsoValue() {
        return iso;
    }

    @Override
    public float getFocusValue() {
        return focusDistance;
    }

    @Override
    public CaptureSource.WhiteBalanceMode getWhiteBalance() {
        return fromAwbMode(awbMode);
    }

    @Override
    public float getZoomValue() {
        return zoom;
    }

    /**
     * Never returns less than 1.0: an unreported maxZoom of 0 gives 1.0, and so would NaN, since
     * the negated comparison is then true.
     */
    @Override
    public float getMaxZoom() {
        float value = maxZoom;
        return !(value > 1.0F) ? 1.0F : value;
    }

    /**
     * Only setupCamera reads the index, so a change takes effect on the next attachPreview.
     */
    @Override
    public void setCameraIndex(int index) {
        cameraIndex = index;
    }

    @Override
    public String getDeviceModel() {
        return null;
    }

    /**
     * Returns the same fixed identifier for every instance and camera index.
     */
    @Override
    public String getDeviceId() {
        return "6d7284db-ea4e-49fe-80c5-1f59cadefdcc";
    }

    @Override
    public int getCameraId() {
        return cameraIndex;
    }

    /**
     * Returns exposure compensation in steps, not an exposure time.
     */
    @Override
    public float getExposureValue() {
        return exposureCompensation;
    }

    @Override
    public float getShutterValue() {
        return exposureTime / 1000.0F;
    }
}
