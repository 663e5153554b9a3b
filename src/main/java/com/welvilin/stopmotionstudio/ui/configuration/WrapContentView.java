/*
 * A CaseSelectionView whose gallery is switched to wrap its content in both dimensions after the
 * parent constructor has built it.
 */
package com.welvilin.stopmotionstudio.ui.configuration;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class WrapContentView extends CaseSelectionView  {

    public WrapContentView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Change the lp
        ViewGroup.LayoutParams lp = gallery.getLayoutParams();

        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;

        // Setting the changed params back requests a new layout with them.
        gallery.setLayoutParams(lp);
    }

}
