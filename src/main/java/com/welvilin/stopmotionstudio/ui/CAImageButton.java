package com.welvilin.stopmotionstudio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Image button of the app's screens; the selected state shows through its drawables.
 */
public class CAImageButton extends ImageButton {

    public CAImageButton(Context context) {
        super(context);
    }

    public CAImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
