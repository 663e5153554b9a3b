package com.welvilin.stopmotionstudio.settings;

import androidx.fragment.app.Fragment;

import app.settings.SettingsPreferencesFragment;

/**
 * App settings: help tips, shutter sound, preview, remote shutter.
 */
public class CAAppSettingsActivity extends CASettingsBaseActivity {

    @Override
    protected Fragment createFragment() {
        return new SettingsPreferencesFragment();
    }

    @Override
    protected String getScreenTitle() {
        return "Settings";
    }
}
