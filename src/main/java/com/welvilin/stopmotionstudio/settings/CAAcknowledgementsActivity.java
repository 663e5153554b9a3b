/*
 * Shows the acknowledgements layout with a translated title and an up button that closes the
 * screen.
 */
package com.welvilin.stopmotionstudio.settings;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.welvilin.remotecamera.R;

import app.media.Localizer;

/**
 * Acknowledgements: the libraries the app is built with.
 */
public class CAAcknowledgementsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caacknowledgements);
        setTitle(Localizer.translate("Acknowledgements"));
        ActionBar bar = getSupportActionBar();
        // The action bar can be null under a theme without one, hence the check.
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning true reports that up navigation was handled by finishing this activity.
        finish();
        return true;
    }
}
