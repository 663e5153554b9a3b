/*
 * Builds the remote camera settings screen from an XML preference resource and translates its
 * titles. It shows the installed version name as the About entry's summary. The About and Help
 * entries are wired to open their activities.
 */
package remotecamera;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.settings.CAAboutActivity;
import com.welvilin.stopmotionstudio.settings.CASettingsHelpActivity;

import app.media.AppLogger;
import app.media.Localizer;

public class SettingsFragment extends PreferenceFragmentCompat {


    /**
     * Returning true tells the preference framework the click was handled.
     */
    private boolean openAboutScreen(Preference preference) {
        // Open about screen.
        Intent aboutActivity = new Intent(getActivity(), CAAboutActivity.class);
        startActivity(aboutActivity);
        return true;
    }

    private boolean openHelpScreen(Preference preference) {
        // Open the help.
        Intent helpActivity= new Intent(this.getActivity(), CASettingsHelpActivity.class);
        startActivity(helpActivity);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater,container,savedInstanceState);
        // Paints the fragment's root white, whatever background the theme supplies.
        root.setBackgroundColor(getResources().getColor(android.R.color.white));
        return root;
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {

        // The second argument is the root key, so only the hierarchy under that key is loaded.
        setPreferencesFromResource(R.xml.caremotecamera_settings, s);
        // Translations.
        Preference port = findPreference("remotecamera_port");
        // The port entry is translated only when the loaded hierarchy contains it.
        if ( port != null ) {
            port.setTitle(Localizer.translateSequence(port.getTitle()));
        }


        Preference category = findPreference("settings_about_category");
        Localizer.localizePreference(category);

        // Get version info.
        StringBuffer version = new StringBuffer();
        PackageInfo pInfo = null;
        try {
            // If the package cannot be found, the error is logged and the version summary stays
            // empty.
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.logException(e);
        }
        if ( pInfo != null ) {
            // The leading space separates the version name from anything shown before it.
            version.append(" ");
            version.append(pInfo.versionName);
        }

        // The about view.
        Preference aboutButton = findPreference("settings_about");
        // The about and help entries are used without null checks, so the loaded XML must define
        // settings_about and settings_help.
        aboutButton.setSummary(version);
        aboutButton.setTitle(Localizer.translate("About"));
        aboutButton.setOnPreferenceClickListener(preference -> openAboutScreen(preference));

        Preference helpButton = findPreference("settings_help");
        helpButton.setOnPreferenceClickListener(preference -> openHelpScreen(preference));
    }
}
