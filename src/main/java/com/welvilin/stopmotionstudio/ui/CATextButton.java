/*
 * Plain Button subclass with the two standard constructors, one for creation in code and one for
 * layout inflation.
 */
package com.welvilin.stopmotionstudio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Text button of the app's screens.
 */
public class CATextButton extends Button {

    public CATextButton(Context context) {
        super(context);
    }

    public CATextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
