/*
 * Wraps an inflated button and a circular progress ring into one capture control. Taps and long
 * presses reach a single CaptureButtonListener, and only while the inner button is enabled.
 * setProgress takes a fraction and posts the whole percent to the ring through its message queue,
 * so callers need not be on the UI thread. setSelected swaps in a busy background and refills the
 * ring when deselected.
 */
package com.welvilin.stopmotionstudio.capture;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.ui.CircleProgressBar;

public class CACaptureButton  extends FrameLayout {
	
    private final Button captureButton;
    private final CircleProgressBar progressBar;
    private CaptureButtonListener listener;

    
	public CACaptureButton(Context context, AttributeSet attrs) {
		super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.cacapturebutton, this);
        captureButton = findViewById(R.id.cacapturebutton_capturebutton);
        captureButton.setOnClickListener((v)-> this.onButtonClick(v));
        captureButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if ( listener != null && captureButton.isEnabled()){
                    listener.onLongPress();
                }
                // Returning true consumes the long press, so Android does not also deliver onClick
                // when the finger lifts.
                return true;
            }
        });

        progressBar = findViewById(R.id.cacapturebutton_progress);
        // The ring starts full. Progress shows only while capturing, and setSelected(false)
        // restores it to full.
        progressBar.setProgress(100);
	}
	
	private void onButtonClick(View v) {
        if (listener != null && captureButton.isEnabled() ) {
            listener.onClick();
        }
	}
	
    @Override
	public void setSelected(boolean selected) {
		if ( selected ) {
			captureButton.setBackgroundResource(R.drawable.cacapturebuttonbusy);
		} else {
			captureButton.setBackgroundResource(R.drawable.caround);
            progressBar.setProgress(100);
		}
	}

	/**
	 * Set the button progress on a range from 0 to 100.
	 * @param val , value between 0 and 100.
	 */
	private void setProgressValue(int val) {
		progressBar.setProgress(val);
	}

    /**
     * Only the inner button is enabled or disabled. Both listener paths check
     * captureButton.isEnabled() rather than this layout's own state.
     */
    @Override
	public void setEnabled(boolean isEnabled) {
        captureButton.setEnabled(isEnabled);
	}
		
	public void setOnCaptureButtonListener(CaptureButtonListener listener) {
		this.listener = listener;
	}

    public void setProgress(double progress) {
		// Truncates toward zero, e.g. 0.456 becomes 45 and 0.999 becomes 99.
		final int i = (int)(progress*100.0);
        progressBar.post(()-> CACaptureButton.this.setProgressValue(i));
	}

    public interface CaptureButtonListener {
		void onLongPress();
		void onClick();
	}

}
