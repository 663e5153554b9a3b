package com.welvilin.stopmotionstudio.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.welvilin.remotecamera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.media.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Before
    public void setUp() {
        PreferenceStore.getInstance().setContext(RuntimeEnvironment.getApplication());
    }

    private static PreferenceFragmentCompat fragmentOf(androidx.appcompat.app.AppCompatActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void appSettingsShowTheStoredPreviewQualityAndOpenTheBackgroundChooser() {
        PreferenceStore.getInstance().writeString("defaultPreviewQuality", "2");
        CAAppSettingsActivity activity = Robolectric.buildActivity(CAAppSettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = fragmentOf(activity);

        ListPreference quality = fragment.findPreference("defaultPreviewQuality");
        assertArrayEquals(new CharSequence[]{"0", "1", "2"}, quality.getEntryValues());
        assertEquals("Full", quality.getEntry());
        assertNotNull(fragment.findPreference("isHelpManagerEnabled"));

        Preference background = fragment.findPreference("defaultPreviewBackgroundColor");
        background.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CASettingsBackgroundActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aBackgroundSwatchIsStoredAndClosesTheChooser() {
        CASettingsBackgroundActivity activity = Robolectric.buildActivity(CASettingsBackgroundActivity.class).setup().get();
        android.widget.LinearLayout list = activity.findViewById(R.id.casettingsbackground_list);
        list.getChildAt(4).performClick();
        assertEquals(CASettingsBackgroundActivity.COLORS[4], PreferenceStore.getInstance().readInt("defaultPreviewBackgroundColor", 0));
        assertEquals(true, activity.isFinishing());
    }

    @Test
    public void activationIsRefused() {
        CAActivateActivity activity = Robolectric.buildActivity(CAActivateActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.caactivate_code)).setText("ABCD-1234");
        activity.findViewById(R.id.caactivate_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Activation Failed", shadowOf(dialog).getTitle().toString());
    }
}
