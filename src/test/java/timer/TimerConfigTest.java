/*
 * Checks the two capture sheets, each opened on its own configuration over a fixture activity: an
 * item is tapped, Done is pressed, and idle() runs the posted close work before the
 * configuration's public field is read. The self-timer test also reads the field before Done,
 * showing a tap alone leaves it as it was.
 */
package timer;

import static com.welvilin.stopmotionstudio.frameeditor.EditorFixtures.idle;
import static com.welvilin.stopmotionstudio.frameeditor.EditorFixtures.openSheet;
import static com.welvilin.stopmotionstudio.frameeditor.EditorFixtures.tapItem;
import static org.junit.Assert.assertEquals;

import androidx.appcompat.app.AppCompatActivity;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.frameeditor.EditorFixtures;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.timer.TimerConfiguration;

/**
 * The two capture sheets: the self-timer's seconds and the frames taken per shot, each set on
 * Done only.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerConfigTest {

    /**
     * Resets the fixtures' asset folder after each test so the next one starts without this test's
     * files.
     */
    @org.junit.After
    public void forgetAssets() throws Exception {
        com.welvilin.stopmotionstudio.frameeditor.EditorFixtures.forgetAssetDir();
    }

    @Test
    public void theSelfTimerTakesThePickedSecondsOnDone() {
        AppCompatActivity activity = EditorFixtures.activity();
        TimerConfig timer = new TimerConfig(activity, null);
        timer.seconds = 3;
        ConfigurationView sheet = openSheet(activity, timer);
        // Item 10 stands for 10 seconds, which the final assertion shows.
        tapItem(sheet, 10);
        // The tap alone leaves the seconds at 3; only Done writes the choice.
        assertEquals(3, timer.seconds);
        sheet.findViewById(R.id.configurationview_donebtn).performClick();
        idle();
        assertEquals(10, timer.seconds);
    }

    @Test
    public void framesPerShotTakeThePickedCountOnDone() {
        AppCompatActivity activity = EditorFixtures.activity();
        TimerConfiguration frames = new TimerConfiguration(activity, null);
        // Starts at 1 so the picked count of 3 is a visible change.
        frames.frameCount = 1;
        ConfigurationView sheet = openSheet(activity, frames);
        // Item 2 stands for 3 frames per shot.
        tapItem(sheet, 2);
        sheet.findViewById(R.id.configurationview_donebtn).performClick();
        idle();
        assertEquals(3, frames.frameCount);
    }
}
