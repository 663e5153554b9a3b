/*
 * Shows the about screen, translating its title and the text views under its root, then fills in
 * the installed version name. The up button in the action bar closes the screen.
 */
package com.welvilin.stopmotionstudio.settings;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.welvilin.remotecamera.R;

import app.media.AppLogger;
import app.media.Localizer;

/**
 * About screen: app name, version and a short description.
 */
public class CAAboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caabout);
        setTitle(Localizer.translate("About"));
        ActionBar bar = getSupportActionBar();
        // getSupportActionBar returns null when the theme supplies no action bar, so the up arrow
        // is enabled only when a bar exists.
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        Localizer.localizeViews((ViewGroup) findViewById(R.id.caabout_root));
        // The version stays empty if the package lookup fails or the package has no version name.
        // The lookup failure is logged, not shown to the user.
        String version = "";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.logException(e);
        }
        TextView versionView = findViewById(R.id.caabout_version);
        versionView.setText(String.format(Localizer.translate("Version %@"), version));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
