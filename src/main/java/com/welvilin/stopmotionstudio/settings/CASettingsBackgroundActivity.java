/*
 * Lets the user pick the preview background from five shades between black and white. It reads the
 * stored colour and draws one swatch for each entry in COLORS, in an equal-width row, marking the
 * stored one selected and fully opaque. Tapping a swatch saves its colour and finishes the
 * activity.
 */
package com.welvilin.stopmotionstudio.settings;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.welvilin.remotecamera.R;

import app.media.Localizer;
import app.media.PreferenceStore;

/**
 * Chooser of the preview background colour: a tap on a swatch stores it under
 * defaultPreviewBackgroundColor and closes the screen.
 */
public class CASettingsBackgroundActivity extends AppCompatActivity {

    static final int[] COLORS = {Color.BLACK, Color.DKGRAY, Color.GRAY, Color.LTGRAY, Color.WHITE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_casettingsbackground);
        setTitle(Localizer.translate("Preview Background Color"));
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        // Black is used when nothing is stored yet. If the stored colour is not in COLORS, no
        // swatch is marked and all of them stay at 0.6 opacity.
        int current = PreferenceStore.getInstance().readInt("defaultPreviewBackgroundColor", Color.BLACK);
        LinearLayout list = findViewById(R.id.casettingsbackground_list);
        // Converts 56 dp into pixels for the swatch height, for example 112 px on a screen with
        // density 2.0.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
        for (int color : COLORS) {
            View swatch = new View(this);
            swatch.setBackgroundColor(color);
            swatch.setSelected(color == current);
            swatch.setAlpha(color == current ? 1f : 0.6f);
            swatch.setOnClickListener(v -> onColorSelected(color));
            // A width of 0 with weight 1 splits the row evenly among the five swatches. The
            // margins of 8 are raw pixels, not dp.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, size, 1);
            lp.setMargins(8, 8, 8, 8);
            list.addView(swatch, lp);
        }
    }

    private void onColorSelected(int color) {
        PreferenceStore.getInstance().writeInt("defaultPreviewBackgroundColor", color);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
