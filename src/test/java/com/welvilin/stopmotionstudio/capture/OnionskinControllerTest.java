/*
 * Robolectric tests of CAOnionskinController, which sets the live view's opacity from its slider,
 * cycles the onion-skin echo frames and shows or hides the grid guides, plus a layout test of the
 * frame editor. setUp builds the controller on a bare activity, hands it a preview view, a live
 * view and a guides view, then restores the stored overlay setting. State persists through the
 * PreferenceStore keys onionskinNumberOfEchoFrames and overlaySetting, which the tests both read
 * and write. The last test opens CAFrameEditorActivity in a phone and a tablet configuration. It
 * checks where the capture column and overlay controls sit, and that a real touch reaches the
 * onion button.
 */
package com.welvilin.stopmotionstudio.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.frameeditor.CAFrameEditorActivity;
import com.welvilin.stopmotionstudio.frameeditor.CAPreviewView;
import com.welvilin.stopmotionstudio.frameeditor.EditorFixtures;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.media.PreferenceStore;
import app.media.SyncObjectRegistry;

@RunWith(RobolectricTestRunner.class)
public class OnionskinControllerTest {
    private CAOnionskinController controller;
    private View live;
    private View guides;

    @Before
    public void setUp() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        controller = new CAOnionskinController(activity, null);
        live = new View(activity);
        guides = new View(activity);
        controller.setPreviewView(new CAPreviewView(activity, null));
        controller.setViewLive(live);
        controller.setViewGuides(guides);
        // The first test expects this restore to leave the live view fully opaque, at alpha 1.
        controller.restoreOverlaySetting();
    }

    @Test
    public void sliderSetsTheLiveViewOpacityInTenths() {
        assertEquals(1.0f, live.getAlpha(), 0.001f);
        // The slider value is snapped to tenths on its way to the alpha: 0.53 gives 0.5.
        controller.setValue(0.53f);
        assertEquals(0.5f, live.getAlpha(), 0.001f);
        // 0.1 is under the 0.2 floor, so the live view is hidden completely; one increaseValue
        // step from there lands on 0.2.
        controller.setValue(0.1f);
        assertEquals("below 0.2 counts as off", 0.0f, live.getAlpha(), 0.001f);
        controller.increaseValue();
        assertEquals(0.2f, controller.getValue(), 0.001f);
    }

    @Test
    public void onionButtonCyclesTheEchoFrames() {
        View onion = controller.findViewById(R.id.caoverlaycontrol_onionskinBtn);
        // Each click steps the stored echo count from 0 to 3, then 5, then back to 0; entering
        // echo mode also pulls a full slider down to 0.25.
        onion.performClick();
        assertEquals(3, PreferenceStore.getInstance().readInt("onionskinNumberOfEchoFrames", 0));
        assertEquals("echo mode moves a full slider to 0.25", 0.25f, controller.getValue(), 0.01f);
        onion.performClick();
        assertEquals(5, PreferenceStore.getInstance().readInt("onionskinNumberOfEchoFrames", 0));
        onion.performClick();
        assertEquals(0, PreferenceStore.getInstance().readInt("onionskinNumberOfEchoFrames", 0));
    }

    @Test
    public void aStoredOverlayComesBackAtItsLevelInEchoMode() {
        // A stored level of 0.5 in echo mode comes back as 0.5, not the 0.25 that switching into
        // echo mode gives a full slider.
        PreferenceStore.getInstance().writeInt("onionskinNumberOfEchoFrames", 3);
        PreferenceStore.getInstance().writeFloat("overlaySetting", 0.5f);
        controller.restoreOverlaySetting();
        assertEquals(0.5f, controller.getValue(), 0.01f);
    }

    @Test
    public void gridButtonTogglesTheGuides() {
        // The starting state is read rather than assumed, so the toggle check holds whichever way
        // the guides begin.
        boolean before = controller.isGuidesVisible();
        controller.findViewById(R.id.caoverlaycontrol_gridBtn).performClick();
        assertEquals(!before, controller.isGuidesVisible());
        assertEquals(before ? View.INVISIBLE : View.VISIBLE, guides.getVisibility());
        // Editing the guides hides them and reports them as not visible; leaving editing shows
        // them again.
        controller.setGuidesEditing(true);
        assertFalse(controller.isGuidesVisible());
        assertEquals(View.INVISIBLE, guides.getVisibility());
        controller.setGuidesEditing(false);
        assertTrue(controller.isGuidesVisible());
    }

    @Test
    public void inCaptureModeTheCaptureColumnKeepsToTheEdgeAndTheOnionControlsToTheSide() throws Exception {
        // The first qualifier is a phone and the second a tablet (smallest width 600dp); only the
        // phone layout has a camera button, which is tapped to enter capture mode.
        for (String layout : new String[] {"w800dp-h480dp-land", "sw600dp-w1024dp-h600dp-land"}) {
            RuntimeEnvironment.setQualifiers(layout);
            // Each pass opens a new editor on a fixture project placed under the registry key the
            // editor reads.
            SyncObjectRegistry.getInstance().put("CAProject", EditorFixtures.project());
            ActivityController<CAFrameEditorActivity> started = Robolectric.buildActivity(CAFrameEditorActivity.class).setup();
            CAFrameEditorActivity editor = started.get();
            View camera = editor.findViewById(R.id.caframeeditor_camerabutton);
            if (camera != null) {
                camera.performClick();
            }
            EditorFixtures.idle();
            Rect column = bounds(editor.findViewById(R.id.caframeeditor_capturecontrols));
            Rect preview = bounds(editor.findViewById(R.id.previewScreen));
            // The capture column sits flush with the window's right edge and is narrower than a
            // quarter of the preview's width.
            assertEquals(layout, editor.getWindow().getDecorView().getWidth(), column.right);
            assertTrue(layout + column, column.width() < preview.width() / 4);
            ImageButton play = editor.findViewById(R.id.cacaptureactivity_playbutton);
            // The quick-play button still shows its play icon, so nothing is playing.
            assertEquals("nothing plays", R.drawable.ic_play_white, shadowOf(play.getDrawable()).getCreatedFromResId());
            if (camera == null) {
                assertFalse("the tablet's play button stays above its button bar", Rect.intersects(bounds(play), bounds(editor.findViewById(R.id.lowerScreen))));
            }
            // The grid button, slider and onion button stay clear of the capture column and lie
            // within the left quarter of the preview.
            for (int id : new int[] {R.id.caoverlaycontrol_gridBtn, R.id.caoverlaycontrol_seekBar, R.id.caoverlaycontrol_onionskinBtn}) {
                Rect control = bounds(editor.findViewById(id));
                assertFalse(layout, Rect.intersects(control, column));
                assertTrue(layout + control, control.right < preview.left + preview.width() / 4);
            }
            // A tap on the onion button reaches it: it cycles the echo frames.
            Rect onion = bounds(editor.findViewById(R.id.caoverlaycontrol_onionskinBtn));
            int echoFrames = PreferenceStore.getInstance().readInt("onionskinNumberOfEchoFrames", 0);
            long now = SystemClock.uptimeMillis();
            View window = editor.getWindow().getDecorView();
            // The down and up go to the decor view at the button's centre in window coordinates,
            // so they pass through normal hit-testing, which performClick would skip.
            window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, onion.centerX(), onion.centerY(), 0));
            window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, onion.centerX(), onion.centerY(), 0));
            EditorFixtures.idle();
            assertTrue(layout, echoFrames != PreferenceStore.getInstance().readInt("onionskinNumberOfEchoFrames", 0));
            // The editor is torn down and the cached asset dir is dropped before the next
            // configuration opens its own.
            started.pause().stop().destroy();
            EditorFixtures.forgetAssetDir();
        }
    }

    /**
     * Returns the on-screen rectangle of the visible part of view; the boolean result of
     * getGlobalVisibleRect is ignored.
     */
    private static Rect bounds(View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return rect;
    }
}
