package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.preference.g_2;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.store.StoreManager;

import app.media.Localizer;
import app.media.PreferenceStore;
import app.media.WordMasker;

/**
 * Project properties and settings fragment.
 */

public class ProjectPreferencesFragment
        extends g_2 {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment_view = super.onCreateView(inflater, container, savedInstanceState);
        fragment_view.setBackgroundColor(getResources().getColor(android.R.color.white));
        return fragment_view;
    }

    @Override
    public void z0(Bundle savedInstanceState, String rootKey) {

        H0(R.xml.settings_preferences,rootKey);

        // default project name
        EditTextPreference defaultProjectName = (EditTextPreference)a("defaultProjectName");
        // translate title
        defaultProjectName.y0(Localizer.translateSequence(defaultProjectName.B()));
        // default value and current title
        defaultProjectName.l0(Localizer.lookup("My Stop Motion Movie"));
        // Shows the stored name, falling back to the translated default when none has been written
        // yet.
        defaultProjectName.M0(PreferenceStore.getInstance().readString("defaultProjectName",Localizer.lookup("My Stop Motion Movie")));
        defaultProjectName.s0(new Preference.c_2() {
            @Override
            public boolean a(Preference preference, Object o) {
                // save the new title
                String title = (String) o;
                // Returning false rejects the edit, so the shown text and the stored value both
                // stay unchanged.
                if((title == null) || (title.length() <= 0)){
                    // an empty title is ignored
                    return false;
                }
                // Words are masked before storing, so the saved name can differ from what was
                // typed.
                WordMasker wordMasker = new WordMasker(getActivity());
                title = wordMasker.maskWords(title);
                PreferenceStore.getInstance().writeString("defaultProjectName",title);
                // Re-read from the store so the field shows the masked text that was actually
                // saved.
                defaultProjectName.M0(PreferenceStore.getInstance().readString("defaultProjectName",Localizer.lookup("My Stop Motion Movie")));
                // already stored above, the preference itself does not persist it
                return false;
            }
        });

        // aspect ratio
        ListPreference defaultAspectRatio = (ListPreference)a("defaultProjectAspectRatio");
        // translate title
        defaultAspectRatio.y0(Localizer.translateSequence(defaultAspectRatio.B()));
        // Entries and values are parallel arrays. The stored value is the entry's index as a
        // string, so reordering either array changes what saved choices mean.
        CharSequence[] aspectRatioEntries = {Localizer.lookup("HDTV (16:9)"), Localizer.lookup("Cinema Mode (2.35:1)"), Localizer.lookup("Square - Instagram"), Localizer.lookup("Portrait"), Localizer.lookup("TV (4:3)"), Localizer.lookup("Widescreen (1.85:1)") };
        CharSequence[] aspectRatioValues = {"0","1","2","3","4","5"};
        defaultAspectRatio.Q0(aspectRatioEntries);
        defaultAspectRatio.R0(aspectRatioValues);
        defaultAspectRatio.l0("0");
        // The current choice comes from PreferenceStore, not from the preference's own storage.
        defaultAspectRatio.S0(PreferenceStore.getInstance().readString("defaultProjectAspectRatio","0"));

        // frames per second
        SeekBarPreference defaultFPS = (SeekBarPreference)a("defaultProjectFPS");
        // translate title
        defaultFPS.y0(Localizer.translateSequence(defaultFPS.B()));
        defaultFPS.E0(30);

        // quality
        ListPreference defaultQuality = (ListPreference)a("defaultProjectQuality");
        // translate title
        defaultQuality.y0(Localizer.translateSequence(defaultQuality.B()));
        defaultQuality.l0("1");
        CharSequence[] entries = {Localizer.lookup("Low Quality"), Localizer.lookup("Full HD Quality"), Localizer.lookup("Best HD Quality"), Localizer.lookup("UHDTV 4k Quality")};
        CharSequence[] values = {"0","1","2","3"};
        defaultQuality.Q0(entries);
        defaultQuality.R0(values);
        defaultQuality.l0("1");
        // As with the aspect ratio, the current choice is read from PreferenceStore.
        defaultQuality.S0(PreferenceStore.getInstance().readString("defaultProjectQuality","2"));
        defaultQuality.s0(new Preference.c_2() {
            @Override
            public boolean a(Preference preference, Object o) {
                // Values are "0" to "3", so the parse cannot fail for these entries. "2" and "3"
                // need the purchase, and returning false keeps the previous choice.
                int val = Integer.parseInt((String) o);
                if(val > 1){
                    // higher qualities need the 4k purchase
                    return StoreManager.getInstance().isProductPurchased("stopmotion_4kuhdtv");
                }
                return true;
            }
        });



    }
}
