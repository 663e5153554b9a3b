/*
 * Builds the project-defaults panel from settings_preferences: default project name, aspect ratio,
 * frames per second and export quality. Current values are read from the PreferenceStore singleton
 * into the widgets, and titles and entry labels are translated through Localizer. The name
 * listener masks words and writes directly to PreferenceStore. The quality listener blocks choices
 * above index 1 unless the 4k product is purchased.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.store.StoreManager;

import app.media.Localizer;
import app.media.PreferenceStore;
import app.media.WordMasker;

/**
 * Project properties and settings fragment.
 */

public class ProjectPreferencesFragment
        extends PreferenceFragmentCompat {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment_view = super.onCreateView(inflater, container, savedInstanceState);
        fragment_view.setBackgroundColor(getResources().getColor(android.R.color.white));
        return fragment_view;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        setPreferencesFromResource(R.xml.settings_preferences,rootKey);

        // default project name
        EditTextPreference defaultProjectName = (EditTextPreference)findPreference("defaultProjectName");
        // translate title
        defaultProjectName.setTitle(Localizer.translateSequence(defaultProjectName.getTitle()));
        // default value and current title
        defaultProjectName.setDefaultValue(Localizer.lookup("My Stop Motion Movie"));
        // The stored value takes precedence; the localized default name is used only when nothing
        // is stored under defaultProjectName.
        defaultProjectName.setText(PreferenceStore.getInstance().readString("defaultProjectName",Localizer.lookup("My Stop Motion Movie")));
        defaultProjectName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // save the new title
                String title = (String) o;
                // Returning false rejects the edit, so the field keeps its previous text and
                // nothing is written.
                if((title == null) || (title.length() <= 0)){
                    // an empty title is ignored
                    return false;
                }
                // The title passes through WordMasker before storage, so the saved and displayed
                // text can differ from what was typed.
                WordMasker wordMasker = new WordMasker(getActivity());
                title = wordMasker.maskWords(title);
                PreferenceStore.getInstance().writeString("defaultProjectName",title);
                // The field is refreshed from the store so that it shows the masked text rather
                // than the raw input.
                defaultProjectName.setText(PreferenceStore.getInstance().readString("defaultProjectName",Localizer.lookup("My Stop Motion Movie")));
                // already stored above, the preference itself does not persist it
                return false;
            }
        });

        // aspect ratio
        ListPreference defaultAspectRatio = (ListPreference)findPreference("defaultProjectAspectRatio");
        // translate title
        defaultAspectRatio.setTitle(Localizer.translateSequence(defaultAspectRatio.getTitle()));
        CharSequence[] aspectRatioEntries = {Localizer.lookup("HDTV (16:9)"), Localizer.lookup("Cinema Mode (2.35:1)"), Localizer.lookup("Square - Instagram"), Localizer.lookup("Portrait"), Localizer.lookup("TV (4:3)"), Localizer.lookup("Widescreen (1.85:1)") };
        // Entry values are string indices that match the label order, so "0" means the first
        // label; readString falls back to "0" when nothing is stored.
        CharSequence[] aspectRatioValues = {"0","1","2","3","4","5"};
        defaultAspectRatio.setEntries(aspectRatioEntries);
        defaultAspectRatio.setEntryValues(aspectRatioValues);
        defaultAspectRatio.setDefaultValue("0");
        defaultAspectRatio.setValue(PreferenceStore.getInstance().readString("defaultProjectAspectRatio","0"));

        // frames per second
        SeekBarPreference defaultFPS = (SeekBarPreference)findPreference("defaultProjectFPS");
        // translate title
        defaultFPS.setTitle(Localizer.translateSequence(defaultFPS.getTitle()));
        // Caps the frame-rate slider at 30; unlike the list entries, its current value is not read
        // from PreferenceStore here.
        defaultFPS.setMax(30);

        // quality
        ListPreference defaultQuality = (ListPreference)findPreference("defaultProjectQuality");
        // translate title
        defaultQuality.setTitle(Localizer.translateSequence(defaultQuality.getTitle()));
        defaultQuality.setDefaultValue("1");
        CharSequence[] entries = {Localizer.lookup("Low Quality"), Localizer.lookup("Full HD Quality"), Localizer.lookup("Best HD Quality"), Localizer.lookup("UHDTV 4k Quality")};
        // Values "0" to "3" pair by position with the four labels, so the default "1" selects the
        // second label.
        CharSequence[] values = {"0","1","2","3"};
        defaultQuality.setEntries(entries);
        defaultQuality.setEntryValues(values);
        defaultQuality.setDefaultValue("1");
        defaultQuality.setValue(PreferenceStore.getInstance().readString("defaultProjectQuality","1"));
        defaultQuality.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // The new value is one of the entry value strings, so parseInt only sees "0" to
                // "3".
                int val = Integer.parseInt((String) o);
                // Example: picking "2" or "3" is accepted only if the purchase query returns true,
                // while "0" or "1" are always accepted.
                if(val > 1){
                    // higher qualities need the 4k purchase
                    return StoreManager.getInstance().isProductPurchased("stopmotion_4kuhdtv");
                }
                return true;
            }
        });



    }
}
