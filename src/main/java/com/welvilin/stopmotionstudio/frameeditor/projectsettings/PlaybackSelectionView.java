/*
 * Shows four toggle buttons for playback preferences: loop, last frames only, include live view
 * and play to black. setupControls must run first. It wires each button to flip its selected state
 * and show a translated status in the caption, then loads each state from PreferenceStore.
 * saveSettings later writes the four selected states back under the same keys, so the preferences
 * change only when saving.
 */
package com.welvilin.stopmotionstudio.frameeditor.projectsettings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welvilin.remotecamera.R;

import app.media.Localizer;
import app.media.PreferenceStore;

/**
 * Selection view for movie playback settings.
 */
public class PlaybackSelectionView extends FrameLayout {

	public PlaybackSelectionView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Inflating with this view as root attaches the layout's children to this FrameLayout,
		// which the findViewById calls below rely on.
		LayoutInflater.from(context).inflate(R.layout.caplaybackselectionview,
				this);
	}

	/**
	 * Does nothing. The settings dialog calls it on cancel, and because saveSettings does not run
	 * then, stored preferences stay unchanged.
	 */
	public void onHide() {

	}

	/**
	 * Save playback settings.
	 */
	public void saveSettings() {
		// Each key matches the one read in setupControls, so a button's state carries over between
		// openings of the dialog.
		ImageButton imageButton;
		imageButton = this
				.findViewById(R.id.caprojectsettings_loopbtn);
		PreferenceStore.getInstance().writeBoolean("META_PLAY_ASLOOP",
				imageButton.isSelected());

		imageButton = this
				.findViewById(R.id.caprojectsettings_shortplaybtn);
		PreferenceStore.getInstance().writeBoolean("META_PLAY_LASTFRAMESONLY",
				imageButton.isSelected());

		imageButton = this
				.findViewById(R.id.caprojectsettings_includelivebtn);
		PreferenceStore.getInstance().writeBoolean("META_PLAY_WITH_LIVE",
				imageButton.isSelected());

		imageButton = this
				.findViewById(R.id.caprojectsettings_playpausebtn);
		PreferenceStore.getInstance().writeBoolean("META_PLAY_TO_BLACK",
				imageButton.isSelected());
	}

	/**
	 * Setup user interface controls.
	 */
	public void setupControls() {

		final ImageButton loopButton;
		final ImageButton lastFramesOnlyButton;
		final ImageButton includeLiveButton;
		final ImageButton playToBlackButton;

		// setup caption
		final TextView label = this
				.findViewById(R.id.caselectionview_itemlabel);
		// The caption starts as the tab name and is replaced by a status message after any toggle.
		label.setText(Localizer.translate("Playback"));

		loopButton = this
				.findViewById(R.id.caprojectsettings_loopbtn);
		// Toggles only the button's selected state; nothing is stored until saveSettings runs.
		loopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				loopButton.setSelected(!loopButton.isSelected());
				label.setText(Localizer.translate(loopButton.isSelected() ? "play_as_loop_enabled"
						: "play_as_loop_disabled"));
			}
		});
		// Loop defaults to on when no value is stored; the other three default to off.
		loopButton.setSelected(PreferenceStore.getInstance()
				.readBooleanOr("META_PLAY_ASLOOP", true));

		lastFramesOnlyButton = this
				.findViewById(R.id.caprojectsettings_shortplaybtn);
		lastFramesOnlyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				lastFramesOnlyButton.setSelected(!lastFramesOnlyButton.isSelected());
				label.setText(Localizer.translate(lastFramesOnlyButton.isSelected() ? "play_lastframesonly_enabled"
						: "play_lastframesonly_disabled"));
			}
		});
		lastFramesOnlyButton.setSelected(PreferenceStore.getInstance()
				.readBooleanOr("META_PLAY_LASTFRAMESONLY", false));

		includeLiveButton = this
				.findViewById(R.id.caprojectsettings_includelivebtn);
		includeLiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				includeLiveButton.setSelected(!includeLiveButton.isSelected());
				label.setText(Localizer.translate(includeLiveButton.isSelected() ? "play_with_live_enabled"
						: "play_with_live_disabled"));
			}
		});
		includeLiveButton.setSelected(PreferenceStore.getInstance()
				.readBooleanOr("META_PLAY_WITH_LIVE", false));

		playToBlackButton = this
				.findViewById(R.id.caprojectsettings_playpausebtn);
		playToBlackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				playToBlackButton.setSelected(!playToBlackButton.isSelected());
				label.setText(Localizer.translate(playToBlackButton.isSelected() ? "play_to_black_enabled"
						: "play_to_black_disabled"));
			}
		});
		playToBlackButton.setSelected(PreferenceStore.getInstance()
				.readBooleanOr("META_PLAY_TO_BLACK", false));
		// Disabled views receive no clicks, so play to black keeps its loaded value and
		// saveSettings writes it back unchanged.
		playToBlackButton.setEnabled(false);
	}
}
