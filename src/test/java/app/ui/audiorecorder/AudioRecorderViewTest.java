package app.ui.audiorecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.audio.AudioFileUtils;
import app.media.BroadcastHelper;
import app.media.MediaFileManager;

/**
 * Job: record a voice-over. The recorder sits in a ConfigurationView as the editor puts it there;
 * Record counts down 3-2-1 and records into the audio cache, Record again stops; Done keeps the
 * take for the editor to attach, Cancel deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorderViewTest {

    private ConfigurationView configurationView;
    private AudioRecorderView recorder;

    @Before
    public void setUp() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MediaFileManager.getInstance().setContext(activity.getApplication());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        LinearLayout container = new LinearLayout(activity);
        activity.setContentView(container);
        configurationView = new ConfigurationView(activity, null, container);
        recorder = new AudioRecorderView(activity, null, 2000);
        configurationView.setConfigurationContentView(recorder);
    }

    /** Records a take: the 3 s countdown runs on its timer, then the recorder runs until stopped. */
    private File recordTake() throws Exception {
        assertTrue(recorder.leftMiddleButton.isEnabled());
        recorder.leftMiddleButton.performClick();
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end && recorder.getCurrentTimeIndex() == 2000) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(20);
        // While recording, the time index runs on from the offset the recorder was opened at.
        assertTrue(recorder.getCurrentTimeIndex() > 2000);
        recorder.leftMiddleButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recorder.rightMiddleButton.isEnabled());

        File take = recorder.getRecordedAudioFile();
        assertNotNull(take);
        assertEquals(new File(new AudioFileUtils().getCacheDirectory()), take.getParentFile());
        assertTrue(take.getName().matches("record-.*\\.m4a"));
        // The host's MediaRecorder writes nothing: the take's bytes are put there by hand.
        try (FileOutputStream out = new FileOutputStream(take)) {
            out.write(new byte[] {1, 2, 3});
        }
        return take;
    }

    @Test
    public void doneKeepsTheTake() throws Exception {
        File take = recordTake();
        configurationView.findViewById(R.id.configurationview_donebtn).performClick();
        assertEquals(take, recorder.getRecordedAudioFile());
        assertTrue(take.exists());
    }

    @Test
    public void cancelDeletesTheTake() throws Exception {
        File take = recordTake();
        configurationView.findViewById(R.id.configurationview_cancelbtn).performClick();
        assertTrue(configurationView.dismissed);
        assertNull(recorder.getRecordedAudioFile());
        assertFalse(take.exists());
    }

    @Test
    public void aCancelledCountdownKeepsTheEarlierTake() throws Exception {
        File take = recordTake();
        recorder.leftMiddleButton.performClick();
        // The recorder is prepared at the third tick, a second before it records.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        recorder.leftMiddleButton.performClick();
        configurationView.findViewById(R.id.configurationview_donebtn).performClick();
        assertEquals(take, recorder.getRecordedAudioFile());
    }

    @Test
    public void pausingTheEditorDuringTheCountdownRecordsNothing() throws Exception {
        recorder.leftMiddleButton.performClick();
        BroadcastHelper.sendBroadcast(recorder.getContext(), "NotificationFrameEditorOnPause");
        long end = System.currentTimeMillis() + 4500;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2000, recorder.getCurrentTimeIndex());
    }
}
