/*
 * Opens the root settings list, with CASettingsBaseActivity placing a RootPreferencesFragment
 * under a translated "Settings" title.
 */
package com.welvilin.stopmotionstudio.settings;

import androidx.fragment.app.Fragment;

import app.settings.RootPreferencesFragment;

/**
 * The settings screen opened from the project browser.
 */
public class CASettingsActivity extends CASettingsBaseActivity {

    @Override
    protected Fragment createFragment() {
        return new RootPreferencesFragment();
    }

    @Override
    protected String getScreenTitle() {
        return "Settings";
    }
}
