/*
 * Runs AudioController through its whole cycle: setup finds the project's audio stale,
 * startUpdateTask mixes it on a background task whose listener runs on the main looper, and play
 * then moves the time index forward with the looper's clock. Playback and staleness are checked on
 * the same controller in that order.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.media.MediaFileManager;
import stopmotion.project.Project;

/**
 * Job: the editor rebuilds the project's stale audio in the background, then plays it in step
 * with the frames.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioControllerTest {

    @Test
    public void staleAudioIsMixedThenPlayedFromTheTimeIndex() throws Exception {
        MediaFileManager.getInstance().setContext(RuntimeEnvironment.getApplication());
        Project project = AudioMuxerTest.projectWithClips();

        AudioController controller = new AudioController();
        controller.setup(project, RuntimeEnvironment.getApplication());
        assertTrue(controller.isStale());

        final boolean[] finished = {false};
        controller.setListener(new AudioController.UpdateListener() {
            @Override
            public void onFinished() {
                finished[0] = true;
            }

            @Override
            public void onCancelled() {
            }
        });
        AsyncTask task = controller.startUpdateTask();
        // get() only waits for the background work; the listener is posted to the main looper, so
        // onFinished runs once the looper is idled.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(finished[0]);
        assertFalse(controller.isStale());
        // The untrimmed mix of AudioMuxerTest's project ends with its last clip, 300 ms from 400
        // ms, at 700 ms: a 44-byte header plus 700 × 176.4 bytes (44100 frames × 4 bytes / 1000),
        // within 4 bytes.
        assertEquals(44 + 700 * 176.4, controller.getMixFile().length(), 4);

        controller.setCurrentTimeIndex(200);
        controller.play();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        // Playing from 200 ms for 150 ms of looper time gives 350.
        assertEquals(350, controller.getCurrentTimeIndex());
        controller.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        // After stop the index stays at 350 while the clock moves on.
        assertEquals(350, controller.getCurrentTimeIndex());

        controller.markStale();
        assertTrue(controller.isStale());
    }
}
