/*
 * Builds the app-settings panel from settings_settings and translates the tooltip, shutter sound,
 * preview, background and remote shutter entries through Localizer. The preview quality list gets
 * three localized labels mapped to string indices, and its selection starts from the value held in
 * PreferenceStore. The background entry opens a separate activity instead of editing a value here.
 */
package app.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.settings.CASettingsBackgroundActivity;

import app.media.Localizer;
import app.media.PreferenceStore;

public class SettingsPreferencesFragment
        extends PreferenceFragmentCompat
{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment_view = super.onCreateView(inflater, container, savedInstanceState);
        fragment_view.setBackgroundColor(getResources().getColor(android.R.color.white));
        return fragment_view;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // Loading the XML first is what lets the findPreference keys below resolve.
        setPreferencesFromResource(R.xml.settings_settings,rootKey);
        Localizer.localizePreference(findPreference("isHelpManagerEnabled"));
        Localizer.localizePreference(findPreference("settings_tooltips"));
        Localizer.localizePreference(findPreference("settings_shutter_sound"));
        Localizer.localizePreference(findPreference("isShutterSoundEnabled"));
        Localizer.localizePreference(findPreference("settings_shutter_more"));

        // preview quality
        Localizer.localizePreference(findPreference("settings_preview"));
        // The cast requires defaultPreviewQuality to be a list preference in the XML; any other
        // type throws ClassCastException.
        ListPreference settings_previewQuality = (ListPreference)findPreference("defaultPreviewQuality");
        // translate title
        settings_previewQuality.setTitle(Localizer.translateSequence(settings_previewQuality.getTitle()));

        Localizer.localizePreference(findPreference("settings_preview_more"));
        CharSequence[] entries = {Localizer.lookup("Default"), Localizer.lookup("High"), Localizer.lookup("Full")};
        // Values "0", "1" and "2" pair by position with Default, High and Full, so a missing
        // stored value falls back to "0", the Default label.
        CharSequence[] values = {"0","1","2"};
        settings_previewQuality.setDefaultValue("0");
        settings_previewQuality.setEntries(entries);
        settings_previewQuality.setEntryValues(values);
        // The selection shown is taken from PreferenceStore when the panel is built.
        settings_previewQuality.setValue(PreferenceStore.getInstance().readString("defaultPreviewQuality","0"));

        // background
        Localizer.localizePreference(findPreference("settings_background"));
        Preference background = findPreference("defaultPreviewBackgroundColor");
        Localizer.localizePreference(background);
        background.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Returning true marks the click handled; the colour is chosen in the launched
                // activity, not by this fragment.
                Intent i = new Intent(getActivity(), CASettingsBackgroundActivity.class);
                startActivity(i);
                return true;
            }
        });

        Localizer.localizePreference(findPreference("settings_remote_shutter"));
        Localizer.localizePreference(findPreference("isRemoteShutterEnabled"));
        Localizer.localizePreference(findPreference("settings_remote_shutter_more"));
    }
}
