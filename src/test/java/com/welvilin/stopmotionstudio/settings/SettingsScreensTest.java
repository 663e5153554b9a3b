package com.welvilin.stopmotionstudio.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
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
import billing.BillingService;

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

    private static void setPurchased(String productId, boolean purchased) throws Exception {
        java.lang.reflect.Method m = BillingService.class.getDeclaredMethod("setPurchased", String.class, boolean.class);
        m.setAccessible(true);
        m.invoke(BillingService.getInstance(), productId, purchased);
    }

    @Test
    public void projectDefaultsRefuseQualitiesAboveFullHdUntilThe4kPackIsPaid() throws Exception {
        CAPreferencesActivity activity = Robolectric.buildActivity(CAPreferencesActivity.class).setup().get();
        ListPreference quality = fragmentOf(activity).findPreference("defaultProjectQuality");
        assertEquals(4, quality.getEntries().length);
        assertEquals(true, quality.callChangeListener("1"));
        assertEquals(false, quality.callChangeListener("2"));
        assertEquals(false, quality.callChangeListener("3"));
        setPurchased("stopmotion_4kuhdtv", true);
        try {
            assertEquals(true, quality.callChangeListener("3"));
        } finally {
            setPurchased("stopmotion_4kuhdtv", false);
        }
    }

    @Test
    public void theDefaultProjectNameIsStoredMaskedAndAnEmptyNameIsIgnored() {
        CAPreferencesActivity activity = Robolectric.buildActivity(CAPreferencesActivity.class).setup().get();
        EditTextPreference name = fragmentOf(activity).findPreference("defaultProjectName");
        assertEquals(false, name.callChangeListener(""));
        assertEquals("My Stop Motion Movie", PreferenceStore.getInstance().readString("defaultProjectName", null));
        name.callChangeListener("My bastard film");
        assertEquals("My ******* film", PreferenceStore.getInstance().readString("defaultProjectName", null));
        assertEquals("My ******* film", name.getText());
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
