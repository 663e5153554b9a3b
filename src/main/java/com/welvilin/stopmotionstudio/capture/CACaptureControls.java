/*
 * Plain container that only inflates the cacapturecontrols layout into itself and adds no
 * behaviour of its own.
 */
package com.welvilin.stopmotionstudio.capture;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.welvilin.remotecamera.R;

public class CACaptureControls extends RelativeLayout {
	
	public CACaptureControls(Context context, AttributeSet attrs) {
		super(context,attrs);

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.cacapturecontrols, this);

	}


}
