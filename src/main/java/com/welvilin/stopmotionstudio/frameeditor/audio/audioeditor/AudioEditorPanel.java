/*
 * Edits the audio clip attached to one frame of a project in two tabs, trim and volume, and
 * previews it through a MediaPlayer. The constructor turns the frame's position into a millisecond
 * offset (startOffset) and the movie length into totalDuration; these map clip-relative times to
 * project times and back. Building the Cut tab runs setupControls, which snapshots the clip for
 * onCancel, wires the Play and Delete buttons and listens for playhead moves. While playing,
 * getCurrentTimeIndex converts the player position to project time and checkEndOfAudio pauses at
 * the trim stop. stopPlayback unregisters every observer this panel registered and releases the
 * player.
 */
package com.welvilin.stopmotionstudio.frameeditor.audio.audioeditor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.ui.CAToggleButton;
import com.welvilin.stopmotionstudio.ui.configuration.CaseSliderSelectionView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;

import app.audio.AudioClip;
import app.media.AppLogger;
import app.media.BroadcastHelper;
import app.media.Localizer;

import stopmotion.project.Frame;
import stopmotion.project.Project;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import playback.AudioPlaybackPanel;

@SuppressLint("ViewConstructor")
public class AudioEditorPanel extends ConfigurationContent implements AudioPlaybackPanel {

	// Interface for editor events.
	public interface AudioEditorListener {
		public void onPlaybackStarted();
		public void onPlaybackStopped();
		/**
		 * Receives project time in milliseconds: the trimmed start position after a trim change,
		 * or startOffset when the playhead is reset.
		 */
		public void onOffsetChanged(int offset);
	}

	/**
	 * Edits are written straight into this frame's AudioClip, so undoing them on cancel depends on
	 * originalAudio.
	 */
	private final Frame audioItem;
	/**
	 * Set by setupControls when the Cut tab is first built; onCancel puts it back on the frame.
	 */
	private AudioClip originalAudio;

	private CAToggleButton playButton;

	/**
	 * Milliseconds from the start of the movie to this frame.
	 */
	private final int startOffset;
	/**
	 * Length of the whole movie in milliseconds, used to cap offsets sent to the listener.
	 */
	private final int totalDuration;

	private final Project project;
	private MediaPlayer mediaPlayer;

	private AudioTrimEditorView trimView;
	private CaseSliderSelectionView volumeView;

	protected AudioEditorListener audioEditorListener;

	public AudioEditorPanel(Context context, AttributeSet attrs, Frame audioItem, Project project) {

		super(context,attrs);

		this.audioItem = audioItem;
		this.project = project;

		// Get the offset of the image containing the audio.
		final Frame audioImage = audioItem;

		// indexOf gives -1 when the frame is not in the list, which makes startOffset one negative
		// frame interval.
		int imageIndex = project.getFrameList().getFrames().indexOf(audioImage);
		double fps = project.getFps();
		double timeInterval = 1d / fps;

		// Example: frame 12 at 12 fps gives 12 * (1/12 * 1000) = 1000 ms.
		this.startOffset = (int) (imageIndex * (timeInterval * 1000d));
		// Example: 48 frames at 12 fps gives 4000 ms; the cast truncates any fraction.
		this.totalDuration = (int) ((project.getFrameList().getFrames().size() / fps) * 1000d);

		// When the frame editor pauses, playback is stopped and the panel closed; stopPlayback
		// also unregisters this observer.
		BroadcastHelper.registerObserver(this, getContext(), "NotificationFrameEditorOnPause", new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				AudioEditorPanel.this.stopPlayback();
				AudioEditorPanel.this.contentListener.onClose();
			}
		});
	}

	@Override
	public void onCancel() {
		super.onCancel();
		stopPlayback();
		audioItem.setAudio(originalAudio);
	}

	public void onDetach() {
	}

	@Override
	public void onDone() {
		super.onDone();
		stopPlayback();
	}

	@Override
	public int getTabIconRes(int index) {

		List<Integer> icons = new ArrayList<>();
		icons.add(R.drawable.ic_content_cut);
		icons.add(R.drawable.ic_volume);

		return icons.get(index);
	}

	@Override
	public int getCurrentTimeIndex() {

		// Get the current palying position of the mediaplayre.
		int currentPlayerIndex = 0;
		try {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				currentPlayerIndex = mediaPlayer.getCurrentPosition();
				// Makes the position relative to the trim start, the form checkEndOfAudio compares
				// against.
				currentPlayerIndex -= this.audioItem.getAudio().getStart();
			}
		} catch (IllegalStateException e){
			AppLogger.logException(e);
		}

		// End of audio reached?
		this.checkEndOfAudio(currentPlayerIndex);

		// Calculate the expanded index.
		return  currentPlayerIndex + startOffset;
	}

	/*
	 * Setup the content for the selected tab.
	 */
	@Override
	public ViewGroup getTabContent(int index) {

		// Any index other than 0 or 1 returns null.
		switch (index) {

			case 0: {				// Trim audio clip.

				// Has the trim view been setup, yet?
				if (trimView == null) {

					// Setup the button actions.
					this.setupControls();

					// Create the audio trim view.
					this.trimView = new AudioTrimEditorView(getContext(),null);
					// setProject must come before setAudioItem, which uses the project to convert
					// the clip to PCM.
					this.trimView.setProject(project);
					this.trimView.setAudioItem(audioItem);

					// Trim changes reach onTrimChanged after the trim view has already written the
					// new start and stop into the clip.
					this.trimView.setTrimListener(new AudioTrimEditorView.TrimListener() {
						@Override
						public void onTrimChanged(int changeStart, int startIndex, int endIndex, int previousRange) {
							AudioEditorPanel.this.onTrimChanged(changeStart, startIndex, endIndex, previousRange);
						}
					});
				}

				return trimView;
			}

			case 1: { 				// Set volume of audio clip.

				// Opened on this tab, the Cut tab is built too: it keeps the copy Cancel restores and offers Play and Delete.
				if (trimView == null) {
					getTabContent(0);
				}

				// Built once; the slider works in percent, 0 to 100 in steps of 5.
				if (volumeView == null) {
					volumeView = new CaseSliderSelectionView(getContext(),null);
					volumeView.minValue = 0f;
					volumeView.maxValue = 100f;
					volumeView.step = 5f;
					volumeView.currentValue = 0f;
					volumeView.title = Localizer.translate("Volume");
					volumeView.continuous = true;
					volumeView.rebuildItems();
				}
				// The clip stores volume from 0 to 1, so 0.35 shows as 35.
				volumeView.setValue(audioItem.getAudio().getVolume() * 100.0f,false);
				// The listener is installed again each time this tab is shown.
				volumeView.setSelectionViewListener(new CaseSliderSelectionView.SelectionListener() {
					@Override
					public void onValueChanged(float newValue) {
						AudioEditorPanel.this.setVolumeFromSlider(newValue);
					}
				});
				return volumeView;
			}
		}

		return null;
	}
	@Override
	public String getConfigurationID() {
		return "Configuration-AudioEditor";
	}

	@Override
	public int getTabCount() {
		// Without a frame the panel shows no tabs.
		if (audioItem == null) {
			return 0;
		}
		return 2;
	}

	/**
	 * Called once, when the Cut tab is first built. The clip is copied through its Bundle form so
	 * the later edits leave the snapshot unchanged.
	 */
	public void setupControls() {

		// Keep a copy of the audio clip to restore it on cancel.
		this.originalAudio = new AudioClip(audioItem.getAudio().toBundle());

		// Setup the RIGHT button.
		playButton = rightButton;
		playButton.setEnabled(true);
		playButton.setVisibility(VISIBLE);
		playButton.setText(Localizer.translate("Play"));
		playButton.tintAllStates = false;
		playButton.setTintColor(getResources().getColor(R.color.orange));
		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AudioEditorPanel.this.onPlayClicked(arg0);
			}
		});

		// Setup the LEFT button.
		leftButton.setVisibility(VISIBLE);
		leftButton.setText(Localizer.translate("Delete"));
		leftButton.tintAllStates = false;
		leftButton.setTintColor(getResources().getColor(R.color.warningColor));

		leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AudioEditorPanel.this.onDeleteClicked(arg0);
			}
		});

		// While playing, moves the trim playhead to match the project playhead. Example: index 24
		// at 12 fps is 2000 ms; minus startOffset 1000 gives 1000 ms into the clip.
		BroadcastHelper.registerObserver(this, getContext(), "NotificationDidMovePlayhead", new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Hashtable notificationData = (Hashtable) intent.getSerializableExtra("USER_DATA");
				if (AudioEditorPanel.this.mediaPlayer != null && AudioEditorPanel.this.mediaPlayer.isPlaying() && notificationData != null && notificationData.containsKey("EXPANDED_INDEX")) {
					int imageIndex = (Integer) notificationData.get("EXPANDED_INDEX");
					int timeindex = (int) ((float) imageIndex / AudioEditorPanel.this.project.getFps() * 1000f) - AudioEditorPanel.this.startOffset;
					AudioEditorPanel.this.trimView.setPlayheadToTimeIndex(timeindex);
					AppLogger.logErrorf("timeindex:%d", timeindex);
				}
			}
		});
	}

	/**
	 * Example: slider 50 becomes volume 0.5, applied to both channels at once if a player exists.
	 */
	private void setVolumeFromSlider(float newValue) {
		this.audioItem.getAudio().setVolume(newValue / 100f);
		if (mediaPlayer != null) {
			mediaPlayer.setVolume(
					this.audioItem.getAudio().getVolume(),
					this.audioItem.getAudio().getVolume());
		}
	}

	/**
	 * Example: startOffset 1000, changeStart 2500, startIndex 2000 gives 1500 ms, capped at
	 * totalDuration. Nothing is sent without a listener.
	 */
	private void onTrimChanged(int changeStart, int startIndex, int endIndex, int previousRange) {

		// Sending the new Playhead index caused by the audio trim.
		if (audioEditorListener != null) {
			int offset = Math.min(startOffset + changeStart - startIndex, totalDuration);
			audioEditorListener.onOffsetChanged(offset);
		}

	}
	/**
	 * Toggles playback: a second press pauses and restores the Play label. The player is created
	 * once and reused until stopPlayback releases it.
	 */
	private void onPlayClicked(View arg0) {

		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			this.resetPlayUi();
			return;
		}

		AudioClip audioClip = this.audioItem.getAudio();
		playButton.setText("Stop");

		// Initialize the player for playback.
		if (mediaPlayer == null) {

			// Setup the mediaplayer.
			File audioFile = project.getFile(audioClip.getFile());
			Uri uri = Uri.fromFile(audioFile);
			AudioEditorPanel context = this;
			mediaPlayer = MediaPlayer.create(getContext(), uri);
			// MediaPlayer.create returns null when the file cannot be opened; the label is
			// restored and playback is skipped.
			if (mediaPlayer == null) {
				playButton.setText(Localizer.translate("Play"));
				return;
			}

			// register an observer for completion of playback.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					context.onPlaybackCompleted(mp);
				}
			});
		}

		// Seek player to play head.
		int trimIndex = this.trimView.getPlayheadTimeIndex();

		// if the playhead is close to the end, we seek back to the beginning.
		if (trimIndex > audioClip.getStop() - 500 ) {
			this.resetPlayhead();
			trimIndex = this.trimView.getPlayheadTimeIndex();
		}

		// Trimming is locked while playing; resetPlayUi unlocks it.
		trimView.setEnabled(false);

		mediaPlayer.seekTo(trimIndex);
		mediaPlayer.setVolume(audioClip.getVolume(), audioClip.getVolume());
		mediaPlayer.start();

		if (audioEditorListener != null) {
			audioEditorListener.onPlaybackStarted();
		}
	}

	/**
	 * Runs when the player reaches the end of the file.
	 */
	private void onPlaybackCompleted(MediaPlayer mediaPlayer2) {
		AppLogger.logError("Mediaplayer stopped");
		this.resetPlayUi();
		this.resetPlayhead();
	}

	/**
	 * The player is released before the clip is removed; setting the audio to null deletes the
	 * clip from the frame.
	 */
	private void onDeleteClicked(View arg0) {

		this.stopPlayback();

		// Remove audio clip.
		audioItem.setAudio(null);

		// Close the audioeditor.
		contentListener.onClose();
	}


	/**
	 * Restores the Play label, re-enables trimming and tells the listener playback stopped.
	 */
	private void resetPlayUi() {
		playButton.setText(Localizer.translate("Play"));
		this.trimView.setEnabled(true);
		if (audioEditorListener != null) {
			audioEditorListener.onPlaybackStopped();
		}
	}

	/**
	 * end is the trimmed length. Example: start 1000, stop 3000 gives 2000, so a relative position
	 * of 2000 or more pauses. The UI reset is posted with runOnUiThread, which requires the
	 * context to be an Activity.
	 */
	private void checkEndOfAudio(int currentPlayerIndex) {

		// End of audio reached?
		int end = this.audioItem.getAudio().getStop() - this.audioItem.getAudio().getStart();
		if (end != -1 && currentPlayerIndex >= end) {
			mediaPlayer.pause();
			((Activity)getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AudioEditorPanel.this.stopPlaybackUi();
				}
			});
		}
	}

	private void stopPlaybackUi() {

		this.resetPlayUi();
		this.resetPlayhead();
	}

	/**
	 * Puts the playhead back at the trim start and reports startOffset. This call has no null
	 * check, so a listener must be set before a reset happens.
	 */
	private void resetPlayhead() {

		// Send the new Playhead index caused by the audio trim.
		this.trimView.setPlayheadToTimeIndex(0);

		audioEditorListener.onOffsetChanged(startOffset);
	}

	/**
	 * Unregisters every observer registered with this panel as owner. stop and release sit in
	 * separate try blocks so a failed stop still releases the player. The listener is notified
	 * only if a player existed, and repeat calls do nothing further.
	 */
	public void stopPlayback() {
		BroadcastHelper.unregisterObserver(this, getContext());
		if (mediaPlayer != null) {
			try {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
			}
			catch (Exception e) {
				AppLogger.logException(e);
			}

			// Stop and cleanup the mediaPlayer.
			try {
				if (mediaPlayer != null) {
					mediaPlayer.release();
					mediaPlayer = null;
				}
			}
			catch (Exception e) {
				AppLogger.logException(e);
			}

			if (audioEditorListener != null) {
				audioEditorListener.onPlaybackStopped();
			}
		}
	}

	/**
	 * Playback is driven only by the Play button; this method, stop and setCurrentTimeIndex do
	 * nothing.
	 */
	@Override
	public void play() {
	}

	@Override
	public void stop() {
	}

	// Set the audioeditor callback.
	public void setAudioEditorListener(AudioEditorListener audioEditorlistener) {
		this.audioEditorListener = audioEditorlistener;
	}

	@Override
	public void setCurrentTimeIndex(int index) {

	}
}
