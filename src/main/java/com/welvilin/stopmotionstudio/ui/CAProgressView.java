/*
 * Progress bar that both constructors switch to indeterminate mode after super() has applied any
 * layout attributes, so a layout cannot make it determinate.
 */
package com.welvilin.stopmotionstudio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Indeterminate busy indicator.
 */
public class CAProgressView extends ProgressBar {

    public CAProgressView(Context context) {
        super(context);
        setIndeterminate(true);
    }

    public CAProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
