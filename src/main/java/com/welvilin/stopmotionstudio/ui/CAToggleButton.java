/*
 * Button whose tint can be changed at runtime: setTintColor recolours the text and every compound
 * drawable. The public tintAllStates flag is read on each call and decides whether the new colour
 * replaces the text colour in all states or only in the default state.
 */
package com.welvilin.stopmotionstudio.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button of the configuration sheet. setTintColor colours its text and drawables; with
 * tintAllStates false the pressed and selected states keep their own colour.
 */
public class CAToggleButton extends Button {

    public boolean tintAllStates = true;

    public CAToggleButton(Context context) {
        super(context);
    }

    public CAToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTintColor(int color) {
        if (tintAllStates) {
            setTextColor(color);
        } else {
            ColorStateList current = getTextColors();
            // A colour state list uses the first entry that matches, so pressed and selected come
            // first and keep their previous colours, and the empty set comes last and catches
            // every other state.
            int[][] states = {{android.R.attr.state_pressed}, {android.R.attr.state_selected}, {}};
            int[] colors = {
                    current.getColorForState(new int[]{android.R.attr.state_pressed}, current.getDefaultColor()),
                    current.getColorForState(new int[]{android.R.attr.state_selected}, current.getDefaultColor()),
                    color};
            setTextColor(new ColorStateList(states, colors));
        }
        for (Drawable d : getCompoundDrawables()) {
            if (d != null) {
                // mutate() stops the filter spreading to other views that share this drawable;
                // SRC_IN paints the colour through the drawable's shape.
                d.mutate().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            }
        }
    }
}
