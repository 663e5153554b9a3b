package com.welvilin.stopmotionstudio.capture;

import android.hardware.camera2.impl.CameraMetadataNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraMetadataNative;

/**
 * Robolectric keeps camera metadata values in its shadow, and a native swap does not move them:
 * a capture result built from metadata (which moves it) would come out empty. Here a move keeps
 * the values, as the native swap does on a device.
 */
@Implements(value = CameraMetadataNative.class, isInAndroidSdk = false)
public class ShadowMovedCameraMetadata extends ShadowCameraMetadataNative {
    @Implementation
    protected static CameraMetadataNative move(CameraMetadataNative other) {
        return new CameraMetadataNative(other);
    }
}
