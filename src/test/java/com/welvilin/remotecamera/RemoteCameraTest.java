package com.welvilin.remotecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CaptureRequest;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.camera2.impl.Camera2ImplConfig;
import androidx.camera.camera2.internal.Camera2CameraControlImpl;
import androidx.camera.core.Camera;
import androidx.camera.core.StandInFrames;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.tabs.TabLayout;
import org.robolectric.RuntimeEnvironment;

import com.welvilin.stopmotionstudio.capture.CACaptureView;
import com.welvilin.stopmotionstudio.capture.CaptureSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowWifiInfo;

import app.camerax.CameraXCaptureDevice;
import app.media.BroadcastHelper;
import app.media.CodedException;
import app.media.PreferenceStore;
import app.media.Size2;
import remotecamera2.RemoteCameraDiscovery;
import remotecamera2.StoredRemoteCamera;
import billing.TestPurchases;
import com.welvilin.stopmotionstudio.frameeditor.EditorFixtures;

/**
 * The remote camera app as it starts (camera, server, advertisement, settings) and the studio's
 * remote capture source against it. Everything runs on 127.0.0.1 and free ports.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteCameraTest {

    /**
     * Compared only within a tolerance by assertColor, so captured images need not reproduce it
     * exactly.
     */
    private static final int SCENE = Color.rgb(200, 30, 40);

    /**
     * Holds scene.png; the rule deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private ActivityController<MainActivity> remoteApp;
    /**
     * Picked per test, so each test's server listens on a port no earlier test bound.
     */
    private int port;

    @Before
    public void setUp() throws Exception {
        // The stand-in camera sees a plain red scene.
        Bitmap scene = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        // Every pixel gets the same colour, so the centre pixel assertColor samples is the scene
        // colour at any crop or scale.
        scene.eraseColor(SCENE);
        File file = folder.newFile("scene.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            scene.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Set before any activity starts; tearDown clears it again.
        System.setProperty(StandInFrames.IMAGE_PROPERTY, file.getPath());

        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // This machine is the Wi-Fi address the app shows and listens on.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // Both the address the info sheet shows and the server's listening address come out as
        // loopback.
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Written with commit, which stores synchronously, so the server reads this port when the
        // activity starts.
        port = freePort();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("remotecamera_port", Integer.toString(port)).commit();
    }

    private void startRemoteApp() throws InterruptedException {
        // setup() takes the activity through create, start and resume.
        remoteApp = Robolectric.buildActivity(MainActivity.class).setup();
        // With the camera permission denied the source never becomes ready, and waiting would end
        // in the 15 s timeout.
        if (app.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            waitForCamera();
        }
    }

    /** The camera starts asynchronously. */
    private void waitForCamera() throws InterruptedException {
        // The source is checked for null before readiness, since it may not exist yet when the
        // camera is still starting.
        waitFor(() -> serverSource() != null && serverSource().isReady());
    }

    @After
    public void tearDown() throws Exception {
        // Every test starts the remote app, so remoteApp is set here; destroying it shuts the
        // server down before the next test.
        remoteApp.pause().stop().destroy();
        System.clearProperty(StandInFrames.IMAGE_PROPERTY);
        // MediaFileManager keeps the asset folder of the first application it served (the camera's
        // backdrop put it there); the next test runs another application.
        EditorFixtures.forgetAssetDir();
    }

    @Test
    public void startsCameraAndServerAndAdvertisesThem() throws Exception {
        startRemoteApp();
        // Any path but the commands answers the camera's status, once the camera runs.
        JSONObject status = new JSONObject(body(get(port, "/status")));
        // Compared with a delta of 0, so the protocol version must be exactly 4.
        assertEquals(4.0, status.getDouble("REMOTE_CAMERA_PROTOCOL_VERSION"), 0);
        assertTrue(status.has("AVCaptureWhiteBalanceMode"));
        // A capture without its size fails with 500, and the server goes on.
        assertEquals(500, get(port, "/capture").getResponseCode());
        assertEquals(200, get(port, "/nothing").getResponseCode());

        // The info sheet shows the server's address.
        ((TabLayout) remoteApp.get().findViewById(R.id.tab_layout)).getTabAt(1).select();
        // The server address appears only once tab 1 of the info sheet is selected.
        TextView address = remoteApp.get().findViewById(R.id.caremotemaual_text);
        assertTrue(address.getText().toString().contains("http://127.0.0.1:" + port));

        // Advertised over NSD with its port, and found by the studio's discovery.
        NsdServiceInfo key = new NsdServiceInfo();
        // The shadow keys registrations by listener, which is found from an info carrying the same
        // service name and type as the registration.
        key.setServiceName(remoteApp.get().getDeviceName());
        key.setServiceType("_WELVILIN_REMOTE_CAMERA._tcp.");
        ShadowNsdManager nsd = shadowOf((NsdManager) app.getSystemService(Context.NSD_SERVICE));
        NsdServiceInfo advertised = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(key));
        assertEquals(port, advertised.getPort());

        // The studio's discovery is fed by hand: the latest discovery listener gets the advertised
        // service, a host is set, and the latest resolve listener resolves it.
        AtomicReference<CaptureSource> found = new AtomicReference<>();
        RemoteCameraDiscovery discovery = new RemoteCameraDiscovery();
        discovery.setListener(found::set);
        discovery.start();
        List<NsdManager.DiscoveryListener> listeners = nsd.getDiscoveryListeners("_WELVILIN_REMOTE_CAMERA._tcp.");
        listeners.get(listeners.size() - 1).onServiceFound(advertised);
        advertised.setHost(InetAddress.getByName("127.0.0.1"));
        List<NsdManager.ResolveListener> resolvers = nsd.getResolveListeners(advertised);
        resolvers.get(resolvers.size() - 1).onServiceResolved(advertised);
        assertEquals("http://127.0.0.1:" + port, found.get().getDeviceId());
    }

    @Test
    public void cameraAllowedAfterTheStartReachesTheServer() throws Exception {
        // Starting with the camera denied, startRemoteApp skips waiting for the camera.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        startRemoteApp();

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The grant is delivered through the activity's permission callback; the server must then
        // come up without a restart.
        remoteApp.get().onRequestPermissionsResult(98521, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        waitForCamera();
        assertEquals(4.0, new JSONObject(body(get(port, "/status"))).getDouble("REMOTE_CAMERA_PROTOCOL_VERSION"), 0);
    }

    @Test
    public void settingsChangeThePortAndRestartTheServer() throws Exception {
        startRemoteApp();
        // The info sheet's Settings button opens the settings.
        remoteApp.get().findViewById(R.id.configurationview_btnRight).performClick();
        // Settings are started for a result, and that result is what makes the app reread the
        // port.
        Intent settings = shadowOf(remoteApp.get()).getNextStartedActivityForResult().intent;
        assertEquals(CARemoteCameraSettingsActivity.class.getName(), settings.getComponent().getClassName());

        CARemoteCameraSettingsActivity settingsActivity =
                Robolectric.buildActivity(CARemoteCameraSettingsActivity.class, settings).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settingsActivity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // A second free port replaces the first through the port preference before the OK result
        // goes back to MainActivity.
        int newPort = freePort();
        ((EditTextPreference) fragment.findPreference("remotecamera_port")).setText(Integer.toString(newPort));
        shadowOf(remoteApp.get()).receiveResult(settings, Activity.RESULT_OK, null);

        // The new port answers and the old one refuses connections, so the server was restarted
        // and not only duplicated.
        assertEquals(200, get(newPort, "/status").getResponseCode());
        try {
            get(port, "/status").getResponseCode();
            throw new AssertionError("the old port still answers");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void studioPreviewsCapturesAndControlsTheRemoteCamera() throws Exception {
        startRemoteApp();
        // The stored address points at this machine, at a port where nothing answers.
        PreferenceStore.getInstance().writeString("REMOTECAMERA_IP", "127.0.0.1:" + freePort());
        StoredRemoteCamera camera = new StoredRemoteCamera();
        Activity studio = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout preview = new FrameLayout(studio);
        AtomicReference<Integer> status = new AtomicReference<>();
        AtomicReference<Bitmap> captured = new AtomicReference<>();

        // As the studio's capture view starts a source.
        camera.requestedPictureSize = new Size2(160, 90);
        camera.setContext(studio);
        camera.setCaptureListener(new CaptureSource.CaptureSourceListener() {
            @Override
            public void onStatusChanged(int s) {
                status.set(s);
            }

            @Override
            public void onCaptureResult(CodedException exception) {
            }

            @Override
            public void onFrameCaptured(Bitmap bmp) {
                captured.set(bmp);
            }
        });
        // The preview frame gets the source's views; child 1 is the image view that live frames
        // are drawn into.
        camera.attachPreview(preview);
        try {
            // The address typed into the camera's address dialog connects it.
            camera.editAddress();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText("127.0.0.1:" + port);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Confirming the dialog stores the typed address under the same preference key the
            // camera read at construction.
            assertEquals("127.0.0.1:" + port, PreferenceStore.getInstance().readStringOrNull("REMOTECAMERA_IP"));
            waitFor(() -> status.get() != null && camera.isReady());

            // Live preview shows the remote camera's scene.
            ImageView shown = (ImageView) preview.getChildAt(1);
            waitFor(() -> shown.getDrawable() instanceof BitmapDrawable);
            assertColor(SCENE, ((BitmapDrawable) shown.getDrawable()).getBitmap());

            // A capture at the requested size carries the scene.
            camera.onResume();
            waitFor(() -> captured.get() != null);
            assertEquals(160, captured.get().getWidth());
            assertEquals(90, captured.get().getHeight());
            assertColor(SCENE, captured.get());

            // A setting reaches the remote app's camera.
            waitForCamera();
            camera.setWhiteBalance(CaptureSource.WhiteBalanceMode.Daylight);
            // The setting must reach the server's source and then come back to the studio side.
            waitFor(() -> serverSource().getWhiteBalance() == CaptureSource.WhiteBalanceMode.Daylight);
            waitFor(() -> camera.getWhiteBalance() == CaptureSource.WhiteBalanceMode.Daylight);
            // A manual ISO and shutter reach it as a manual exposure.
            camera.setIso(400);
            camera.setShutter(20000);
            waitFor(() -> Long.valueOf(20000000L).equals(requested(CaptureRequest.SENSOR_EXPOSURE_TIME)));
            assertEquals(400, requested(CaptureRequest.SENSOR_SENSITIVITY));
            assertEquals(CaptureRequest.CONTROL_AE_MODE_OFF, requested(CaptureRequest.CONTROL_AE_MODE));
            // The camera sheet's modes: Automatic Continuous gives the server's camera auto exposure.
            camera.applyCameraMode(CaptureSource.CameraMode.AutoLocked);
            camera.applyCameraMode(CaptureSource.CameraMode.AutoContinuous);
            waitFor(() -> serverSource().getExposureMode() == CaptureSource.ExposureMode.ContinuousAutoExposure);
            assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, requested(CaptureRequest.CONTROL_AE_MODE));
        } finally {
            // Released in finally so a failed wait does not leave the camera connected for the
            // next test.
            camera.release();
        }
    }

    @Test
    public void serverSwitchesItsOwnCameraAndNotTheStudios() throws Exception {
        // The studio's stored remote camera points at the server on this machine.
        PreferenceStore.getInstance().writeString("REMOTECAMERA_IP", "127.0.0.1:" + port);
        EditorFixtures.forgetCaptureSources();
        startRemoteApp();
        // Marks the remote camera product owned for the studio; cleared again in finally so later
        // tests see it unpaid.
        TestPurchases.setPurchased("stopmotion_remotecamera", true);
        Activity studio = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CACaptureView studioView = new CACaptureView(studio, null);
        studio.setContentView(studioView);
        studioView.initializeCamera();
        List<Bitmap> captured = new ArrayList<>();
        studioView.setCACaptureViewListener(captured::add);
        try {
            // The studio's source tab picks the remote camera's front lens; the server switches to it.
            BroadcastHelper.sendBroadcastWithData(studio, "DidSelectCaptureSourceNotification", new Hashtable<String, Object>() {{
                put("CAPTURESOURCE", new StoredRemoteCamera().getDeviceId());
                put("DEVICE", 1);
            }});
            // The server's own source must switch to camera 1 and become ready, while the studio
            // keeps its remote source.
            waitFor(() -> studioView.isReady() && serverSource() != null && serverSource().getCameraId() == 1 && serverSource().isReady());
            assertEquals(CaptureSource.CaptureSourceType.LocalCamera, serverSource().getSourceType());
            assertEquals(CaptureSource.CaptureSourceType.RemoteCamera, studioView.getCaptureSource().getSourceType());
            studioView.captureImage();
            waitFor(() -> !captured.isEmpty());
            assertColor(SCENE, captured.get(0));
        } finally {
            studioView.close();
            TestPurchases.setPurchased("stopmotion_remotecamera", false);
        }
    }

    /**
     * The server's capture view is the first child of the activity's camera preview frame.
     */
    private CaptureSource serverSource() {
        FrameLayout frame = remoteApp.get().findViewById(R.id.cacaptureactivity_camera_preview);
        return ((CACaptureView) frame.getChildAt(0)).getCaptureSource();
    }

    /** The camera2 request option the server's stand-in camera applies for that key. */
    private Object requested(CaptureRequest.Key<?> key) {
        try {
            Field camera = CameraXCaptureDevice.class.getDeclaredField("camera");
            camera.setAccessible(true);
            Camera2CameraControlImpl control = (Camera2CameraControlImpl) ((Camera) camera.get(serverSource())).getCameraControl();
            return control.getInteropConfig().retrieveOption(Camera2ImplConfig.createCaptureRequestOption(key), null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Samples the centre pixel and passes if each of red, green and blue is within 15 of the
     * expected; the failure message shows the actual colour in hex.
     */
    private static void assertColor(int expected, Bitmap bitmap) {
        int actual = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        assertTrue(String.format("#%08x", actual), Math.abs(Color.red(actual) - Color.red(expected)) < 16
                && Math.abs(Color.green(actual) - Color.green(expected)) < 16
                && Math.abs(Color.blue(actual) - Color.blue(expected)) < 16);
    }

    /** Runs the main looper (server and camera post to it) until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Binds port 0 on loopback to get a free port, then closes the socket and returns the number
     * for the server to bind.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    /** A request from a thread of its own, so that the main looper runs while the server works. */
    private static HttpURLConnection get(int port, String path) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        AtomicReference<Exception> failure = new AtomicReference<>();
        Thread request = new Thread(() -> {
            try {
                con.getResponseCode();
            } catch (Exception e) {
                failure.set(e);
            }
        });
        request.start();
        waitFor(() -> !request.isAlive());
        if (failure.get() != null) throw failure.get();
        return con;
    }

    /**
     * Reads the whole response body as UTF-8.
     */
    private static String body(HttpURLConnection con) throws Exception {
        try (InputStream in = con.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
