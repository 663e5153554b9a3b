/*
 * Robolectric tests, run in native graphics mode, that drive the capture view through a
 * CaptureTestHost. A new host is made before each test and closed after it. The tests give the
 * host a scene that is red on the left and blue on the right. They then start its camera and
 * collect the broadcasts named by listen. From there they check preview and captured pixels, the
 * lens tabs in the settings, zoom clamping, how focus taps map onto a mirrored preview, and the
 * camera information broadcast.
 */
package com.welvilin.stopmotionstudio.capture;

import static com.welvilin.stopmotionstudio.capture.CaptureTestHost.assertColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.welvilin.remotecamera.R;

import androidx.camera.camera2.internal.Camera2CameraControlImpl;
import androidx.camera.core.Camera;
import androidx.camera.core.MeteringPoint;

import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.camerax.CameraXCaptureDevice;
import app.media.FocusPoint;
import app.media.Size2;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Rebuilt in setUp and closed in tearDown, so no test sees another test's host.
     */
    private CaptureTestHost host;

    @Before
    public void setUp() {
        host = new CaptureTestHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void previewAndCaptureDeliverTheCameraScene() throws Exception {
        host.scene(tmp.getRoot(), Color.RED, Color.BLUE);
        // A capture asked for before startCamera delivers nothing, even after the looper has been
        // idled.
        host.captureView.captureImage();
        host.idle();
        assertTrue("no frame before a source is ready", host.captured.isEmpty());

        // Listening starts before the camera so the init broadcast is collected; its CAPTURESOURCE
        // entry carries the new source's device id.
        host.listen("DidInitCaptureSourceNotification");
        CaptureSource source = host.startCamera();
        host.await(() -> !host.broadcasts.isEmpty());
        assertEquals(source.getDeviceId(), host.broadcasts.get(0).get("CAPTURESOURCE"));
        // Once a source is up, the no-camera notice is gone.
        assertEquals(View.GONE, host.captureView.findViewById(R.id.cacaptureactivity_no_camera).getVisibility());

        // Preview frames arrive asynchronously, so the test waits for a 640x360 frame before
        // reading it; the point (10,30) lies in the red left half.
        host.await(() -> source.getFrame(new Size2(640, 360)) != null);
        assertColor(Color.RED, source.getFrame(new Size2(640, 360)).getPixel(10, 30));

        // The captured picture is 80x60 here: column 10 falls in the red half and column 70 in the
        // blue half, so the rear lens keeps the scene unmirrored.
        Bitmap frame = host.capture();
        assertEquals(80, frame.getWidth());
        assertEquals(60, frame.getHeight());
        assertColor(Color.RED, frame.getPixel(10, 30));
        assertColor(Color.BLUE, frame.getPixel(70, 30));
    }

    @Test
    public void frontCameraChosenInTheSourceTabTakesMirroredPictures() throws Exception {
        host.scene(tmp.getRoot(), Color.RED, Color.BLUE);
        host.startCamera();
        CaptureConfiguration settings = host.openSettings();

        TabLayout cameras = settings.middleTabLayout;
        // Two lenses are offered: tab 0 is Rear and tab 1 is Front.
        assertEquals(2, cameras.getTabCount());
        assertEquals("Rear", String.valueOf(cameras.getTabAt(0).getText()));
        assertEquals("Front", String.valueOf(cameras.getTabAt(1).getText()));
        assertTrue("the lens tabs show", cameras.isShown());
        // Tapping Front replaces the source, so the test waits until the view is ready and holds a
        // source again.
        cameras.getTabAt(1).view.performClick();
        host.await(() -> host.captureView.isReady() && host.captureView.getCaptureSource() != null);

        // Camera id 1 is the front lens, and its pictures come out mirrored: blue at column 10 and
        // red at column 70.
        assertEquals(1, host.captureView.getCaptureSource().getCameraId());
        Bitmap frame = host.capture();
        assertColor(Color.BLUE, frame.getPixel(10, 30));
        assertColor(Color.RED, frame.getPixel(70, 30));
    }

    @Test
    public void pinchZoomReachesTheCameraWithinItsRange() {
        CaptureSource source = host.startCamera();
        // applyZoom is called after onTouchDown, as during a pinch.
        host.captureView.onTouchDown();
        host.captureView.applyZoom(2.0f);
        assertEquals(2.0f, source.getZoomValue(), 0.001f);
        // A factor of 3.0 must end at getMaxZoom, so the camera's own range caps the value.
        host.captureView.applyZoom(3.0f);
        assertEquals(source.getMaxZoom(), source.getZoomValue(), 0.001f);
    }

    @Test
    public void focusFollowsAMirroredPreviewAndALockedFocusRefusesIt() throws Exception {
        CaptureSource source = host.startCamera();
        ((ImageOrientable) source).setOrientation(ImageOrientable.ImageOrientation.CAImageOrientationUpMirrored);
        // Idling lets the orientation change settle before the tap.
        host.idle();
        // With an up-mirrored orientation, a tap at x 0.25 reaches the camera as 1 - 0.25 = 0.75,
        // while y 0.75 passes through unchanged.
        assertTrue(host.captureView.focusAt(new FocusPoint(0.25, 0.75)));
        // The camera field of CameraXCaptureDevice is private, so reflection reads it to inspect
        // the focus metering action that reached Camera2CameraControlImpl.
        Field camera = CameraXCaptureDevice.class.getDeclaredField("camera");
        camera.setAccessible(true);
        Camera2CameraControlImpl control = (Camera2CameraControlImpl) ((Camera) camera.get(source)).getCameraControl();
        MeteringPoint point = control.getFocusMeteringAction().getMeteringPoint();
        assertEquals(0.75f, point.getX(), 0.01f);
        assertEquals(0.75f, point.getY(), 0.01f);

        source.setFocusMode(CaptureSource.FocusMode.Locked);
        // Once the focus mode is Locked, focusAt refuses even a centre tap.
        assertFalse(host.captureView.focusAt(new FocusPoint(0.5, 0.5)));
        // The orientation is a stored setting that the next test would inherit.
        ((ImageOrientable) source).setOrientation(ImageOrientable.ImageOrientation.CAImageOrientationUp);
    }

    @Test
    public void cameraInformationIsBroadcast() {
        // The picture size is set before the camera starts; with hd720 requested, the INFO table
        // reports quality SD and exposure compensation ±0.
        host.captureView.setRequestedPictureSize(app.media.ResolutionPresets.hd720());
        CaptureSource source = host.startCamera();
        host.listen("UpdateCameraInformationNotification");
        source.updateCameraInformation();
        host.await(() -> !host.broadcasts.isEmpty());
        @SuppressWarnings("unchecked")
        Hashtable<String, String> info = (Hashtable<String, String>) host.broadcasts.get(0).get("INFO");
        assertEquals("SD", info.get("quality"));
        assertEquals("±0", info.get("exposureCompensation"));
    }
}
