package com.welvilin.stopmotionstudio.capture;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.frameeditor.CAPreviewView;

import app.media.AppLogger;
import app.media.PreferenceStore;

/**
 * Drives the overlay from a vertical slider. In normal mode 0 shows no overlay and 1 full opacity.
 * In echo mode the slider's middle is 0, and the lower half gives negative values for
 * echo-over-live. setPreviewView and setViewLive must be called before the slider moves, because
 * both views are used without null checks.
 */
public class CAOnionskinController extends FrameLayout {

	// Buttons.
	private final ImageButton gridButton;
	private final ImageButton onionskinButton;
	private final VerticalSeekBar seekBar;

	// View to show the grid.
	private View guidesView;

	// Live camera view.
	private View liveView;

	// View to apply "onionskin"
	private CAPreviewView previewView;

	// Listener to capture changes in onionskin.
	private OnionskinListener onionskinListener;

	private boolean echoMode;

	// Tone generator reused for the grid long-press beep.
	private ToneGenerator toneGenerator;

	public CAOnionskinController(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.caonionskincontroller, this);


		// Get seek bar and add a listener to receive changes.
		seekBar = findViewById(R.id.caoverlaycontrol_seekBar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				applyOverlayValue(getValue());
			}
		});

		// Get grid button.
		gridButton = findViewById(R.id.caoverlaycontrol_gridBtn);
		gridButton.setOnClickListener((v)-> this.onGridClick(v));
		gridButton.setOnLongClickListener((v)-> this.onGridLongClick(v));

		// Get onionskin button.
		onionskinButton = findViewById(R.id.caoverlaycontrol_onionskinBtn);
		onionskinButton.setOnClickListener((v)-> this.onOnionskinClick(v));

	}

	/**
	 * Apply desired value.
	 *
	 * @param value
	 */
	private void applyOverlayValue(double value) {

		// Force value to be 0, 0.1, 0.2, ..., o 1.

		value = value / 0.1f;
		value = (float) (Math.round(value) / 10.0);

		// Magnitudes below 0.2 count as off, so ±0.1 behaves like 0.
		if (Math.abs(value) < 0.2f) {
			value = 0;
		}

		AppLogger.logErrorf("Onionskin overlay value:%f", value);
		// Negative values occur only in echo mode, where getValue centers the slider on 0.
		if (value < 0) {
			// Show o echo over the live frame.
			liveView.setAlpha(0.0f);
			previewView.setAlpha(1.0f);
			previewView.setOnionSkinAlpha((float) Math.abs(value));
		}

		if (value > 0) {
			// Show the onionskin over the capture frame.
			liveView.setAlpha((float) value);
			previewView.setAlpha(1.0f);
			previewView.setOnionSkinAlpha(1.0f);
		}

		if (value == 0) {
			// Show live frame, without be overlay it.
			liveView.setAlpha(0.0f);
			previewView.setAlpha(1.0f);
		}

		if (value != 0 && value != 1) {
			int numberOfFrames = PreferenceStore.getInstance().readInt("onionskinNumberOfEchoFrames", 0);
			previewView.setOnionSkinEchoFrames(numberOfFrames);
		} else {
			previewView.setOnionSkinEchoFrames(0);
		}

		// Update callback.
		if (onionskinListener != null) {
			// The listener receives the unsnapped slider value, not the snapped one.
			onionskinListener.onOverlayValueChanged(getValue());
		}

	}

	private void cycleEchoFrames() {
		int echoFrames = PreferenceStore.getInstance().readInt("onionskinNumberOfEchoFrames", 0);
		int tagetFrames = 0;
		// Cycles 0 → 3 → 5 → 0. Any other stored count goes to 3.
		switch (echoFrames) {
			default:
				tagetFrames = 3;
				break;
			case 3:
				tagetFrames = 5;
				break;
			case 5:
				tagetFrames = 0;
				break;
		}

		PreferenceStore.getInstance().writeInt("onionskinNumberOfEchoFrames", tagetFrames);

        updateEchoFrameIcon();

		// At 0 or 1 the echo effect would not show, so the slider moves to 0.25.
		if ( this.getValue() == 0 || this.getValue() == 1 ) {
			this.setValue(0.25f);
		}
	}

	private void onGridClick(View v) {
		boolean visible = !PreferenceStore.getInstance().readBoolean("CAPTURE_GRID");
		PreferenceStore.getInstance().writeBoolean("CAPTURE_GRID",visible);
		updateGridVisibility(PreferenceStore.getInstance().readBoolean("CAPTURE_GRID"));
	}

	private boolean onGridLongClick(View v) {

		// If the overlay is not editable.. or not set, make a sound.
		if (onionskinListener == null || onionskinListener.isOverlayEditable() == false) {
			// Returning false leaves the long press unconsumed, so the click handler still runs on
			// release and toggles the grid.
			if (toneGenerator == null) {
				toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
			}
			toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
		}

		return false;
	}

	private void updateGridVisibility(boolean isGridVisible) {

		if (guidesView == null) {
			return;
		}

		if (isGridVisible) {
			gridButton.setImageResource(R.drawable.ic_grid_on);
			gridButton.setSelected(true);
			guidesView.setVisibility(VISIBLE);
		} else {
			gridButton.setImageResource(R.drawable.ic_grid_off);
			gridButton.setSelected(false);
			guidesView.setVisibility(INVISIBLE);
		}

	}

	private void updateEchoFrameIcon() {
		int echoFrames = PreferenceStore.getInstance().readInt("onionskinNumberOfEchoFrames", 0);
		switch (echoFrames) {
			case 3:
				onionskinButton.setImageResource(R.drawable.ic_onionskin_echoframes_3);
				break;
			case 5:
				onionskinButton.setImageResource(R.drawable.ic_onionskin_echoframes_5);
				break;
			default:
				onionskinButton.setImageResource(R.drawable.ic_onionskin_echoframes_1);
				break;
		}

		previewView.setOnionSkinEchoFrames(echoFrames);
		// Echo mode is on only for 3 or 5 frames. It changes how getValue and setValue map the
		// slider.
		this.setEchoMode( echoFrames > 1 );
	}

	private void setEchoMode(boolean success) {
		echoMode = success;
		seekBar.setEchoMode(success);
	}

	public void decreaseValue() {

		// Get the current value.
		float value = getValue();
		if (value == 0) {
			value -= 0.1;
		}

		value -= 0.1f;
		// Clamped at 0, so stepping down never enters the negative echo range.
		if (value < 0) {
			setValue(0);
		} else {
			setValue(value);
		}

	}


    /**
     * Return the overlay value between 0 and 1. If we are using the onionskin mode with echo effect, the value
     * is scaled so that the middle of the control is 0.
     */
	public float getValue() {
		// Progress runs from 0 to 100. In echo mode, progress 25 maps to -0.5 and progress 75 maps
		// to 0.5.
		float value = (float) (seekBar.getProgress() / 100.0);
		if ( echoMode ) {
			// If using echo mode... the a full "alpha" is 50% of the control.
			value = (value - 0.5f)*2.0f;
		}
		return value;
	}

	/**
	 * While the guides are edited the grid is hidden; afterwards it is shown.
	 */
	public void setGuidesEditing(boolean enabled) {
        PreferenceStore.getInstance().writeBoolean("CAPTURE_GRID", !enabled);
		updateGridVisibility(PreferenceStore.getInstance().readBoolean("CAPTURE_GRID"));
	}

	public void increaseValue() {

		float value = getValue();
		// From 0 one extra step is added, because 0.1 would snap back to off. The first press
		// gives 0.2.
		if (value == 0) {
			value += 0.1;
		}

		value += 0.1f;
		if (value > 1) {
			setValue(1);
		} else {
			setValue(value);
		}

	}

	/**
	 * Exactly full switches to off. Any other value is left as it is.
	 */
	public void showFrameOverlay() {
		if (this.getValue() == 1.0f) {
			this.setValue(0.0f);
		}
	}

	/**
	 * Exactly off switches to full.
	 */
	public void showCaptureOverlay() {
		if (this.getValue() == 0.0f) {
			this.setValue(1.0f);
		}
	}

	public void restoreOverlaySetting() {
		// Update icon to reflect echo frames.
		updateEchoFrameIcon();

		float overlayValue = PreferenceStore.getInstance().readFloat("overlaySetting", 1.0f);
		// A stored 0 or 1, or no stored value, restores to full overlay.
		if (overlayValue == 0 || overlayValue == 1) {
			// Value is incorrect, set default to 1;
			this.setValue(1);
		} else {
			this.setValue(overlayValue);
		}

		// Update grid visibility.
		updateGridVisibility(PreferenceStore.getInstance().readBoolean("CAPTURE_GRID"));

	}

	/**
	 * Reapply the overlay value when the live view is fully opaque and the
	 * value is not 1.
	 */
	public void refreshOverlay() {

		// Applies the value again only when the live view was left fully opaque while the slider
		// is below full.
		if (liveView.getAlpha() == 1.0f) {

			if (this.getValue() != 1.0f) {
				applyOverlayValue(getValue());
			}

		}

	}

	@Override
	public void setEnabled(boolean enableValue) {
		super.setEnabled(enableValue);
		seekBar.setEnabled(enableValue);
		gridButton.setEnabled(enableValue);
		onionskinButton.setEnabled(enableValue);
	}

	public void setValue(float value) {

		if ( echoMode ) {
			// If using echo mode, the inverse of getValue: -1..1 maps onto the whole control.
			value = 0.5f + value / 2.0f;
		}

		// Truncated to an integer percent, for example 0.257 becomes 25.
		double progress = value*100.0;

		seekBar.setProgress((int)progress);
	}

	private void onOnionskinClick(View v) {
		cycleEchoFrames();
	}

	public Boolean isGuidesVisible() {
		return PreferenceStore.getInstance().readBoolean("CAPTURE_GRID");
	}

	public interface OnionskinListener {
		void onOverlayValueChanged(float value);

		boolean isOverlayEditable();
	}

	public void setOnionskinChangeListener(OnionskinListener listener) {
		this.onionskinListener = listener;
	}

	public void setPreviewView(CAPreviewView view) {
		this.previewView = view;
	}

	public void setViewGuides(View guidesView) {
		this.guidesView = guidesView;
	}

	public void setViewLive(View liveView) {
		this.liveView = liveView;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (toneGenerator != null) {
			toneGenerator.release();
			toneGenerator = null;
		}
	}
	
}
