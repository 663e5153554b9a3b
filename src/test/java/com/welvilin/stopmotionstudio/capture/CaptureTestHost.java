package com.welvilin.stopmotionstudio.capture;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.StandInFrames;

import com.google.android.material.tabs.TabLayout;
import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.frameeditor.EditorFixtures;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationView;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.media.BroadcastHelper;
import org.robolectric.Robolectric;

/**
 * The capture view in an activity as the frame editor joins it: camera permission granted, the
 * view initialized, captured frames collected; the stand-in camera sees a scene the test draws.
 */
class CaptureTestHost {
    final AppCompatActivity activity;
    final CACaptureView captureView;
    final List<Bitmap> captured = new ArrayList<>();
    final List<Hashtable<String, Object>> broadcasts = new ArrayList<>();
    ConfigurationView configurationView;

    CaptureTestHost() {
        // Each host starts with its own sources, not the ones an earlier test left in the registry.
        EditorFixtures.forgetCaptureSources();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        captureView = new CACaptureView(activity, null);
        activity.setContentView(captureView);
        captureView.initializeCamera();
        captureView.setCACaptureViewListener(captured::add);
    }

    /** Records the USER_DATA of every broadcast of that name. */
    void listen(String name) {
        BroadcastHelper.registerObserver(this, activity, name, new BroadcastReceiver() {
            @Override
            @SuppressWarnings("unchecked")
            public void onReceive(Context context, Intent intent) {
                Hashtable<String, Object> data = (Hashtable<String, Object>) intent.getSerializableExtra("USER_DATA");
                broadcasts.add(data == null ? new Hashtable<>() : data);
            }
        });
    }

    /** The stand-in camera sees a 80x60 image: the left half one colour, the right half another. */
    void scene(File dir, int left, int right) throws Exception {
        int[] pixels = new int[80 * 60];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = i % 80 < 40 ? left : right;
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, 80, 60, Bitmap.Config.ARGB_8888);
        File file = new File(dir, "scene.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty(StandInFrames.IMAGE_PROPERTY, file.getPath());
    }

    /** Starts the preview of the last used (else first) source and waits until it is ready. */
    CaptureSource startCamera() {
        captureView.startPreview();
        await(captureView::isReady);
        return captureView.getCaptureSource();
    }

    Bitmap capture() {
        int before = captured.size();
        captureView.captureImage();
        await(() -> captured.size() > before);
        return captured.get(captured.size() - 1);
    }

    /** The camera settings panel as the frame editor opens it. */
    CaptureConfiguration openSettings() {
        LinearLayout container = new LinearLayout(activity);
        activity.addContentView(container, new LinearLayout.LayoutParams(-1, -2));
        configurationView = new ConfigurationView(activity, null, container);
        CaptureConfiguration configuration = new CaptureConfiguration(activity, null, captureView.getCaptureSource());
        configurationView.setConfigurationContentView(configuration);
        idle();
        return configuration;
    }

    /** Selects the settings tab with that icon, as a tap on it does. */
    void showTab(CaptureConfiguration settings, int iconRes) {
        Integer index = null;
        for (int i = 0; i < settings.getTabCount(); i++) {
            if (settings.getTabIconRes(i) == iconRes) {
                index = i;
            }
        }
        TabLayout tabs = configurationView.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (index != null && index.equals(tabs.getTabAt(i).getTag())) {
                tabs.getTabAt(i).select();
            }
        }
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    void close() {
        BroadcastHelper.unregisterObserver(this, activity);
        captureView.close();
        System.clearProperty(StandInFrames.IMAGE_PROPERTY);
    }

    static void assertColor(int expected, int actual) {
        int tolerance = 12;
        assertTrue(String.format("expected %08x, got %08x", expected, actual),
                Math.abs(Color.red(expected) - Color.red(actual)) <= tolerance
                        && Math.abs(Color.green(expected) - Color.green(actual)) <= tolerance
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) <= tolerance);
    }
}
