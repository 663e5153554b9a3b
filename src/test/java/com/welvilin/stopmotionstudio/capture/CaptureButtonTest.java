/*
 * Drives the capture button through its inner view in a bare activity. A click and a long click
 * while enabled each reach the listener once, in that order, and a click after setEnabled(false)
 * is not reported. A progress fraction is then checked on the ring after the main looper runs.
 */
package com.welvilin.stopmotionstudio.capture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.ui.CircleProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptureButtonTest {

    @Test
    public void clickCapturesAndLongPressStartsMultipleCaptureWhileEnabled() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CACaptureButton button = new CACaptureButton(activity, null);
        activity.setContentView(button);
        List<String> calls = new ArrayList<>();
        button.setOnCaptureButtonListener(new CACaptureButton.CaptureButtonListener() {
            @Override
            public void onLongPress() {
                calls.add("long");
            }

            @Override
            public void onClick() {
                calls.add("click");
            }
        });
        View inner = button.findViewById(R.id.cacapturebutton_capturebutton);
        // Clicks go to the inner view found by id, not to the wrapper, because that is the view
        // the listener hears through.
        inner.performClick();
        inner.performLongClick();
        button.setEnabled(false);
        inner.performClick();
        assertEquals(List.of("click", "long"), calls);

        // The ring reports 25 for 0.256, so the fraction is scaled to a percentage and cut to a
        // whole number rather than rounded, since 25.6 would round to 26.
        button.setProgress(0.256);
        // The progress change only shows after the main looper runs, so the update is posted
        // rather than applied at once.
        shadowOf(Looper.getMainLooper()).idle();
        CircleProgressBar ring = button.findViewById(R.id.cacapturebutton_progress);
        assertEquals(25f, ring.getProgress(), 0.001f);
    }
}
