/*
 * Supplies the three tabs of an image layer's settings panel: filter choice, orientation and
 * opacity. Each tab view is created on its first request and cached. Every request loads the
 * current layer value into it and attaches a listener that writes changes back to layer, so that
 * field must be set before any tab is requested.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.frameeditor.projectsettings.MovieEffectSelectionView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;

/**
 * Configuration of an image layer: filter, mirror and opacity.
 */
public class ImageConfiguration extends ConfigurationContent {

	/**
	 * Must be set before getTabContent; every listener writes to it.
	 */
	public ImageLayer layer;

	private MovieEffectSelectionView filterView;
	private ImageOrientationView orientationView;
	private OpacityConfiguration opacityView;

	public ImageConfiguration(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public String getConfigurationID() {
		return "Configuration-Image";
	}

	@Override
	public int getTabCount() {
		return 3;
	}

	@Override
	public int getTabIconRes(int index) {
		// The order matches the switch below, and an index above 2 throws
		// ArrayIndexOutOfBoundsException.
		int[] tabIcons = {R.drawable.ic_ios_image, R.drawable.ic_flip_horiz, R.drawable.ic_opacity};
		return tabIcons[index];
	}

	@Override
	public ViewGroup getTabContent(int index) {

		this.rightButton.setVisibility(View.INVISIBLE);

		switch (index) {
		case 0: {
			// The sample bitmap is set only when the view is first made, so it stays the thumbnail
			// the layer had at that moment.
			if (this.filterView == null) {
				this.filterView = new MovieEffectSelectionView(this.getContext(), null);
				// The thumbnails show the filters applied to the layer's own image.
				this.filterView.sampleBitmap = this.layer.getThumbnail();
			}
			this.filterView.setEffect(this.layer.getFilter());
			// The listener is attached again on every visit, after the value is set. The lambda
			// reads layer when it fires, so it follows whichever layer the field holds.
			this.filterView.setMovieEffectSelectionViewListener(effect -> ImageConfiguration.this.layer.setFilter(effect));
			return this.filterView;
		}
		case 1: {
			if (this.orientationView == null) {
				this.orientationView = new ImageOrientationView(this.getContext(), null);
			}
			this.orientationView.setImageOrientation(this.layer.getImageOrientation());
			this.orientationView.setImageOrientationSelectionViewListener(orientation -> ImageConfiguration.this.layer.setOrientation(orientation));
			return this.orientationView;
		}
		case 2: {
			if (this.opacityView == null) {
				this.opacityView = new OpacityConfiguration(this.getContext(), null);
			}
			this.opacityView.setOpacity(this.layer.getAlpha());
			this.opacityView.setOpacitySelectionViewListener(opacity -> ImageConfiguration.this.layer.setAlpha(opacity));
			return this.opacityView;
		}
		default:
			// Any other index gives no view, though the right button has already been hidden.
			return null;
		}
	}
}
