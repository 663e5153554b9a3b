/*
 * Shows the help panel from the settings_help XML on a white background and localizes its category
 * and two entries through Localizer. The manual entry opens a help link and the feedback entry
 * starts a feedback flow. Each click builds a fresh FeedbackHelper and passes it the hosting
 * activity.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.welvilin.remotecamera.R;

import app.media.FeedbackHelper;
import app.media.Localizer;

/**
 * Help settings fragment.
 */

public class HelpPreferencesFragment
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

        // The XML must be loaded before findPreference can resolve these keys, and the click
        // listeners below are attached to whatever those lookups return.
        setPreferencesFromResource(R.xml.settings_help, rootKey);

        Localizer.localizePreference(findPreference("settings_help_cat"));

        Preference help_manual = findPreference("settings_help_manual");
        Localizer.localizePreference(help_manual);
        help_manual.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FeedbackHelper feedback = new FeedbackHelper();
                feedback.openHelpLink(getActivity(),"remote_camera_help_link");
                // Returning true reports the click as handled, so no further processing of it
                // takes place.
                return true;
            }
        });

        Preference help_feedback = findPreference("settings_help_feedback");
        Localizer.localizePreference(help_feedback);
        help_feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FeedbackHelper feedback = new FeedbackHelper();
                feedback.sendFeedback(getActivity());
                return true;
            }
        });
    }
}
