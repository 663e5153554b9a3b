/*
 * Robolectric tests drive the settings screens through their preference fragments. Each test
 * builds an activity with setup(), takes the PreferenceFragmentCompat held in
 * android.R.id.content, and then either clicks preferences or calls their change listeners. It
 * then checks the started intents, the dialogs shown or the values in the PreferenceStore
 * singleton. Preferences are found by their string keys, so a renamed key breaks these lookups.
 * Tests that mark a TestPurchases product as bought clear the flag again in finally. The
 * background test then opens the frame editor to see the stored colour behind its preview.
 */
package com.welvilin.stopmotionstudio.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.frameeditor.CAFrameEditorActivity;
import com.welvilin.stopmotionstudio.frameeditor.EditorFixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import app.media.PreferenceStore;
import app.media.SyncObjectRegistry;
import billing.TestPurchases;
import stopmotion.project.LibraryManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * The cast assumes the preference fragment sits directly in the content view. If it sits
     * elsewhere or is not attached yet, the cast fails or a later findPreference call throws a
     * NullPointerException.
     */
    private static PreferenceFragmentCompat fragmentOf(androidx.appcompat.app.AppCompatActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void theSettingsRootShowsTheLibraryTheVersionPurchaseAndActivationAndResetsEverything() {
        CASettingsActivity activity = Robolectric.buildActivity(CASettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = fragmentOf(activity);
        // The library summary must equal the path the LibraryManager singleton reports, so the
        // summary is taken from LibraryManager rather than written into the screen.
        assertEquals(LibraryManager.getInstance().getLibraryPath(), fragment.findPreference("settings_open_library").getSummary().toString());
        // The about summary is compared exactly, including its leading space.
        assertEquals(" 7.2.9", fragment.findPreference("settings_about").getSummary().toString());

        fragment.findPreference("settings_purchase").performClick();
        // getNextStartedActivity returns the oldest intent not yet read, so each click is checked
        // right after it. For the purchase row, only the ACTION_VIEW action is checked, not its
        // data.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        fragment.findPreference("settings_activation").performClick();
        assertEquals(CAActivateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        fragment.findPreference("settings_help").performClick();
        assertEquals(CASettingsHelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        fragment.findPreference("settings_about").performClick();
        assertEquals(CAAboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        fragment.findPreference("settings_share").performClick();
        // The share row starts a chooser, and the ACTION_SEND text intent travels inside the
        // chooser's EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());

        // A value is written first so the reset has something visible to remove.
        PreferenceStore.getInstance().writeString("defaultProjectName", "Clay");
        fragment.findPreference("settings_reset").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The reset runs only after the dialog's positive button is pressed. Idling the main
        // looper lets any work that was posted finish before the store is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // readStringOrNull returning null shows that the key was removed rather than set to some
        // default text.
        assertNull(PreferenceStore.getInstance().readStringOrNull("defaultProjectName"));
    }

    @Test
    public void theHelpScreenOpensTheManualPageAndTheFeedbackMail() {
        CASettingsHelpActivity activity = Robolectric.buildActivity(CASettingsHelpActivity.class).setup().get();
        PreferenceFragmentCompat fragment = fragmentOf(activity);
        fragment.findPreference("settings_help_manual").performClick();
        Intent manual = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        // Only the page name at the end of the URL is checked, so the rest of the address can
        // change without failing this test.
        assertEquals(true, manual.getDataString().contains("using-the-remote-camera-app.html"));

        fragment.findPreference("settings_help_feedback").performClick();
        // Feedback also goes through a chooser. The inner SENDTO intent carries a bare mailto: URI
        // and puts the recipient in EXTRA_EMAIL instead.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[] {"support@company.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void appSettingsShowTheStoredPreviewQualityAndOpenTheBackgroundChooser() {
        // The value is stored before the activity is built, so the list preference reads it when
        // the fragment is inflated.
        PreferenceStore.getInstance().writeString("defaultPreviewQuality", "2");
        CAAppSettingsActivity activity = Robolectric.buildActivity(CAAppSettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = fragmentOf(activity);

        ListPreference quality = fragment.findPreference("defaultPreviewQuality");
        assertArrayEquals(new CharSequence[]{"0", "1", "2"}, quality.getEntryValues());
        // The entry values are "0" to "2". The stored "2" matches the third value, whose label
        // must be Full.
        assertEquals("Full", quality.getEntry());
        assertNotNull(fragment.findPreference("isHelpManagerEnabled"));

        Preference background = fragment.findPreference("defaultPreviewBackgroundColor");
        // The background row opens a separate chooser activity instead of an inline picker.
        background.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CASettingsBackgroundActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void projectDefaultsRefuseQualitiesAboveFullHdUntilThe4kPackIsPaid() throws Exception {
        CAPreferencesActivity activity = Robolectric.buildActivity(CAPreferencesActivity.class).setup().get();
        ListPreference quality = fragmentOf(activity).findPreference("defaultProjectQuality");
        assertEquals(4, quality.getEntries().length);
        // A null fallback would come back if nothing were stored, so this shows that "1" is in the
        // store once the screen is open.
        assertEquals("opening the screen keeps the projects' default", "1", PreferenceStore.getInstance().readString("defaultProjectQuality", null));
        // callChangeListener returns the listener's verdict. While the 4K pack is unpaid, "1" is
        // accepted but "2" and "3" are refused, even though the list offers four entries.
        assertEquals(true, quality.callChangeListener("1"));
        assertEquals(false, quality.callChangeListener("2"));
        assertEquals(false, quality.callChangeListener("3"));
        // The purchase flag is shared test state, so finally clears it even when the assertion
        // fails, keeping later tests from seeing the pack as bought.
        TestPurchases.setPurchased("stopmotion_4kuhdtv", true);
        try {
            assertEquals(true, quality.callChangeListener("3"));
        } finally {
            TestPurchases.setPurchased("stopmotion_4kuhdtv", false);
        }
    }

    @Test
    public void theDefaultProjectNameIsStoredMaskedAndAnEmptyNameIsIgnored() {
        CAPreferencesActivity activity = Robolectric.buildActivity(CAPreferencesActivity.class).setup().get();
        EditTextPreference name = fragmentOf(activity).findPreference("defaultProjectName");
        // An empty name is refused, and the stored default name stays in place.
        assertEquals(false, name.callChangeListener(""));
        assertEquals("My Stop Motion Movie", PreferenceStore.getInstance().readString("defaultProjectName", null));
        // The return value is not checked here. The listener itself stores a masked version, in
        // which the flagged word becomes asterisks of the same length, and sets that version as
        // the preference text.
        name.callChangeListener("My bastard film");
        assertEquals("My ******* film", PreferenceStore.getInstance().readString("defaultProjectName", null));
        assertEquals("My ******* film", name.getText());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aBackgroundSwatchIsStoredClosesTheChooserAndShowsBehindTheEditorsPreview() throws Exception {
        // Native graphics mode is needed so that drawing produces real pixels to sample.
        CASettingsBackgroundActivity activity = Robolectric.buildActivity(CASettingsBackgroundActivity.class).setup().get();
        android.widget.LinearLayout list = activity.findViewById(R.id.casettingsbackground_list);
        Bitmap page = Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888);
        list.draw(new Canvas(page));
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each swatch is sampled 4 px inside its top-left corner, in the list's own
            // coordinates, and compared with pixel (1, 1) of the drawn page. The summed RGB
            // difference must exceed 60; for example, white on black gives 255 * 3 = 765.
            int swatch = page.getPixel(list.getChildAt(i).getLeft() + 4, list.getChildAt(i).getTop() + 4);
            int around = page.getPixel(1, 1);
            assertTrue("swatch " + i + " stands out from the page", Math.abs(Color.red(swatch) - Color.red(around))
                    + Math.abs(Color.green(swatch) - Color.green(around)) + Math.abs(Color.blue(swatch) - Color.blue(around)) > 60);
        }
        // Clicking the fifth swatch stores COLORS[4] as an int and finishes the chooser.
        list.getChildAt(4).performClick();
        assertEquals(CASettingsBackgroundActivity.COLORS[4], PreferenceStore.getInstance().readInt("defaultPreviewBackgroundColor", 0));
        assertEquals(true, activity.isFinishing());

        // The editor takes its project from the registry under "CAProject", so the project must be
        // put there before the activity is built.
        SyncObjectRegistry.getInstance().put("CAProject", EditorFixtures.project());
        ActivityController<CAFrameEditorActivity> controller = Robolectric.buildActivity(CAFrameEditorActivity.class).setup();
        CAFrameEditorActivity editor = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        View preview = editor.findViewById(R.id.capreviewview);
        Bitmap shown = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(shown));
        // The centre pixel must be exactly the stored colour, which holds only while no frame
        // image is drawn over the preview.
        assertEquals("no frame covers an empty project's preview", CASettingsBackgroundActivity.COLORS[4], shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        // Tearing down the editor and forgetting the asset folder keep this test's activity and
        // assets out of later tests.
        controller.pause().stop().destroy();
        EditorFixtures.forgetAssetDir();
    }

    @Test
    public void activationIsRefused() {
        CAActivateActivity activity = Robolectric.buildActivity(CAActivateActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.caactivate_code)).setText("ABCD-1234");
        // With the sample code entered, pressing the button must show a dialog titled Activation
        // Failed.
        activity.findViewById(R.id.caactivate_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Activation Failed", shadowOf(dialog).getTitle().toString());
    }
}
