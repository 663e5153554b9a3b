package com.welvilin.stopmotionstudio.frameeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.camera.core.StandInFrames;
import androidx.recyclerview.widget.RecyclerView;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.capture.CACaptureView;
import com.welvilin.stopmotionstudio.painter.CAProjectPainterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.media.MediaFileManager;
import app.media.SyncObjectRegistry;
import stopmotion.project.Frame;
import stopmotion.project.Project;

/** The editor as the explorer opens it: the project in the registry, the stand-in camera live. */
@RunWith(RobolectricTestRunner.class)
public class CAFrameEditorActivityTest {

    private Project project;

    @Before
    public void setUp() throws Exception {
        project = new Project(null);
        project.create();
        SyncObjectRegistry.getInstance().put("CAProject", project);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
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
        System.clearProperty(StandInFrames.IMAGE_PROPERTY);
        // MediaFileManager keeps the asset dir of the context it first served; each test has its own.
        java.lang.reflect.Field assetDir = MediaFileManager.class.getDeclaredField("assetDir");
        assetDir.setAccessible(true);
        assetDir.set(MediaFileManager.getInstance(), null);
    }

    @Test
    public void aCapturedFrameIsAddedAndClosingSavesTheProject() throws Exception {
        CAFrameEditorActivity editor = Robolectric.buildActivity(CAFrameEditorActivity.class).setup().get();
        CACaptureView camera = editor.findViewById(R.id.caframeeditor_captureview);
        await(camera::isReady);

        editor.findViewById(R.id.cacapturebutton_capturebutton).performClick();
        await(() -> project.getFrameList().getFrameCount() == 2);
        Frame captured = project.getFrameList().getFrame(0);
        assertEquals(Frame.FrameType.FrameTypeImage, captured.getType());

        editor.findViewById(R.id.caframeeditor_explorerbutton).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(100, shadowOf(editor).getResultCode());
        Project saved = new Project(project.getPath());
        saved.reload();
        assertEquals(2, saved.getFrameList().getFrameCount());
        assertEquals(Frame.FrameType.FrameTypeCapture, saved.getFrameList().getFrame(1).getType());
    }

    @Test
    public void keysCaptureStepAndDeleteAndUndoAsksFirst() throws Exception {
        CAFrameEditorActivity editor = Robolectric.buildActivity(CAFrameEditorActivity.class).setup().get();
        CACaptureView camera = editor.findViewById(R.id.caframeeditor_captureview);
        await(camera::isReady);
        key(editor, KeyEvent.KEYCODE_ENTER);
        await(() -> project.getFrameList().getFrameCount() == 2);
        key(editor, KeyEvent.KEYCODE_ENTER);
        await(() -> project.getFrameList().getFrameCount() == 3);

        key(editor, KeyEvent.KEYCODE_DPAD_LEFT);
        await(() -> project.getFrameList().getPlayhead() == project.getFrameList().getFrame(1));
        Frame last = project.getFrameList().getFrame(1);
        key(editor, KeyEvent.KEYCODE_DEL);
        await(() -> project.getFrameList().getFrameCount() == 2);

        editor.findViewById(R.id.caframeeditor_undobutton).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, project.getFrameList().getFrameCount());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> project.getFrameList().getFrameCount() == 3);
        assertSame(last, project.getFrameList().getFrame(1));
    }

    @Test
    public void theFrameMenuOpensThePainterOnTheTappedFrame() throws Exception {
        CAFrameEditorActivity editor = Robolectric.buildActivity(CAFrameEditorActivity.class).setup().get();
        CACaptureView camera = editor.findViewById(R.id.caframeeditor_captureview);
        await(camera::isReady);
        key(editor, KeyEvent.KEYCODE_ENTER);
        await(() -> project.getFrameList().getFrameCount() == 2);
        key(editor, KeyEvent.KEYCODE_DPAD_LEFT);
        await(() -> project.getFrameList().getPlayheadIndex() == 0);

        RecyclerView strip = editor.findViewById(R.id.framebyframelistview);
        await(() -> strip.findViewHolderForAdapterPosition(0) != null);
        View thumb = strip.findViewHolderForAdapterPosition(0).itemView;
        long now = SystemClock.uptimeMillis();
        thumb.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        thumb.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        await(() -> find(editor.getWindow().getDecorView(), "Edit") != null);
        View edit = find(editor.getWindow().getDecorView(), "Edit");
        while (!edit.hasOnClickListeners()) {
            edit = (View) edit.getParent();
        }
        edit.performClick();
        Intent painter = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(CAProjectPainterActivity.class.getName(), painter.getComponent().getClassName());
        assertEquals(0, painter.getIntExtra("FRAME_INDEX", -1));
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void pauseStopsTheCameraAndResumeStartsItAgain() throws Exception {
        ActivityController<CAFrameEditorActivity> controller = Robolectric.buildActivity(CAFrameEditorActivity.class).setup();
        CACaptureView camera = controller.get().findViewById(R.id.caframeeditor_captureview);
        await(camera::isReady);
        controller.pause();
        assertFalse(camera.isReady());
        controller.resume();
        await(camera::isReady);
    }

    /** A key pressed and released, as a keyboard sends it. */
    @Test
    public void aSpeedChangeInTheProjectSettingsRescalesTheHolds() throws Exception {
        project.setFps(12);
        Frame held = new Frame(Frame.FrameType.FrameTypeImage);
        held.setDuration(6);
        project.getFrameList().insertFramesAt(java.util.Collections.singletonList(held),
                java.util.Collections.singletonList(project.getFrameList().getCaptureIndex()));
        project.save();
        CAFrameEditorActivity editor = Robolectric.buildActivity(CAFrameEditorActivity.class).setup().get();

        editor.onProjectSettingsButtonClick(null);
        EditorFixtures.idle();
        View sheet = editor.findViewById(R.id.caframeeditor_configurationview);
        ((com.google.android.material.tabs.TabLayout) sheet.findViewById(R.id.tab_layout)).getTabAt(0).select();
        EditorFixtures.idle();
        EditorFixtures.tapItem(sheet, 23);
        sheet.findViewById(R.id.configurationview_donebtn).performClick();
        EditorFixtures.idle();

        assertEquals(24, project.getFps());
        assertEquals(12, project.getFrameList().getFrame(0).getDuration());
    }

    private static void key(CAFrameEditorActivity editor, int code) {
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
