/*
 * Supplies the two things the settings base activity asks for through its overrides: a new help
 * preferences fragment and the fixed "Help" title.
 */
package com.welvilin.stopmotionstudio.settings;

import androidx.fragment.app.Fragment;

import app.settings.HelpPreferencesFragment;

/**
 * Help: the manual and the feedback e-mail.
 */
public class CASettingsHelpActivity extends CASettingsBaseActivity {

    @Override
    protected Fragment createFragment() {
        return new HelpPreferencesFragment();
    }

    @Override
    protected String getScreenTitle() {
        return "Help";
    }
}
