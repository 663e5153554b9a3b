/*
 * Robolectric tests that open an AudioEditorPanel inside a ConfigurationView, through the shared
 * open helper, for a fresh project with one image frame that carries a recording clip, and then
 * press the panel's buttons. The first test puts a decoded file in the audio cache so the panel
 * can measure the clip. The second leaves that file out and checks that Play has no effect.
 */
package com.welvilin.stopmotionstudio.frameeditor.audio.audioeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationView;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.audio.AudioClip;
import app.audio.AudioFileUtils;
import app.media.MediaFileManager;
import stopmotion.project.Frame;
import stopmotion.project.Project;

/**
 * Job: edit a frame's clip. The editor opens in a ConfigurationView as the frame editor opens it;
 * its trim view works on the clip's real length although the clip was added with 0, and Delete
 * removes the clip from the frame.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioEditorPanelTest {

    @Test
    public void trimWorksOnTheRealLengthAndDeleteRemovesTheClip() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Each test gives MediaFileManager the application context before it creates the project.
        MediaFileManager.getInstance().setContext(activity.getApplication());
        Project project = new Project(null);
        project.create();
        project.setFps(10);
        // Two seconds of decoded audio in the cache, as the import leaves it.
        try (FileOutputStream out = new FileOutputStream(new java.io.File(new AudioFileUtils().getCacheDirectory(), "take.pcm"))) {
            // 2 * 44100 * 4 = 352800 zero bytes, which is 44100 four-byte sample frames a second
            // for two seconds.
            out.write(ByteBuffer.allocate(2 * 44100 * 4).array());
        }
        Frame frame = new Frame(Frame.FrameType.FrameTypeImage);
        // The duration is given as 0 here; the cache file shares the base name take with a .pcm
        // extension.
        frame.setAudio(new AudioClip(null, "take.m4a", 0L, AudioClip.ClipType.Recording));
        project.getFrameList().insertFramesAt(Collections.singletonList(frame), Collections.singletonList(0));

        AudioEditorPanel panel = open(activity, frame, project);

        // Opening the panel replaced the 0 duration with 2000 ms, measured from the cached file.
        assertEquals(2000, frame.getAudio().getDuration());
        AudioTrimEditorView trim = (AudioTrimEditorView) panel.getTabContent(0);
        trim.setPlayheadToTimeIndex(500);
        // Allows 20 ms either way, since the trim view may round the time it is given.
        assertEquals(500, trim.getPlayheadTimeIndex(), 20);

        // leftButton is the Delete action, which takes the clip off the frame.
        panel.leftButton.performClick();
        assertNull(frame.getAudio());
    }

    @Test
    public void aClipWithoutItsFileOpensAndPlayDoesNothing() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MediaFileManager.getInstance().setContext(activity.getApplication());
        Project project = new Project(null);
        project.create();
        Frame frame = new Frame(Frame.FrameType.FrameTypeImage);
        frame.setAudio(new AudioClip(null, "gone.m4a", 0L, AudioClip.ClipType.Recording));
        project.getFrameList().insertFramesAt(Collections.singletonList(frame), Collections.singletonList(0));

        AudioEditorPanel panel = open(activity, frame, project);

        panel.rightButton.performClick();
        // With no file behind the clip, pressing Play leaves the button label as Play.
        assertEquals("Play", panel.rightButton.getText().toString());
    }

    /** The frame's clip editor in a sheet, as the frame editor shows it. */
    private static AudioEditorPanel open(AppCompatActivity activity, Frame frame, Project project) {
        LinearLayout container = new LinearLayout(activity);
        activity.setContentView(container);
        ConfigurationView configurationView = new ConfigurationView(activity, null, container);
        AudioEditorPanel panel = new AudioEditorPanel(activity, null, frame, project);
        configurationView.setConfigurationContentView(panel);
        // Runs work posted while the sheet and panel were being set up, so the caller sees the
        // panel finished.
        shadowOf(Looper.getMainLooper()).idle();
        return panel;
    }
}
