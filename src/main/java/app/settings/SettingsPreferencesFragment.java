package app.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.g_2;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.settings.CASettingsBackgroundActivity;

import app.media.Localizer;
import app.media.PreferenceStore;

public class SettingsPreferencesFragment
        extends g_2
{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Forces a white background on the list view the superclass builds.
        View fragment_view = super.onCreateView(inflater, container, savedInstanceState);
        fragment_view.setBackgroundColor(getResources().getColor(android.R.color.white));
        return fragment_view;
    }

    @Override
    public void z0(Bundle savedInstanceState, String rootKey) {

        // Loads the settings XML first, because the lookups and casts below depend on its keys and
        // types.
        H0(R.xml.settings_settings,rootKey);
        Localizer.localizePreference(a("isHelpManagerEnabled"));
        Localizer.localizePreference(a("settings_tooltips"));
        Localizer.localizePreference(a("settings_shutter_sound"));
        Localizer.localizePreference(a("isShutterSoundEnabled"));
        Localizer.localizePreference(a("settings_shutter_more"));

        // preview quality
        Localizer.localizePreference(a("settings_preview"));
        // This cast requires the XML to declare this key as a ListPreference.
        ListPreference settings_previewQuality = (ListPreference)a("defaultPreviewQuality");
        // translate title
        settings_previewQuality.y0(Localizer.translateSequence(settings_previewQuality.B()));

        Localizer.localizePreference(a("settings_preview_more"));
        // Entries and values are parallel arrays where each stored value is its entry's index, so
        // "0" means Default.
        CharSequence[] entries = {Localizer.lookup("Default"), Localizer.lookup("High"), Localizer.lookup("Full")};
        CharSequence[] values = {"0","1","2"};
        // The default "0" matches the fallback used when reading the stored value below.
        settings_previewQuality.l0("0");
        settings_previewQuality.Q0(entries);
        settings_previewQuality.R0(values);
        // The current choice comes from PreferenceStore rather than from the preference's own
        // storage.
        settings_previewQuality.S0(PreferenceStore.getInstance().readString("defaultPreviewQuality","0"));

        // background
        Localizer.localizePreference(a("settings_background"));
        Preference background = (Preference)a("defaultPreviewBackgroundColor");
        Localizer.localizePreference(background);
        // Clicking starts CASettingsBackgroundActivity instead of editing a value in place.
        background.t0(new Preference.d_2(){

            @Override
            public boolean a(Preference preference) {
                Intent i = new Intent(getActivity(), CASettingsBackgroundActivity.class);
                startActivity(i);
                return true;
            }
        });

        Localizer.localizePreference(a("settings_remote_shutter"));
        Localizer.localizePreference(a("isRemoteShutterEnabled"));
        Localizer.localizePreference(a("settings_remote_shutter_more"));
    }
}
