/*
 * Drives CAFrameEditorActivity under Robolectric to check how its capture view answers touches,
 * keys and buttons. setUp saves a project holding one red image frame, registers it under
 * "CAProject", grants the camera permission and writes a green 80×60 PNG whose path goes into the
 * StandInFrames.IMAGE_PROPERTY system property. It then builds the editor and runs the looper
 * until the capture view reports ready. Tests read their results from views, from the capture
 * source and, by reflection, from the camera control. tearDown destroys the editor before it
 * resets the shared registries, and two helpers build the multi-finger pinch events by hand.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import static com.welvilin.stopmotionstudio.frameeditor.EditorFixtures.await;
import static com.welvilin.stopmotionstudio.frameeditor.EditorFixtures.find;
import static com.welvilin.stopmotionstudio.frameeditor.EditorFixtures.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.camera.camera2.internal.Camera2CameraControlImpl;
import androidx.camera.core.Camera;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.StandInFrames;

import com.google.android.material.tabs.TabLayout;
import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.capture.CACaptureView;
import com.welvilin.stopmotionstudio.capture.CAOnionskinController;
import com.welvilin.stopmotionstudio.capture.CaptureConfiguration;
import com.welvilin.stopmotionstudio.capture.CaptureSource;
import com.welvilin.stopmotionstudio.painter.CAAnimationGuideEditorActivity;
import com.welvilin.stopmotionstudio.painter.GridGuideLayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import app.capture.control.CaptureSourceSelector;
import app.camerax.CameraXCaptureDevice;
import app.media.MediaFileManager;
import app.media.Size2;
import app.media.SyncObjectRegistry;
import properties.CanvasArray;
import properties.PropertyMap;
import stopmotion.project.Project;

/** The camera as the frame editor drives it: focus and zoom, settings, onion skin, guides. */
@RunWith(RobolectricTestRunner.class)
public class EditorCameraTest {

    /**
     * Kept so tearDown can take the editor through pause, stop and destroy.
     */
    private ActivityController<CAFrameEditorActivity> controller;
    private CAFrameEditorActivity editor;
    private CACaptureView camera;

    @Before
    public void setUp() throws Exception {
        // The project is saved and registered before the activity is built, so the editor finds it
        // when setup creates it.
        Project project = new Project(null);
        project.create();
        // One frame besides the live one, so that the live view shows the overlay.
        EditorFixtures.addFrame(project, Color.RED);
        project.save();
        SyncObjectRegistry.getInstance().put("CAProject", project);
        // Granted before setup, so the editor can open the camera when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Bitmap scene = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        scene.eraseColor(Color.GREEN);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "scene.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            scene.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Set before the editor is built and cleared in tearDown, so the path does not carry over
        // into later tests.
        System.setProperty(StandInFrames.IMAGE_PROPERTY, file.getPath());
        controller = Robolectric.buildActivity(CAFrameEditorActivity.class).setup();
        editor = controller.get();
        camera = editor.findViewById(R.id.caframeeditor_captureview);
        // Runs the main looper in 20 ms steps for up to ten seconds; every test here needs a ready
        // capture view.
        await(camera::isReady);
    }

    @After
    public void tearDown() throws Exception {
        // Undone in the order it was set, and before the editor is destroyed.
        System.clearProperty(StandInFrames.IMAGE_PROPERTY);
        EditorFixtures.forgetAssetDir();
        // The capture source registry keeps its sources, zoom and last preview frame for the next
        // test; the editor, whose receivers would ask for it while it is made anew, goes first.
        controller.pause().stop().destroy();
        EditorFixtures.forgetCaptureSources();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTapFocusesTheCameraThereAndAPinchZooms() throws Exception {
        View focusView = editor.findViewById(R.id.cacaptureactivity_focusview);
        // A tap a quarter of the way across and three quarters down; the metering point checked
        // below is expected at the same fractions, 0.25 and 0.75, within 0.01.
        float x = focusView.getWidth() * 0.25f;
        float y = focusView.getHeight() * 0.75f;
        long now = SystemClock.uptimeMillis();
        focusView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        focusView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));

        // The action is read from the Camera2 control, which is reached by reflection through the
        // capture source.
        MeteringPoint point = cameraControl().getFocusMeteringAction().getMeteringPoint();
        assertEquals(0.25f, point.getX(), 0.01f);
        assertEquals(0.75f, point.getY(), 0.01f);
        View ring = editor.findViewById(R.id.cacaptureactivity_focusrectouter);
        assertEquals(View.VISIBLE, ring.getVisibility());
        // The ring is centred on the tap: its left edge should sit half its width left of x,
        // within one pixel.
        assertEquals(x - ring.getWidth() / 2.0f, ring.getX(), 1.0f);
        assertNotNull("the ring shows an image", ((ImageView) editor.findViewById(R.id.cacaptureactivity_focusrect)).getDrawable());
        // The ring starts half again as large around the tap, not cut off by its frame.
        Bitmap shot = Bitmap.createBitmap(focusView.getWidth(), focusView.getHeight(), Bitmap.Config.ARGB_8888);
        focusView.draw(new Canvas(shot));
        // For a ring 100 px wide the sampled pixel lies at x + 73, two pixels inside the edge of a
        // ring drawn at 1.5 times its size (a half-width of 75). The pixel must match the expected
        // colour exactly.
        assertEquals(0xFFFFCC00, shot.getPixel((int) x + ring.getWidth() * 3 / 4 - 2, (int) y));

        // A pinch whose span grows from 100 px to 400 px around the view's centre; the zoom value
        // must end above 1.5.
        pinch(focusView, 100, 400);
        assertTrue("zoomed in: " + camera.getCaptureSource().getZoomValue(), camera.getCaptureSource().getZoomValue() > 1.5f);
    }

    @Test
    public void theCameraSettingsButtonOpensTheCameraSettings() {
        editor.findViewById(R.id.cacaptureactivity_camerasettingsbutton).performClick();
        EditorFixtures.idle();
        ViewGroup sheet = editor.findViewById(R.id.caframeeditor_configurationview);
        assertEquals(View.VISIBLE, sheet.getVisibility());
        TabLayout tabs = sheet.findViewById(R.id.tab_layout);
        // A fresh CaptureConfiguration over the same capture source gives the tab count the sheet
        // is expected to show.
        assertEquals(new CaptureConfiguration(editor, null, camera.getCaptureSource()).getTabCount(), tabs.getTabCount());
        assertNotNull("the source tab shows", find(sheet, CaptureSourceSelector.class));
    }

    @Test
    public void arrowAndPlusMinusKeysChangeTheOverlay() {
        CAOnionskinController overlay = editor.findViewById(R.id.cacaptureactivity_overlaycontrol);
        float start = overlay.getValue();
        // Down and the numpad minus each lower the overlay, and up and the numpad plus each raise
        // it. After lowering, the capture view's alpha follows the overlay value within 0.1.
        key(editor, KeyEvent.KEYCODE_DPAD_DOWN);
        float down = overlay.getValue();
        key(editor, KeyEvent.KEYCODE_NUMPAD_SUBTRACT);
        float lower = overlay.getValue();
        assertTrue(down < start && lower < down);
        assertEquals(lower, camera.getAlpha(), 0.1f);
        key(editor, KeyEvent.KEYCODE_DPAD_UP);
        float up = overlay.getValue();
        key(editor, KeyEvent.KEYCODE_NUMPAD_ADD);
        assertTrue(up > lower && overlay.getValue() > up);
    }

    @Test
    public void aLongPressOnTheGridOpensTheGuideEditorAndItsGuidesShowOnReturn() throws Exception {
        CAOnionskinController overlay = editor.findViewById(R.id.cacaptureactivity_overlaycontrol);
        overlay.findViewById(R.id.caoverlaycontrol_gridBtn).performLongClick();
        // The guide editor is only recorded by the shadow, not started, so the test delivers its
        // result itself.
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(CAAnimationGuideEditorActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(4281, started.requestCode);
        assertNotNull(started.intent.getParcelableExtra("previewFrameRect", Rect.class));

        // The guide editor saves a grid to the shared guides before it returns.
        GridGuideLayer grid = new GridGuideLayer(editor, new Size2(960.0, 540.0));
        CanvasArray layers = new CanvasArray(1);
        layers.set(0, grid.toMap());
        PropertyMap data = new PropertyMap();
        data.put("layer", layers);
        PropertyMap root = new PropertyMap();
        root.put("data", data);
        File guides = new File(MediaFileManager.getInstance().getSharedSubdir("guides"), "guides.dp3");
        MediaFileManager.getInstance().saveDictionary(root, guides.getPath());
        // Delivered after the file is written, and the file is deleted only once the result has
        // been handled.
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, null);
        guides.delete();

        // The grid must be found in the guides view after the result comes back.
        assertNotNull(find(editor.findViewById(R.id.cacaptureactivity_animationguidesview), GridGuideLayer.class));
    }

    /**
     * Reads the private "camera" field of CameraXCaptureDevice, so the capture source must be one.
     * A source of another class makes Field.get throw, and a control that is not a
     * Camera2CameraControlImpl fails the cast.
     */
    private Camera2CameraControlImpl cameraControl() throws Exception {
        Field field = CameraXCaptureDevice.class.getDeclaredField("camera");
        field.setAccessible(true);
        CaptureSource source = camera.getCaptureSource();
        return (Camera2CameraControlImpl) ((Camera) field.get(source)).getCameraControl();
    }

    /** Two fingers moving apart from span `from` to span `to` around the view's centre. */
    private static void pinch(View view, float from, float to) {
        // Each finger sits span/2 to the left or right of the centre, at the centre's height.
        float cx = view.getWidth() / 2.0f;
        float cy = view.getHeight() / 2.0f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_DOWN, 1, cx, cy, from));
        // The pointer index, 1, is packed into the action bits, so the second finger goes down
        // while the first stays.
        view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, from));
        for (int i = 1; i <= 15; i++) {
            // Fifteen moves 20 ms apart widen the span in equal steps: with 100 → 400 the fifth
            // move has span 100 + 300·5/15 = 200.
            view.dispatchTouchEvent(twoFingers(t + 20L * i, MotionEvent.ACTION_MOVE, 2, cx, cy, from + (to - from) * i / 15));
        }
        // The second finger lifts at the final span; the last UP carries only finger 0, which
        // count 1 places at cx - span/2.
        view.dispatchTouchEvent(twoFingers(t + 400, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, to));
        view.dispatchTouchEvent(twoFingers(t + 420, MotionEvent.ACTION_UP, 1, cx, cy, to));
    }

    /**
     * Builds an event with count pointers whose ids are 0 and up. Pointer 0 sits left of the
     * centre and any other pointer sits right of it. The trailing arguments of obtain set meta
     * state, button state, precisions of 1 and zeroed device, edge flags, source and flags.
     */
    private static MotionEvent twoFingers(long time, int action, int count, float cx, float cy, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = cy;
        }
        return MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }



}
