package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.g_2;

import com.welvilin.remotecamera.R;

import app.media.FeedbackHelper;
import app.media.Localizer;

/**
 * Help settings fragment.
 */

public class HelpPreferencesFragment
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

        // Loads the help XML first, because the lookups and casts below need its keys.
        H0(R.xml.settings_help, rootKey);

        Localizer.localizePreference(a("settings_help_cat"));

        Preference help_manual = (Preference) a("settings_help_manual");
        Localizer.localizePreference(help_manual);
        help_manual.t0(new Preference.d_2() {
            @Override
            public boolean a(Preference preference) {
                // A new FeedbackHelper is made on each click, so nothing is kept between clicks.
                FeedbackHelper feedback = new FeedbackHelper();
                // Passes a key name, not a URL, to openHelpLink.
                feedback.openHelpLink(getActivity(),"remote_camera_help_link");
                return true;
            }
        });

        Preference help_feedback = (Preference) a("settings_help_feedback");
        Localizer.localizePreference(help_feedback);
        help_feedback.t0(new Preference.d_2() {
            @Override
            public boolean a(Preference preference) {
                FeedbackHelper feedback = new FeedbackHelper();
                feedback.sendFeedback(getActivity());
                return true;
            }
        });
    }
}
