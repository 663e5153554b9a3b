package com.welvilin.stopmotionstudio.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.frameeditor.CAPreviewView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.media.PreferenceStore;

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
        controller.restoreOverlaySetting();
    }

    @Test
    public void sliderSetsTheLiveViewOpacityInTenths() {
        assertEquals(1.0f, live.getAlpha(), 0.001f);
        controller.setValue(0.53f);
        assertEquals(0.5f, live.getAlpha(), 0.001f);
        controller.setValue(0.1f);
        assertEquals("below 0.2 counts as off", 0.0f, live.getAlpha(), 0.001f);
        controller.increaseValue();
        assertEquals(0.2f, controller.getValue(), 0.001f);
    }

    @Test
    public void onionButtonCyclesTheEchoFrames() {
        View onion = controller.findViewById(R.id.caoverlaycontrol_onionskinBtn);
        onion.performClick();
        assertEquals(3, PreferenceStore.getInstance().readInt("onionskinNumberOfEchoFrames", 0));
        assertEquals("echo mode moves a full slider to 0.25", 0.25f, controller.getValue(), 0.01f);
        onion.performClick();
        assertEquals(5, PreferenceStore.getInstance().readInt("onionskinNumberOfEchoFrames", 0));
        onion.performClick();
        assertEquals(0, PreferenceStore.getInstance().readInt("onionskinNumberOfEchoFrames", 0));
    }

    @Test
    public void gridButtonTogglesTheGuides() {
        boolean before = controller.isGuidesVisible();
        controller.findViewById(R.id.caoverlaycontrol_gridBtn).performClick();
        assertEquals(!before, controller.isGuidesVisible());
        assertEquals(before ? View.INVISIBLE : View.VISIBLE, guides.getVisibility());
        controller.setGuidesEditing(true);
        assertFalse(controller.isGuidesVisible());
        assertEquals(View.INVISIBLE, guides.getVisibility());
        controller.setGuidesEditing(false);
        assertTrue(controller.isGuidesVisible());
    }
}
