package com.welvilin.remotecamera;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import remotecamera.SettingsFragment;

/**
 * The remote camera's settings (port, about, help). MainActivity opens it for result 2587 and
 * restarts its server with the port set here when it returns.
 */
public class CARemoteCameraSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
