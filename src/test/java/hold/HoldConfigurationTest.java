/*
 * Checks the hold sheet end to end: each test opens a HoldConfiguration over two frames of a
 * fixture project, taps a list item, and presses Done or Cancel on the ConfigurationView. The
 * frames list passed in is the same one the assertions read, so any change the sheet makes shows
 * up on these Frame objects. idle() runs the main-looper work the button clicks post before any
 * assertion reads a duration.
 */
package hold;

import static com.welvilin.stopmotionstudio.frameeditor.EditorFixtures.addFrame;
import static com.welvilin.stopmotionstudio.frameeditor.EditorFixtures.idle;
import static com.welvilin.stopmotionstudio.frameeditor.EditorFixtures.openSheet;
import static com.welvilin.stopmotionstudio.frameeditor.EditorFixtures.tapItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import androidx.appcompat.app.AppCompatActivity;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.frameeditor.EditorFixtures;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.audio.AudioClip;
import stopmotion.project.Frame;
import stopmotion.project.Project;

/**
 * Hold: the editor opens the hold sheet on the selected frames; Done gives each the picked
 * duration, Cancel leaves them.
 */
@RunWith(RobolectricTestRunner.class)
public class HoldConfigurationTest {

    /**
     * Resets the fixtures' asset folder after each test so the next one starts without this test's
     * files.
     */
    @org.junit.After
    public void forgetAssets() throws Exception {
        com.welvilin.stopmotionstudio.frameeditor.EditorFixtures.forgetAssetDir();
    }

    private AppCompatActivity activity;
    private Project project;
    private List<Frame> frames;

    @Before
    public void setUp() throws Exception {
        activity = EditorFixtures.activity();
        project = EditorFixtures.project();
        // Two frames with different colours give the sheet a selection of two.
        frames = Arrays.asList(addFrame(project, Color.RED), addFrame(project, Color.BLUE));
        // Frame 0 starts at 2 and frame 1 keeps its default of 1, so Done (both 5) and Cancel (2
        // and 1) leave different results.
        frames.get(0).setDuration(2);
    }

    @Test
    public void doneHoldsEachSelectedFrameForThePickedDuration() {
        ConfigurationView sheet = openSheet(activity, new HoldConfiguration(activity, null, frames, project));
        // Item 4 is picked; the assertions show it stands for a duration of 5.
        tapItem(sheet, 4);
        sheet.findViewById(R.id.configurationview_donebtn).performClick();
        idle();

        assertEquals(5, frames.get(0).getDuration());
        assertEquals(5, frames.get(1).getDuration());
        assertFalse(frames.get(0).isPausedForAudio());
        // Checks the new durations reach the project's expanded frame list, not only the Frame
        // objects.
        assertEquals(11, project.getFrameList().getExpandedFrames().size());
    }

    @Test
    public void withAudioOnAFrameIsHeldForTheLengthOfItsAudio() {
        AudioClip clip = new AudioClip(null, "take.m4a", 0L, AudioClip.ClipType.Recording);
        clip.setStop(1000);
        frames.get(1).setAudio(clip);
        project.setFps(12);
        ConfigurationView sheet = openSheet(activity, new HoldConfiguration(activity, null, frames, project));
        // Item 2 stands for a duration of 3, which the frame without audio takes.
        tapItem(sheet, 2);
        // Pressed before Done; the assertions show that with it, the frame carrying audio takes a
        // length from its clip and is marked paused for audio.
        sheet.findViewById(R.id.configurationview_btnRight).performClick();
        sheet.findViewById(R.id.configurationview_donebtn).performClick();
        idle();

        // The clip stops at 1000 and the project runs at 12 fps, and the frame comes out held for
        // 12.
        assertEquals(12, frames.get(1).getDuration());
        assertTrue(frames.get(1).isPausedForAudio());
        assertEquals(3, frames.get(0).getDuration());
        assertFalse(frames.get(0).isPausedForAudio());
    }

    @Test
    public void cancelKeepsTheDurations() {
        ConfigurationView sheet = openSheet(activity, new HoldConfiguration(activity, null, frames, project));
        tapItem(sheet, 4);
        sheet.findViewById(R.id.configurationview_cancelbtn).performClick();
        idle();

        // Neither frame moves from its starting value, though item 4 was tapped before Cancel.
        assertEquals(2, frames.get(0).getDuration());
        assertEquals(1, frames.get(1).getDuration());
    }
}
