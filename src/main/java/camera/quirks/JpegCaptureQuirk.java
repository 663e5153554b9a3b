/*
 * Treats JPEG capture as enabled unless a registered FeatureCheck turns off JPEG_CAPTURE;
 * isJpegCapture also requires the image format to be JPEG.
 */
package camera.quirks;

import android.graphics.ImageFormat;

import androidx.camera.core.ImageProxy;

import s.CameraKeys;

import x.FeatureCheck;
import x.ServiceLocator;

public class JpegCaptureQuirk {
    public boolean isQuirkApplicable() {
        FeatureCheck featureCheck = ServiceLocator.get(FeatureCheck.class);
        return featureCheck == null || featureCheck.isEnabled(CameraKeys.JPEG_CAPTURE);
    }

    public boolean isJpegCapture(ImageProxy imageProxy) {
        return isQuirkApplicable() && imageProxy.getFormat() == ImageFormat.JPEG;
    }
}
