/*
 * Hosts the seven project settings tabs and either commits or discards their edits. getTabContent
 * builds each tab view the first time it is shown and caches it in a field, so pending choices
 * survive switching tabs. onDone asks each created view to write its choice to the project or to
 * preferences. onCancel only lets views hide or restore, and the effect view rebroadcasts the
 * stored filter. Views that were never opened stay null and are skipped by both.
 */
package com.welvilin.stopmotionstudio.frameeditor.projectsettings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welvilin.remotecamera.R;

import stopmotion.project.Project;

import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Project settings configuration dialog.
 */
public class ProjectSettingsConfiguration extends ConfigurationContent {

	private Project project;

	public ProjectSettingsConfiguration(Context context, AttributeSet attrs,
			Project project) {
		super(context, attrs);
		this.project = project;
	}

	@Override
	public void onCancel() {
		// None of the apply methods run here, so the project keeps its earlier speed, fade, aspect
		// ratio, filter and quality.
		super.onCancel();
		if (speedView != null) {
			speedView.onHide();
		}

		if (fadeView != null) {
			fadeView.onHide();
		}

		if (aspectRatioView != null) {
			aspectRatioView.onHide();
		}

		if (foregroundView != null) {
			foregroundView.restoreCustomBitmap();
		}

		if (effectView != null) {
			effectView.postEffectNotification();
		}

		if (qualityView != null) {
			qualityView.onHide();
		}

		if (playbackView != null) {
			playbackView.onHide();
		}
	}

	@Override
	public void onDone() {
		// Each apply call follows tab order and touches only views that were opened.
		super.onDone();

		if (speedView != null) {
			speedView.applySpeed();
		}

		if (fadeView != null) {
			fadeView.applySelectedFade();
		}

		if (aspectRatioView != null) {
			aspectRatioView.applyAspectRatio();
		}

		if (foregroundView != null) {
			foregroundView.onHide();
		}

		if (effectView != null) {
			effectView.applySelectedEffect();
		}

		if (qualityView != null) {
			qualityView.applyQuality();
		}

		if (playbackView != null) {
			playbackView.saveSettings();
		}
	}

	@Override
	public int getTabIconRes(int position) {

		// Icons follow the tab order of getTabContent; a position outside 0 to 6 makes List.get
		// throw IndexOutOfBoundsException.
		List<Integer> data = new ArrayList<Integer>();

		data.add(R.drawable.ic_speed);
		data.add(R.drawable.ic_fade);
		data.add(R.drawable.ic_aspect_ratio);
		data.add(R.drawable.ic_foreground);
		data.add(R.drawable.ic_ios_filter);
		data.add(R.drawable.ic_4k);
		data.add(R.drawable.ic_social_youtube);

		return data.get(position);
	}

	private SpeedSelectionView speedView;
	private FadeSelectionView fadeView;
	private AspectRatioSelectionView aspectRatioView;
	private ForegroundSelectionView foregroundView;
	private MovieEffectView effectView;
	private QualitySelectionView qualityView;
	private PlaybackSelectionView playbackView;

	@Override
	public ViewGroup getTabContent(int position) {
		// Both header buttons are hidden on every tab switch.
		leftButton.setVisibility(View.INVISIBLE);
		rightButton.setVisibility(View.INVISIBLE);

		switch (position) {
		case 0:
			if (speedView == null) {
				speedView = new SpeedSelectionView(getContext(), null);
				speedView.setProject(project);
			}
			return speedView;
		case 1:
			if (fadeView == null) {
				fadeView = new FadeSelectionView(getContext(), null);
				fadeView.setProject(project);
			}
			return fadeView;
		case 2:
			if (aspectRatioView == null) {
				aspectRatioView = new AspectRatioSelectionView(getContext(),
						null);
				aspectRatioView.setProject(project);
			}
			return aspectRatioView;
		case 3:
			if (foregroundView == null) {
				foregroundView = new ForegroundSelectionView(getContext(), null);
				foregroundView.setProject(project);
			}
			// Runs on every visit, after the hiding above, so the foreground view receives the
			// right button each time its tab is shown.
			foregroundView.setImportButton(rightButton);
			return foregroundView;
		case 4:
			if (effectView == null) {
				effectView = new MovieEffectView(getContext(), null);
				effectView.setProject(project);
			}
			return effectView;
		case 5:
			if (qualityView == null) {
				qualityView = new QualitySelectionView(getContext(), null);
				qualityView.setProject(project);
			}
			return qualityView;
		case 6:
			if (playbackView == null) {
				playbackView = new PlaybackSelectionView(getContext(), null);
				// Playback settings come from preferences rather than the project, so this view
				// gets setupControls instead of setProject.
				playbackView.setupControls();
			}
			return playbackView;

		default:
			return null;
		}
	}

	@Override
	public int getTabCount() {
		// Must match the seven cases in getTabContent and the seven icons in getTabIconRes.
		return 7;
	}

	@Override
	public String getConfigurationID() {
		return "Configuration-Project";
	}
}
