package com.welvilin.stopmotionstudio.settings;

import androidx.fragment.app.Fragment;

import app.settings.ProjectPreferencesFragment;

/**
 * Defaults for new projects: name, aspect ratio, speed and quality.
 */
public class CAPreferencesActivity extends CASettingsBaseActivity {

    @Override
    protected Fragment createFragment() {
        return new ProjectPreferencesFragment();
    }

    @Override
    protected String getScreenTitle() {
        return "Project Defaults";
    }
}
