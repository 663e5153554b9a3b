package com.welvilin.stopmotionstudio.capture;

import static com.welvilin.stopmotionstudio.capture.CaptureTestHost.assertColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CaptureRequest;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.camera.camera2.impl.Camera2ImplConfig;
import androidx.camera.camera2.internal.Camera2CameraControlImpl;
import androidx.camera.core.Camera;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.welvilin.remotecamera.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.camerax.CameraXCaptureDevice;
import app.capture.control.FocusSelector;
import app.media.BroadcastHelper;
import app.media.PreferenceStore;
import billing.TestPurchases;
import chromakey.ChromaKeySettings;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureSettingsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CaptureTestHost host;

    @Before
    public void setUp() {
        // A fresh host per test; its constructor forgets the capture sources an earlier test
        // registered.
        host = new CaptureTestHost();
    }

    @After
    public void tearDown() throws Exception {
        // The purchase is set through a static call, so it is withdrawn here to keep a test that
        // buys it from leaving it bought for the next one.
        setGreenScreenPaid(false);
        host.close();
    }

    private static void setGreenScreenPaid(boolean paid) {
        TestPurchases.setPurchased("stopmotion_greenscreen", paid);
    }

    /**
     * Icons in tab order; tests check membership only, because the tab set changes with the camera
     * mode and the purchase.
     */
    private static List<Integer> tabIcons(CaptureConfiguration settings) {
        List<Integer> icons = new ArrayList<>();
        for (int i = 0; i < settings.getTabCount(); i++) {
            icons.add(settings.getTabIconRes(i));
        }
        return icons;
    }

    private static TabLayout.Tab tab(TabLayout tabs, String text) {
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (text.equals(String.valueOf(tabs.getTabAt(i).getText()))) {
                return tabs.getTabAt(i);
            }
        }
        // A missing tab fails the test with the text it looked for, instead of a null tab further
        // on.
        throw new AssertionError("no tab " + text);
    }

    @Test
    public void manualTabsShowOnlyInTheirCameraModes() {
        CaptureSource source = host.startCamera();
        CaptureConfiguration settings = host.openSettings();
        List<Integer> auto = tabIcons(settings);
        assertTrue(auto.contains(R.drawable.ic_cameramode));
        assertTrue(auto.contains(R.drawable.ic_zoom));
        assertFalse(auto.contains(R.drawable.ic_iso));
        assertFalse(auto.contains(R.drawable.ic_shutter));
        assertFalse(auto.contains(R.drawable.ic_camera_exposure));

        // The panel rebuilds only after three steps: apply the mode on the source, store its
        // ordinal under "CameraMode", and broadcast that the source initialised. Idling then
        // delivers the broadcast; setCameraMode below does the same steps.
        source.applyCameraMode(CaptureSource.CameraMode.Manual);
        PreferenceStore.getInstance().writeInt("CameraMode", CaptureSource.CameraMode.Manual.ordinal());
        BroadcastHelper.sendBroadcastWithData(host.activity, "DidInitCaptureSourceNotification", new Hashtable<String, Object>() {{
            put("CAPTURESOURCE", source.getDeviceId());
        }});
        host.idle();
        List<Integer> manual = tabIcons(settings);
        assertTrue(manual.contains(R.drawable.ic_iso));
        assertTrue(manual.contains(R.drawable.ic_shutter));
        assertTrue(manual.contains(R.drawable.ic_focus));
        assertTrue(manual.contains(R.drawable.ic_camera_whitebalance));
        // Manual mode adds ISO, shutter, focus and white balance, while exposure compensation
        // stays hidden.
        assertFalse(manual.contains(R.drawable.ic_camera_exposure));
    }

    @Test
    public void zoomPresetsSetTheCamerasZoom() {
        CaptureSource source = host.startCamera();
        CaptureConfiguration settings = host.openSettings();
        host.showTab(settings, R.drawable.ic_zoom);
        // The slider's marker keeps to the carousel's height: the sheet's tab bar stays on screen.
        int[] bar = new int[2];
        // bar[1] is the tab bar's top edge in window pixels; it must lie inside the decor view's
        // height.
        host.configurationView.findViewById(R.id.tab_layout).getLocationInWindow(bar);
        assertTrue("tab bar at " + bar[1], bar[1] < host.activity.getWindow().getDecorView().getHeight());
        TabLayout presets = settings.middleTabLayout;
        assertEquals(3, presets.getTabCount());
        assertEquals("1.0x", String.valueOf(presets.getTabAt(0).getText()));
        assertEquals("2.0x", String.valueOf(presets.getTabAt(1).getText()));
        assertEquals("4.0x", String.valueOf(presets.getTabAt(2).getText()));

        assertTrue("the presets show", presets.isShown());
        // The second preset, "2.0x", should set the source's zoom to 2.0 within 0.01.
        presets.getTabAt(1).view.performClick();
        host.idle();
        assertEquals(2.0f, source.getZoomValue(), 0.01f);
    }

    @Test
    public void greenScreenNeedsThePurchase() throws Exception {
        CaptureSource source = host.startCamera();
        CaptureConfiguration settings = host.openSettings();
        host.showTab(settings, R.drawable.ic_green_screen);
        tab(settings.middleTabLayout, "Green").select();
        host.idle();
        // Without the purchase, choosing Green leaves the key off and opens a dialog instead.
        assertFalse(((ChromaKeySettings) source).isChromaKeyEnabled());
        assertNotNull("the store opens", ShadowDialog.getLatestDialog());
        TextView hint = host.activity.findViewById(R.id.caselectionview_infotext);
        assertEquals("Select a color to enable green screen filter.", hint.getText().toString());
        assertTrue("the hint shows while the key is off", hint.isShown());
    }

    @Test
    public void greenScreenReplacesGreenWithTheBackdrop() throws Exception {
        setGreenScreenPaid(true);
        // The scene is 80x60, green where x < 40 and red where x >= 40.
        host.scene(tmp.getRoot(), Color.GREEN, Color.RED);
        CaptureSource source = host.startCamera();
        CaptureConfiguration settings = host.openSettings();
        host.showTab(settings, R.drawable.ic_green_screen);
        tab(settings.middleTabLayout, "Green").select();
        host.idle();
        assertTrue(((ChromaKeySettings) source).isChromaKeyEnabled());
        assertTrue("the backdrop tab appears", tabIcons(settings).contains(R.drawable.ic_background));

        // The 16x9 yellow backdrop differs in size from the 80x60 frame, so it has to be scaled to
        // cover the frame.
        Bitmap backdrop = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        backdrop.eraseColor(Color.YELLOW);
        ((ChromaKeySettings) source).setBackground(backdrop);
        Bitmap frame = host.capture();
        // (10,30) lies in the green half and must become yellow; (70,30) lies in the red half and
        // stays red, each within 12 per colour channel.
        assertColor(Color.YELLOW, frame.getPixel(10, 30));
        assertColor(Color.RED, frame.getPixel(70, 30));
    }

    /** The carousel of the settings tab shown. */
    private RecyclerView gallery() {
        // The carousel sits inside the panel's content view, so the lookup is scoped there.
        return host.configurationView.findViewById(R.id.configurationview_contentview).findViewById(R.id.caselectionview_gallery);
    }

    /** Taps the item at that position in the shown tab's carousel, as a user does. */
    private void tapItem(int position) {
        RecyclerView gallery = gallery();
        // The view holder exists only once its position is laid out, so the test scrolls and idles
        // first; otherwise findViewHolderForAdapterPosition returns null.
        gallery.scrollToPosition(position);
        host.idle();
        gallery.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.idle();
    }

    /** The camera2 request option the stand-in camera applies for that key. */
    private static Object requested(CaptureSource source, CaptureRequest.Key<?> key) throws Exception {
        // Reads the private "camera" field by reflection, so the source must be a
        // CameraXCaptureDevice or the cast and field lookup fail.
        Field camera = CameraXCaptureDevice.class.getDeclaredField("camera");
        camera.setAccessible(true);
        Camera2CameraControlImpl control = (Camera2CameraControlImpl) ((Camera) camera.get(source)).getCameraControl();
        // The value set for the key in the camera control's interop config, or null when nothing
        // has set it.
        return control.getInteropConfig().retrieveOption(Camera2ImplConfig.createCaptureRequestOption(key), null);
    }

    private void setCameraMode(CaptureSource source, CaptureSource.CameraMode mode) {
        source.applyCameraMode(mode);
        PreferenceStore.getInstance().writeInt("CameraMode", mode.ordinal());
        BroadcastHelper.sendBroadcastWithData(host.activity, "DidInitCaptureSourceNotification", new Hashtable<String, Object>() {{
            put("CAPTURESOURCE", source.getDeviceId());
        }});
        host.idle();
    }

    @Test
    public void manualChoicesReachTheCamera() throws Exception {
        CaptureSource source = host.startCamera();
        CaptureConfiguration settings = host.openSettings();
        setCameraMode(source, CaptureSource.CameraMode.Manual);
        // Manual mode switches auto exposure off.
        assertEquals(CaptureRequest.CONTROL_AE_MODE_OFF, requested(source, CaptureRequest.CONTROL_AE_MODE));

        host.showTab(settings, R.drawable.ic_iso);
        tapItem(4);
        // Carousel position 4 is expected to be the fifth ISO option when the keys are sorted
        // ascending.
        assertEquals(new TreeSet<>(source.getIsoOptions().keySet()).toArray()[4], requested(source, CaptureRequest.SENSOR_SENSITIVITY));
        host.showTab(settings, R.drawable.ic_shutter);
        tapItem(4);
        Integer micros = (Integer) new TreeSet<>(source.getShutterSpeedOptions().keySet()).toArray()[4];
        // Shutter keys are in microseconds and the camera2 exposure time is in nanoseconds, so a
        // 1000 µs key must show up as 1000000 ns.
        assertEquals(1000L * micros, requested(source, CaptureRequest.SENSOR_EXPOSURE_TIME));
        host.showTab(settings, R.drawable.ic_camera_whitebalance);
        List<CaptureSource.WhiteBalanceMode> shown = new ArrayList<>(source.getWhiteBalanceOptions());
        shown.remove(CaptureSource.WhiteBalanceMode.ContinuousAutoWhiteBalance); // the panel lists no such item
        // The index comes from the list without the continuous-auto entry, matching the items the
        // panel shows.
        tapItem(shown.indexOf(CaptureSource.WhiteBalanceMode.Daylight));
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT, requested(source, CaptureRequest.CONTROL_AWB_MODE));
        host.showTab(settings, R.drawable.ic_focus);
        Object before = requested(source, CaptureRequest.LENS_FOCUS_DISTANCE);
        // A 100 px drag must switch autofocus off and move the lens distance to the selector's
        // current value.
        gallery().scrollBy(100, 0); // a drag along the slider
        host.idle();
        // The focus selector is the content view's first child.
        FocusSelector focus = (FocusSelector) ((ViewGroup) host.configurationView.findViewById(R.id.configurationview_contentview)).getChildAt(0);
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, requested(source, CaptureRequest.CONTROL_AF_MODE));
        assertNotEquals(before, requested(source, CaptureRequest.LENS_FOCUS_DISTANCE));
        assertEquals(focus.currentValue, (Float) requested(source, CaptureRequest.LENS_FOCUS_DISTANCE), 0.001f);
        host.showTab(settings, R.drawable.ic_mirror);
        // Item 1 of the mirror carousel gives the mirrored upright orientation.
        tapItem(1);
        assertEquals(ImageOrientable.ImageOrientation.CAImageOrientationUpMirrored, ((ImageOrientable) source).getOrientation());
        // The orientation is a stored setting that the next test would inherit.
        ((ImageOrientable) source).setOrientation(ImageOrientable.ImageOrientation.CAImageOrientationUp);

        // Exposure compensation has its tab in the modes where the camera exposes by itself.
        setCameraMode(source, CaptureSource.CameraMode.Program);
        // Program mode shows the exposure tab again, and item 1 gives a compensation of -1.
        host.showTab(settings, R.drawable.ic_camera_exposure);
        tapItem(1);
        assertEquals(-1, requested(source, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        // Returning to continuous auto turns auto exposure back on.
        setCameraMode(source, CaptureSource.CameraMode.AutoContinuous);
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, requested(source, CaptureRequest.CONTROL_AE_MODE));
    }
}
