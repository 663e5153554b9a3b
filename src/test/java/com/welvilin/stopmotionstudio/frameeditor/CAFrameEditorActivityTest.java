/*
 * Robolectric tests that open CAFrameEditorActivity on a project held in SyncObjectRegistry, with
 * camera permission granted. They act on the editor through clicks, keys, thumbnail menus and
 * configuration sheets. setUp makes a new project whose single frame is the camera slot, and
 * points StandInFrames.IMAGE_PROPERTY at a green 80x60 PNG that the live view later shows. open
 * builds the activity and waits for the capture view to be ready. Helpers add coloured image
 * frames, tap frame-menu items, pick sheet items and sample drawn pixels. tearDown destroys any
 * open activity and resets purchases, the image property, the cached asset dir and the capture
 * sources, so tests do not share state.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import static com.welvilin.stopmotionstudio.frameeditor.EditorFixtures.await;
import static com.welvilin.stopmotionstudio.frameeditor.EditorFixtures.findText;
import static com.welvilin.stopmotionstudio.frameeditor.EditorFixtures.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.camera.core.StandInFrames;
import androidx.recyclerview.widget.RecyclerView;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.capture.CACaptureView;
import com.welvilin.stopmotionstudio.capture.CAOnionskinController;
import com.welvilin.stopmotionstudio.painter.CAProjectPainterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import app.media.MediaFileManager;
import app.media.PreferenceStore;
import app.media.SyncObjectRegistry;
import billing.TestPurchases;
import stopmotion.project.Frame;
import stopmotion.project.Project;

/** The editor as the explorer opens it: the project in the registry, the stand-in camera live. */
@RunWith(RobolectricTestRunner.class)
public class CAFrameEditorActivityTest {

    private Project project;
    private ActivityController<CAFrameEditorActivity> controller;

    @Before
    public void setUp() throws Exception {
        // A new project has one frame, the camera slot, and captures are added in front of it.
        project = new Project(null);
        project.create();
        SyncObjectRegistry.getInstance().put("CAProject", project);
        // Granted up front, since open waits for the capture view to become ready.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // An all-green 80x60 PNG in the cache dir; the live-view tests expect green from the
        // camera.
        Bitmap scene = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        scene.eraseColor(Color.GREEN);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "scene.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            scene.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty(StandInFrames.IMAGE_PROPERTY, file.getPath());
    }

    @After
    public void tearDown() throws Exception {
        // controller is null when no editor was opened or when a test has already destroyed its
        // editor.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        System.clearProperty(StandInFrames.IMAGE_PROPERTY);
        // Purchases are switched off again so a paid state set in one test does not carry over.
        TestPurchases.setPurchased("stopmotion_paint", false);
        TestPurchases.setPurchased("stopmotion_rotoscoping", false);
        // MediaFileManager keeps the asset dir of the context it first served; each test has its own.
        EditorFixtures.forgetAssetDir();
        // So does the capture source registry with its sources and their last preview frame.
        EditorFixtures.forgetCaptureSources();
    }

    @Test
    public void aCapturedFrameIsAddedAndClosingSavesTheProject() throws Exception {
        CAFrameEditorActivity editor = open();

        // The captured image goes in at index 0, ahead of the camera slot, which raises the count
        // from 1 to 2.
        editor.findViewById(R.id.cacapturebutton_capturebutton).performClick();
        await(() -> project.getFrameList().getFrameCount() == 2);
        Frame captured = project.getFrameList().getFrame(0);
        assertEquals(Frame.FrameType.FrameTypeImage, captured.getType());

        // The explorer button finishes with result code 100 and saves the project: reloaded from
        // the same path, it has the image at 0 and the camera slot at 1.
        editor.findViewById(R.id.caframeeditor_explorerbutton).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(100, shadowOf(editor).getResultCode());
        Project saved = new Project(project.getPath());
        saved.reload();
        assertEquals(2, saved.getFrameList().getFrameCount());
        assertEquals(Frame.FrameType.FrameTypeCapture, saved.getFrameList().getFrame(1).getType());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void onATabletEachCaptureLeavesTheStripAndThePlayheadOnTheCamera() throws Exception {
        // Five images plus the camera slot make six frames, so the three captures bring the count
        // to 7, 8 and 9.
        withImages(Color.RED, Color.BLUE, Color.RED, Color.BLUE, Color.RED);
        CAFrameEditorActivity editor = open();
        RecyclerView strip = editor.findViewById(R.id.framebyframelistview);
        TextView label = editor.findViewById(R.id.frame_by_frame_view_textPlayhead);
        for (int count = 7; count <= 9; count++) {
            // A final copy of the loop counter, for use in the lambda.
            final int frames = count;
            editor.findViewById(R.id.cacapturebutton_capturebutton).performClick();
            await(() -> project.getFrameList().getFrameCount() == frames);
            EditorFixtures.idle();
            // After each capture the label reads count/count and the playhead is on the camera at
            // count - 1; for example, 7/7 and index 6 after the first.
            assertEquals(count + "/" + count, label.getText().toString());
            assertEquals(count - 1, project.getFrameList().getPlayheadIndex());
            // The camera thumbnail is centred: its left plus half its width equals half the strip
            // width.
            View live = strip.findViewHolderForAdapterPosition(count - 1).itemView;
            assertEquals(strip.getWidth() / 2, live.getLeft() + live.getWidth() / 2);
        }
    }

    @Test
    public void afterTheLastFrameBehindTheCameraIsDeletedTheStripCentresTheNewLast() throws Exception {
        withImages(Color.RED, Color.BLUE, Color.RED);
        CAFrameEditorActivity editor = open();
        // With the camera moved to index 0 the three images follow it, and three right arrows walk
        // the playhead to index 3, the last image.
        menu(editor, 0, "Insert Camera");
        for (int i = 0; i < 3; i++) {
            key(editor, KeyEvent.KEYCODE_DPAD_RIGHT);
            EditorFixtures.idle();
        }
        // Deleting that image leaves three frames, and the new last frame, at index 2, must be
        // centred in the strip.
        key(editor, KeyEvent.KEYCODE_DEL);
        await(() -> project.getFrameList().getFrameCount() == 3);
        EditorFixtures.idle();
        RecyclerView strip = editor.findViewById(R.id.framebyframelistview);
        View last = strip.findViewHolderForAdapterPosition(2).itemView;
        assertEquals(strip.getWidth() / 2, last.getLeft() + last.getWidth() / 2);
    }

    @Test
    public void keysCaptureStepAndDeleteAndUndoAsksFirst() throws Exception {
        CAFrameEditorActivity editor = open();
        // Enter captures like the capture button does: two presses give three frames, with the
        // camera slot now at index 2.
        key(editor, KeyEvent.KEYCODE_ENTER);
        await(() -> project.getFrameList().getFrameCount() == 2);
        key(editor, KeyEvent.KEYCODE_ENTER);
        await(() -> project.getFrameList().getFrameCount() == 3);

        // Left moves the playhead from the camera to index 1, the second capture, which Delete
        // then removes.
        key(editor, KeyEvent.KEYCODE_DPAD_LEFT);
        await(() -> project.getFrameList().getPlayhead() == project.getFrameList().getFrame(1));
        Frame last = project.getFrameList().getFrame(1);
        key(editor, KeyEvent.KEYCODE_DEL);
        await(() -> project.getFrameList().getFrameCount() == 2);

        // Undo asks for confirmation and changes nothing until the positive button is pressed; it
        // then puts back the very same Frame object at index 1.
        editor.findViewById(R.id.caframeeditor_undobutton).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, project.getFrameList().getFrameCount());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> project.getFrameList().getFrameCount() == 3);
        assertSame(last, project.getFrameList().getFrame(1));
    }

    @Test
    public void theFrameMenuOpensThePainterOnTheTappedFrame() throws Exception {
        CAFrameEditorActivity editor = open();
        key(editor, KeyEvent.KEYCODE_ENTER);
        await(() -> project.getFrameList().getFrameCount() == 2);

        // The painter is started for a result, with the tapped frame's index passed as
        // FRAME_INDEX.
        menu(editor, 0, "Edit");
        Intent painter = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(CAProjectPainterActivity.class.getName(), painter.getComponent().getClassName());
        assertEquals(0, painter.getIntExtra("FRAME_INDEX", -1));
    }

    @Test
    public void theEraserIsRefusedUnpaidAndOpensThePainterAsMagicEraserWhenPaid() throws Exception {
        withImages(Color.RED, Color.BLUE);
        CAFrameEditorActivity editor = open();
        // Without the rotoscoping purchase, Erase shows the 'purchase was not completed' dialog
        // and starts no activity.
        menu(editor, 1, "Erase");
        Dialog store = ShadowDialog.getLatestDialog();
        assertTrue(findText(store.getWindow().getDecorView(), "The purchase was not completed.") != null);
        store.dismiss();
        assertEquals(null, shadowOf(editor).getNextStartedActivityForResult());

        // With the purchase, Erase on frame 1 starts the painter at index 1 with MAGIC_ERASER set.
        TestPurchases.setPurchased("stopmotion_rotoscoping", true);
        menu(editor, 1, "Erase");
        Intent painter = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(CAProjectPainterActivity.class.getName(), painter.getComponent().getClassName());
        assertEquals(1, painter.getIntExtra("FRAME_INDEX", -1));
        assertTrue(painter.getBooleanExtra("MAGIC_ERASER", false));
    }


    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theLiveViewShowsOverTheLastFrameAndThePreviewColourAroundItInBothLayouts() throws Exception {
        // Magenta marks the preview background so it can be told apart from the red frame and the
        // green camera scene.
        PreferenceStore.getInstance().writeInt("defaultPreviewBackgroundColor", Color.MAGENTA);
        withImages(Color.RED);
        for (String layout : new String[] {"w800dp-h480dp-land", "sw600dp-w1024dp-h600dp-land"}) {
            // The qualifiers are set before open, so each pass builds its editor in that
            // configuration: phone first, then tablet.
            RuntimeEnvironment.setQualifiers(layout);
            CAFrameEditorActivity editor = open();
            EditorFixtures.idle();
            View screen = editor.findViewById(R.id.previewScreen);
            // At full overlay the green camera scene covers the centre; with the overlay slider at
            // 0 the live view is hidden and the red last frame shows through.
            assertTrue(layout, near(Color.GREEN, centre(screen)));
            ((CAOnionskinController) editor.findViewById(R.id.cacaptureactivity_overlaycontrol)).setValue(0f);
            assertTrue(layout, near(Color.RED, centre(screen)));
            // Beside the 16:9 preview: right of it on the tablet, above it in the phone's capture mode.
            View camera = editor.findViewById(R.id.caframeeditor_camerabutton);
            if (camera != null) {
                camera.performClick();
                EditorFixtures.idle();
            }
            // The whole window is drawn into a bitmap, and the pixel 4 px right of the preview
            // (tablet) or 4 px above it (phone, in capture mode) must be the background colour.
            View root = editor.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            int[] at = new int[2];
            screen.getLocationInWindow(at);
            assertEquals(layout, Color.MAGENTA, camera == null ? shot.getPixel(at[0] + screen.getWidth() + 4, at[1] + screen.getHeight() / 2) : shot.getPixel(at[0] + 10, at[1] - 4));
            // Destroyed here and cleared, so the next pass starts clean and tearDown skips it.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w800dp-h480dp-land")
    public void aFadeInStartsThePlaybackFromBlack() throws Exception {
        // Once through, so only the first pass can show frame 0.
        PreferenceStore.getInstance().writeBoolean("META_PLAY_ASLOOP", false);
        // At one frame per second each frame stays on screen long enough for the waits below to
        // sample it.
        project.setFps(1);
        project.setThemeFadeIn(true);
        Frame[] frames = withImages(Color.RED, Color.GREEN, Color.BLUE);
        CAFrameEditorActivity editor = open();
        View screen = editor.findViewById(R.id.previewScreen);
        // Hidden but laid out before any Play: the first frame's fade comes from the timeline's scroll.
        assertTrue(editor.findViewById(R.id.caframeeditor_timelineview).getWidth() > 0);
        // The first draw reports the strip's opening scroll to the hidden timeline too: the editor stays on the camera.
        ReflectionHelpers.callInstanceMethod(editor.getWindow().getDecorView().getViewTreeObserver(), "dispatchOnScrollChanged");
        EditorFixtures.idle();
        // Three images then the camera slot: the playhead stays on the camera at index 3 and the
        // fade view is clear.
        assertEquals(3, project.getFrameList().getPlayheadIndex());
        assertEquals(0f, editor.findViewById(R.id.capreviewview_fadeview).getAlpha(), 0f);
        // The strip on frame 0, where the timeline stands too.
        ((CAFrameByFrameView) editor.findViewById(R.id.caframebyframeview)).scrollToFrame(frames[0], false);
        // Scrolling the strip onto frame 0 moves the playhead there, so playback starts from the
        // first frame.
        await(() -> project.getFrameList().getPlayheadIndex() == 0);
        editor.findViewById(R.id.caframeeditor_playbutton).performClick();
        // The fade-in shows black at the centre on frame 0, and frame 2 later shows its own blue.
        await(() -> project.getFrameList().getPlayheadIndex() == 0 && near(Color.BLACK, centre(screen)));
        awaitPlayhead(editor, 2);
        assertTrue(near(Color.BLUE, centre(screen)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w800dp-h480dp-land")
    public void withPlayToBlackThePlaybackEndsInBlack() throws Exception {
        // With looping off, the play button deselects itself once both frames have played, and
        // play to black then leaves the preview black.
        PreferenceStore.getInstance().writeBoolean("META_PLAY_ASLOOP", false);
        PreferenceStore.getInstance().writeBoolean("META_PLAY_TO_BLACK", true);
        project.setFps(4);
        withImages(Color.RED, Color.BLUE);
        CAFrameEditorActivity editor = open();
        View play = editor.findViewById(R.id.caframeeditor_playbutton);
        play.performClick();
        await(play::isSelected);
        await(() -> !play.isSelected());
        EditorFixtures.idle();
        assertTrue(near(Color.BLACK, centre(editor.findViewById(R.id.previewScreen))));
    }

    /** The colour in the middle of the view as it draws on screen. */
    private static int centre(View view) {
        // The view is drawn into an ARGB bitmap of its own size; the tests using this run in
        // native graphics mode so that the pixels are real.
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /** Colours alike but for what JPEG compression changes. */
    private static boolean near(int expected, int actual) {
        // Each channel may differ by up to 15; for example, a pixel decoded as (250, 3, 8) still
        // counts as red.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 16 && Math.abs(Color.green(expected) - Color.green(actual)) < 16
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 16;
    }

    @Test
    public void pauseStopsTheCameraAndResumeStartsItAgain() throws Exception {
        CACaptureView camera = open().findViewById(R.id.caframeeditor_captureview);
        // Pausing makes isReady false straight away, while resume makes the camera ready again
        // asynchronously, hence the wait.
        controller.pause();
        assertFalse(camera.isReady());
        controller.resume();
        await(camera::isReady);
    }

    @Test
    public void theSelfTimerCapturesWhenItsCountdownEnds() throws Exception {
        CAFrameEditorActivity editor = open();
        // Capture mode comes first, since the timer button belongs to its controls; item 1 of the
        // timer sheet turns the timer on.
        editor.findViewById(R.id.caframeeditor_camerabutton).performClick();
        editor.findViewById(R.id.cacaptureactivity_timerbutton).performClick();
        done(editor, 1);
        assertTrue(editor.findViewById(R.id.cacaptureactivity_timerbutton).isSelected());

        View capture = editor.findViewById(R.id.cacapturebutton_capturebutton);
        // The first tap starts a countdown: the button shows its busy face and no frame is taken
        // yet.
        capture.performClick();
        assertTrue(counting(capture));
        assertEquals(1, project.getFrameList().getFrameCount());
        // The timer repeats each second, so a slow test thread may see a later shot as well.
        await(() -> project.getFrameList().getFrameCount() >= 2);
        // The countdown starts again after a shot, and a second tap stops it.
        await(() -> counting(capture));
        capture.performClick();
        assertFalse(counting(capture));
    }

    @Test
    public void aLongPressSetsHowManyFramesEachShotHolds() throws Exception {
        CAFrameEditorActivity editor = open();
        editor.findViewById(R.id.caframeeditor_camerabutton).performClick();
        View capture = editor.findViewById(R.id.cacapturebutton_capturebutton);
        // A long press opens the hold sheet, and item 2 sets 3 frames per shot, which the counter
        // shows and the captured frame gets as its duration.
        capture.performLongClick();
        done(editor, 2);
        TextView counter = editor.findViewById(R.id.cacaptureactivity_multiplecapturebutton);
        assertEquals("3", counter.getText().toString());

        capture.performClick();
        await(() -> project.getFrameList().getFrameCount() == 2);
        assertEquals(3, project.getFrameList().getFrame(0).getDuration());
    }

    @Test
    @Config(qualifiers = "w800dp-h360dp-land")
    public void theCameraButtonEntersCaptureModeAndBackLeavesIt() throws Exception {
        CAFrameEditorActivity editor = open();
        View controls = editor.findViewById(R.id.caframeeditor_capturecontrols);
        View strip = editor.findViewById(R.id.lowerScreen);
        // The camera button hides the strip and the left buttons and shows the capture controls;
        // back reverses all three.
        editor.findViewById(R.id.caframeeditor_camerabutton).performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals(View.GONE, strip.getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.leftButtons).getVisibility());
        // On a phone wider than 16:9 the preview stays 16:9, as the frames it captures.
        EditorFixtures.idle();
        View preview = editor.findViewById(R.id.previewScreen);
        // 800x360dp is about 2.22:1, wider than 16:9, so the width follows the height: a preview
        // 270 high is 480 wide, give or take 2 px.
        assertEquals(preview.getHeight() * 16 / 9, preview.getWidth(), 2);

        editor.findViewById(R.id.cacapture_back).performClick();
        assertEquals(View.GONE, controls.getVisibility());
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.leftButtons).getVisibility());
    }

    @Test
    public void theFrameMenuMovesTheCameraAndUndoMovesItBack() throws Exception {
        withImages(Color.RED, Color.BLUE);
        CAFrameEditorActivity editor = open();
        // With two images, Insert Camera on frame 0 moves the camera to index 0, Send Camera to
        // End moves it to the last index, 2, and Insert Camera on frame 1 moves it to index 1.
        menu(editor, 0, "Insert Camera");
        assertEquals(0, project.getFrameList().getCaptureIndex());
        menu(editor, 0, "Send Camera to End");
        assertEquals(2, project.getFrameList().getCaptureIndex());
        menu(editor, 1, "Insert Camera");
        assertEquals(1, project.getFrameList().getCaptureIndex());

        // The confirmation names the last step, Move Camera, and undoing it returns the camera
        // only to where that move found it, index 2.
        editor.findViewById(R.id.caframeeditor_undobutton).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(findText(confirm.getWindow().getDecorView(), "Undo 'Move Camera'") != null);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditorFixtures.idle();
        assertEquals(2, project.getFrameList().getCaptureIndex());
    }

    @Test
    public void copiedAndCutFramesArePastedAtTheTappedFrame() throws Exception {
        Frame red = withImages(Color.RED, Color.BLUE)[0];
        CAFrameEditorActivity editor = open();
        // Copy on frame 0 then Paste on frame 1 inserts a duplicate at index 1 with a new id and
        // its own JPEG file, making four frames.
        menu(editor, 0, "Copy");
        menu(editor, 1, "Paste");
        await(() -> project.getFrameList().getFrameCount() == 4);
        Frame copy = project.getFrameList().getFrame(1);
        assertNotEquals(red.getFrameId(), copy.getFrameId());
        assertTrue(new File(project.getPath(), "frame-" + copy.getFrameId() + ".jpg").isFile());

        // Cut removes the red original at index 0 straight away, moving the duplicate up to 0,
        // where it stays after the paste at index 2.
        menu(editor, 0, "Cut");
        assertEquals(3, project.getFrameList().getFrameCount());
        menu(editor, 2, "Paste");
        await(() -> project.getFrameList().getFrameCount() == 4);
        assertSame(copy, project.getFrameList().getFrame(0));
    }

    @Test
    public void reverseTurnsTheSelectedRangeAround() throws Exception {
        Frame[] frames = withImages(Color.RED, Color.GREEN, Color.BLUE);
        CAFrameEditorActivity editor = open();
        // Selecting the first two frames and reversing swaps them, while the blue frame at index 2
        // stays put.
        selectFirstTwo(editor);
        menu(editor, 1, "Reverse");
        assertSame(frames[1], project.getFrameList().getFrame(0));
        assertSame(frames[0], project.getFrameList().getFrame(1));
        assertSame(frames[2], project.getFrameList().getFrame(2));
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land")
    public void arrowKeysWidenTheHighlightedRange() throws Exception {
        withImages(Color.RED, Color.GREEN, Color.BLUE);
        CAFrameEditorActivity editor = open();
        // Select on frame 0 followed by two right arrows stretches the selection over indexes 0 to
        // 2; the camera slot at index 3 keeps its mark hidden.
        menu(editor, 0, "Select");
        key(editor, KeyEvent.KEYCODE_DPAD_RIGHT);
        EditorFixtures.idle();
        key(editor, KeyEvent.KEYCODE_DPAD_RIGHT);
        EditorFixtures.idle();
        assertEquals(2, project.getFrameList().getPlayheadIndex());
        RecyclerView strip = editor.findViewById(R.id.framebyframelistview);
        for (int position = 0; position < 4; position++) {
            View mark = strip.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.thumbselect);
            assertEquals("frame " + position, position < 3 ? View.VISIBLE : View.INVISIBLE, mark.getVisibility());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mergeIsRefusedUnpaidAndBlendsTheEarlierFramesWhenPaid() throws Exception {
        Frame[] frames = withImages(Color.RED, Color.BLUE);
        CAFrameEditorActivity editor = open();
        // Without the purchase, Merge shows the store dialog and leaves frame 1 blue, with its red
        // channel under 10.
        selectFirstTwo(editor);
        menu(editor, 1, "Merge");
        Dialog store = ShadowDialog.getLatestDialog();
        assertTrue(findText(store.getWindow().getDecorView(), "The purchase was not completed.") != null);
        store.dismiss();
        assertTrue(Color.red(pixel(frames[1])) < 10);

        // With the purchase, the earlier frame is blended into frame 1: some red (over 30) joins
        // the blue (over 180), and a toast reports the merge.
        TestPurchases.setPurchased("stopmotion_paint", true);
        selectFirstTwo(editor);
        menu(editor, 1, "Merge");
        int blended = pixel(frames[1]);
        assertTrue(Color.red(blended) > 30 && Color.blue(blended) > 180);
        assertEquals("Frames merged", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void holdFromTheFrameMenuLengthensTheFrame() throws Exception {
        Frame red = withImages(Color.RED)[0];
        CAFrameEditorActivity editor = open();
        // Hold on the red frame with item 4 gives a duration of 5, just as item 2 gave 3 in the
        // long-press test.
        menu(editor, 0, "Hold");
        done(editor, 4);
        assertEquals(5, red.getDuration());
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land")
    public void thePlayButtonPlaysTheMovieUntilPressedAgain() throws Exception {
        // Two frames per second, with play to black turning the preview black at the end.
        PreferenceStore.getInstance().writeBoolean("META_PLAY_TO_BLACK", true);
        project.setFps(2);
        withImages(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
        CAFrameEditorActivity editor = open();
        View play = editor.findViewById(R.id.caframeeditor_playbutton);
        play.performClick();
        await(play::isSelected);
        // While playing, the timeline view is shown, and the playhead is then seen on each of the
        // four images in turn.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.caframeeditor_timelineview).getVisibility());
        for (int index = 0; index < 4; index++) {
            awaitPlayhead(editor, index);
        }
        // Scrolls the player queued before the stop don't move on from the frame that play to black blacks out.
        SystemClock.sleep(600);
        Thread.sleep(200);
        // Stopping after the last image leaves the fade view fully opaque, which is the black of
        // play to black.
        play.performClick();
        assertFalse(play.isSelected());
        EditorFixtures.idle();
        assertEquals(1f, editor.findViewById(R.id.capreviewview_fadeview).getAlpha(), 0f);
    }

    @Test
    @Config(qualifiers = "w800dp-h360dp-land")
    public void afterAPlayAFingerOnAThumbnailOpensTheFrameMenu() throws Exception {
        // A play started and stopped straight away; a finger tap on thumbnail 0 afterwards must
        // still open its frame menu, found by its Hold item.
        project.setFps(4);
        withImages(Color.RED, Color.BLUE);
        CAFrameEditorActivity editor = open();
        View play = editor.findViewById(R.id.caframeeditor_playbutton);
        play.performClick();
        await(play::isSelected);
        play.performClick();
        EditorFixtures.idle();
        RecyclerView strip = editor.findViewById(R.id.framebyframelistview);
        EditorFixtures.touch(editor, strip.findViewHolderForAdapterPosition(0).itemView);
        await(() -> findText(editor.getWindow().getDecorView(), "Hold") != null);
    }

    @Test
    @Config(qualifiers = "w480dp-h320dp-land-hdpi")
    public void everyButtonOfBothColumnsFitsOnASmallPhone() throws Exception {
        // On a 480x320dp hdpi phone, each button in both side columns is at least 48 px high and
        // ends within the upper screen.
        CAFrameEditorActivity editor = open();
        EditorFixtures.idle();
        int upper = editor.findViewById(R.id.upperScreen).getHeight();
        for (int column : new int[] {R.id.leftButtons, R.id.rightButtons}) {
            ViewGroup buttons = editor.findViewById(column);
            for (int i = 0; i < buttons.getChildCount(); i++) {
                ImageView button = (ImageView) buttons.getChildAt(i);
                assertTrue(button.getHeight() + " high", button.getHeight() >= 48);
                assertTrue(button.getBottom() <= upper);
                // Its picture, scaled down with it, lies whole inside its padding.
                RectF picture = new RectF(button.getDrawable().getBounds());
                // The drawable's bounds, mapped through the image matrix, give where the picture
                // is drawn inside the button.
                button.getImageMatrix().mapRect(picture);
                assertTrue(picture.toString(), picture.top >= 0 && picture.left >= 0
                        && picture.bottom <= button.getHeight() - button.getPaddingTop() - button.getPaddingBottom()
                        && picture.right <= button.getWidth() - button.getPaddingLeft() - button.getPaddingRight());
            }
        }
        View help = editor.findViewById(R.id.caframeeditor_helpbutton);
        // A real touch on the help button selects it, so nothing covers it.
        EditorFixtures.touch(editor, help);
        EditorFixtures.idle();
        assertTrue(help.isSelected());
    }

    @Test
    public void quickPlayAfterACapturePlaysUpToTheCameraOnce() throws Exception {
        // Two images with the camera at index 2; a capture in capture mode puts the new frame at 2
        // and the camera at 3, making four frames.
        project.setFps(2);
        withImages(Color.RED, Color.BLUE);
        CAFrameEditorActivity editor = open();
        editor.findViewById(R.id.caframeeditor_camerabutton).performClick();
        // The capture leaves the audio mix stale: quick play mixes it first, then plays its own range.
        editor.findViewById(R.id.cacapturebutton_capturebutton).performClick();
        await(() -> project.getFrameList().getFrameCount() == 4);
        View play = editor.findViewById(R.id.cacaptureactivity_playbutton);
        play.performClick();
        await(play::isSelected);
        // The frame just captured plays in its own slot, before the camera's.
        awaitPlayhead(editor, 2);
        awaitPlayhead(editor, 3);
        await(() -> !play.isSelected());
        assertEquals(3, project.getFrameList().getPlayheadIndex());

        // A second press starts playing again and a third stops it; back from capture mode then
        // shows the frame-by-frame view.
        play.performClick();
        assertTrue(play.isSelected());
        play.performClick();
        assertFalse(play.isSelected());
        editor.findViewById(R.id.cacapture_back).performClick();
        EditorFixtures.idle();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.caframebyframeview).getVisibility());
    }

    /** The capture button shows its busy face while a countdown runs. */
    private static boolean counting(View capture) {
        // Compares the resource id the background was created from with the busy drawable.
        return shadowOf(capture.getBackground()).getCreatedFromResId() == R.drawable.cacapturebuttonbusy;
    }

    private CAFrameEditorActivity open() throws Exception {
        // setup runs create, start and resume; the controller is kept for the pause and resume
        // calls and for tearDown.
        controller = Robolectric.buildActivity(CAFrameEditorActivity.class).setup();
        CACaptureView camera = controller.get().findViewById(R.id.caframeeditor_captureview);
        await(camera::isReady);
        return controller.get();
    }

    /**
     * Each colour becomes an image frame ahead of the camera slot, and the project is saved before
     * the editor opens so that it loads them.
     */
    private Frame[] withImages(int... colors) throws Exception {
        Frame[] frames = new Frame[colors.length];
        for (int i = 0; i < colors.length; i++) {
            frames[i] = EditorFixtures.addFrame(project, colors[i]);
        }
        project.save();
        return frames;
    }

    /** The frame menu of the thumbnail at position, scrolled into view, and a tap on its item titled title. */
    private void menu(CAFrameEditorActivity editor, int position, String title) throws Exception {
        RecyclerView strip = editor.findViewById(R.id.framebyframelistview);
        EditorFixtures.idle();
        // The thumbnail may be off screen, so the strip scrolls to it and the wait holds until its
        // view holder is bound.
        strip.scrollToPosition(position);
        EditorFixtures.idle();
        await(() -> strip.findViewHolderForAdapterPosition(position) != null);
        View thumb = strip.findViewHolderForAdapterPosition(position).itemView;
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at (10,10) inside the thumbnail make the tap that opens the
        // frame menu.
        thumb.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        thumb.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        await(() -> findText(editor.getWindow().getDecorView(), title) != null);
        View item = findText(editor.getWindow().getDecorView(), title);
        // Climbs from the title text to the first ancestor with a click listener, which is the
        // menu item to tap.
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
        EditorFixtures.idle();
    }

    /** Select on the first frame, the playhead one on: the first two frames. */
    private void selectFirstTwo(CAFrameEditorActivity editor) throws Exception {
        menu(editor, 0, "Select");
        key(editor, KeyEvent.KEYCODE_DPAD_RIGHT);
        EditorFixtures.idle();
    }

    /** Picks the item at position on the open configuration sheet and taps Done. */
    private static void done(CAFrameEditorActivity editor, int position) {
        EditorFixtures.idle();
        View sheet = editor.findViewById(R.id.caframeeditor_configurationview);
        // tapItem picks the row at position, and Done applies the choice.
        EditorFixtures.tapItem(sheet, position);
        sheet.findViewById(R.id.configurationview_donebtn).performClick();
        EditorFixtures.idle();
    }

    private int pixel(Frame frame) {
        Bitmap image = BitmapFactory.decodeFile(new File(project.getPath(), "frame-" + frame.getFrameId() + ".jpg").getPath());
        // Reads the centre pixel of the frame's JPEG; OR-ing with 0xff000000 forces full alpha so
        // that only colour is compared.
        return image.getPixel(image.getWidth() / 2, image.getHeight() / 2) | 0xff000000;
    }

    @Test
    public void aSpeedChangeInTheProjectSettingsRescalesTheHolds() throws Exception {
        // A frame held for 6 frames at 12 fps lasts half a second; inserted at the capture index,
        // it lands just before the camera, at index 0.
        project.setFps(12);
        Frame held = new Frame(Frame.FrameType.FrameTypeImage);
        held.setDuration(6);
        project.getFrameList().insertFramesAt(java.util.Collections.singletonList(held),
                java.util.Collections.singletonList(project.getFrameList().getCaptureIndex()));
        project.save();
        CAFrameEditorActivity editor = open();

        editor.findViewById(R.id.caframeeditor_settingsbutton).performClick();
        EditorFixtures.idle();
        View sheet = editor.findViewById(R.id.caframeeditor_configurationview);
        ((com.google.android.material.tabs.TabLayout) sheet.findViewById(R.id.tab_layout)).getTabAt(0).select();
        EditorFixtures.idle();
        // On the first tab of the settings sheet, chosen just above, item 23 sets 24 fps.
        EditorFixtures.tapItem(sheet, 23);
        sheet.findViewById(R.id.configurationview_donebtn).performClick();
        EditorFixtures.idle();

        // Doubling the speed doubles the hold from 6 to 12, so the frame still lasts half a
        // second.
        assertEquals(24, project.getFps());
        assertEquals(12, project.getFrameList().getFrame(0).getDuration());
    }

    /**
     * Waits for playback to reach the frame at index. The wait also sends the scroll-changed event
     * of a draw pass, which Robolectric does not run, as a finger scroll of the timeline needs it.
     */
    private void awaitPlayhead(CAFrameEditorActivity editor, int index) throws Exception {
        ViewTreeObserver observer = editor.getWindow().getDecorView().getViewTreeObserver();
        await(() -> {
            ReflectionHelpers.callInstanceMethod(observer, "dispatchOnScrollChanged");
            return project.getFrameList().getPlayheadIndex() == index;
        });
    }


}
