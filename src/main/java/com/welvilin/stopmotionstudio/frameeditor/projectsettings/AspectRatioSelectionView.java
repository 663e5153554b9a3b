/*
 * Offers six aspect-ratio masks as selectable items. Choosing one only broadcasts a preview of the
 * mask; the project is changed only when applyAspectRatio runs. setProject maps the stored mask
 * flag and ratio back to an item index so the current setting shows as selected.
 */
package com.welvilin.stopmotionstudio.frameeditor.projectsettings;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.welvilin.stopmotionstudio.ui.configuration.WrapContentView;

import stopmotion.project.Project;

import app.media.BroadcastHelper;
import app.media.Localizer;
import app.media.MathUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class AspectRatioSelectionView extends WrapContentView {
	

	private Project project;
	private int aspectIndex;

	public AspectRatioSelectionView(Context context, AttributeSet attrs) {
		super(context,attrs);
		
		List<ConfigurationItem> items = new ArrayList<>();

		// Each item's order equals its index and is what identifies the selection.
		for (int i = 0; i < 6; ++i) {
			String iconName = String.format(Locale.US, "mask_%d.png", i);
			ConfigurationItem item = new ConfigurationItem(iconName);
			String title = Localizer.translate("None");
			switch (i) {
			case 0: {
				title = Localizer.translate("HDTV (16:9)");
				break;
			}

			case 1: {
				title = Localizer.translate("Cinema Mode (2.35:1)");
				break;
			}

			case 2: {
				title = Localizer.translate("Square - Instagram");
				break;
			}

			case 3: {
				title = Localizer.translate("Portrait");
				break;
			}

			case 4: {
				title = Localizer.translate("TV (4:3)");
				break;
			}

			case 5: {
				title = Localizer.translate("Widescreen (1.85:1)");
				break;
			}
			}

			item.setTitle(title);
			item.setOrder(i);
			items.add(item);
		}

		this.setSelectionItems(items);
		this.title = Localizer.translate("Aspect Ratio");

	}
	
	/**
	 * Index 0 means no mask; the broadcast carries the mask flag and ratio as a preview and leaves
	 * the project unchanged.
	 */
	private void setMask(final int maskIndex) {
		
		this.aspectIndex = maskIndex;
		
		final boolean mask = maskIndex > 0;
		final double aspectRatio = this.getAspectRatioValue(maskIndex);

		// The data map is an anonymous Hashtable subclass filled in its initializer block.
		BroadcastHelper.sendBroadcastWithData(getContext(),"NotificationDidChangeMask", new Hashtable<String, Object>() {{
			put("MASK", mask);
			put("ASPECTRATIO",aspectRatio);
		}
		});
	}	
	
	@Override
	protected void onItemSelected(ConfigurationItem item) {
		
		// Get the selected aspect ratio index.
		int selectedAspectRatioIndex = item.getOrder();
		setMask(selectedAspectRatioIndex);
	}

	public void applyAspectRatio() {

		// Index 0 is stored as mask off; its format value is still 2.35.
		project.setAspectRatioMask(aspectIndex != 0);
		project.setAspectRatioMaskFormat(getAspectRatioValue(aspectIndex));
	}

	/**
	 * aspectIndex keeps its previous value when the mask is off or no ratio matches, which on a
	 * new view is 0. Example: mask on with 1.3333 matches 4:3 and selects 4.
	 */
	public void setProject(Project _project) {

		this.project = _project;

		// Select the current selected theme.
		boolean mask = this.project.isAspectRatioMask();
		double aspectRatio = this.project.getAspectRatioMaskFormat();

		if (mask && MathUtils.nearlyEqual(aspectRatio, 2.35)) {
			this.aspectIndex = 1;
		}

		if (mask && MathUtils.nearlyEqual(aspectRatio, 1.0)) {
			this.aspectIndex = 2;
		}

		if (mask && MathUtils.nearlyEqual(aspectRatio, 9.0 / 16.0)) {
			this.aspectIndex = 3;
		}

		if (mask && MathUtils.nearlyEqual(aspectRatio, 4.0 / 3.0)) {
			this.aspectIndex = 4;
		}

		if (mask && MathUtils.nearlyEqual(aspectRatio, 1.85)) {
			this.aspectIndex = 5;
		}

		this.setSelectedIndex(this.aspectIndex);
	}

	/**
	 * Ratios are width over height, so Portrait is 0.5625. Index 0 and any unknown index give
	 * 2.35.
	 */
	private double getAspectRatioValue(int aspectRatioIndex) {

		double aspectRatio = 2.35;
		switch (aspectRatioIndex) {
		case 0: // 16:9 TV, no mask.
		case 1: { // Cinema
			aspectRatio = 2.35;
			break;
		}

		case 2: { // Instagram
			aspectRatio = 1.0;
			break;
		}

		case 3: { // Portrait.
			aspectRatio = 9.0 / 16.0;
			break;
		}

		case 4: { // TV
			aspectRatio = 4.0 / 3.0;
			break;
		}

		case 5: { // Widescreen
			aspectRatio = 1.85;
			break;
		}

		}
		return aspectRatio;
	}

	public void onHide() {
		// Sent with no data.
		BroadcastHelper.sendBroadcast(getContext(),"NotificationDidChangeMask");
	}
	
}
