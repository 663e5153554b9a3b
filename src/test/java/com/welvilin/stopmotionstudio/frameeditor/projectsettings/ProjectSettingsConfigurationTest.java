/*
 * Robolectric tests that open the project settings sheet over a project set to 12 fps, pick items
 * on its tabs, and then press Done or Cancel. After Done they check the project's speed and fade
 * flags, or the playback flags in the preference store. setUp builds a fresh activity, project and
 * sheet for every test. Tabs are chosen by position through openTab, and items by index through
 * the fixtures' tapItem.
 */
package com.welvilin.stopmotionstudio.frameeditor.projectsettings;

import static com.welvilin.stopmotionstudio.frameeditor.EditorFixtures.idle;
import static com.welvilin.stopmotionstudio.frameeditor.EditorFixtures.openSheet;
import static com.welvilin.stopmotionstudio.frameeditor.EditorFixtures.tapItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;
import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.frameeditor.EditorFixtures;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.media.PreferenceStore;
import stopmotion.project.Project;

/**
 * Project settings as the editor opens them: each tab's choice reaches the project (or, for
 * playback, the preferences) on Done only.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectSettingsConfigurationTest {

    /**
     * JUnit runs this after every test, whether it passed or failed.
     */
    @org.junit.After
    public void forgetAssets() throws Exception {
        com.welvilin.stopmotionstudio.frameeditor.EditorFixtures.forgetAssetDir();
    }

    private AppCompatActivity activity;
    private Project project;
    private ConfigurationView sheet;

    @Before
    public void setUp() throws Exception {
        activity = EditorFixtures.activity();
        project = EditorFixtures.project();
        // A known starting speed: the tests check that it is still 12 until Done is pressed, and
        // 24 only after Done.
        project.setFps(12);
        sheet = openSheet(activity, new ProjectSettingsConfiguration(activity, null, project));
    }

    /**
     * Selects the tab at this position and then idles, so that later taps reach the content of
     * that tab.
     */
    private void openTab(int index) {
        TabLayout tabs = sheet.findViewById(R.id.tab_layout);
        tabs.getTabAt(index).select();
        idle();
    }

    @Test
    public void doneAppliesTheSpeedAndTheFade() {
        openTab(0);
        // On the speed tab, item 23 is the one that the Done check below expects to produce 24
        // fps.
        tapItem(sheet, 23);
        openTab(1);
        // Item 2 on the second tab is expected to turn on both the fade in and the fade out.
        tapItem(sheet, 2);
        // Nothing has reached the project yet: the choices are held until Done.
        assertEquals(12, project.getFps());

        sheet.findViewById(R.id.configurationview_donebtn).performClick();
        idle();
        assertEquals(24, project.getFps());
        assertTrue(project.isThemeFadeIn());
        assertTrue(project.isThemeFadeOut());
    }

    @Test
    public void cancelKeepsTheProjectAsItWas() {
        openTab(0);
        tapItem(sheet, 23);
        // Cancel drops the pending choice of 24, so the speed stays at 12.
        sheet.findViewById(R.id.configurationview_cancelbtn).performClick();
        idle();
        assertEquals(12, project.getFps());
    }

    @Test
    public void playbackChoicesGoToThePreferences() {
        // Tab 6 holds the playback choices.
        openTab(6);
        sheet.findViewById(R.id.caprojectsettings_loopbtn).performClick();
        sheet.findViewById(R.id.caprojectsettings_shortplaybtn).performClick();
        // Choosing short play updates the label of the selection view at once, before Done.
        assertEquals("Only the last frames are played.", ((android.widget.TextView) sheet.findViewById(R.id.caselectionview_itemlabel)).getText().toString());
        sheet.findViewById(R.id.configurationview_donebtn).performClick();
        idle();
        // Each default is the opposite of the expected value, so the assertion fails if Done never
        // wrote the key: loop defaults to true and must read false, and last-frames-only defaults
        // to false and must read true.
        assertFalse(PreferenceStore.getInstance().readBooleanOr("META_PLAY_ASLOOP", true));
        assertTrue(PreferenceStore.getInstance().readBooleanOr("META_PLAY_LASTFRAMESONLY", false));
    }
}
