/*
 * Gives each settings screen the same frame: a translated title, an up button that finishes the
 * activity, and the subclass's fragment placed in the activity's content area. Subclasses supply
 * only createFragment and getScreenTitle.
 */
package com.welvilin.stopmotionstudio.settings;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.media.Localizer;

/**
 * A settings screen: its fragment fills the window under an action bar whose up button closes
 * the screen.
 */
abstract class CASettingsBaseActivity extends AppCompatActivity {

    protected abstract Fragment createFragment();

    protected abstract String getScreenTitle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(Localizer.translate(getScreenTitle()));
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on a fresh start and createFragment is not called otherwise.
        if (savedInstanceState == null) {
            // commitNow applies the replacement before onCreate returns.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, createFragment())
                    .commitNow();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
