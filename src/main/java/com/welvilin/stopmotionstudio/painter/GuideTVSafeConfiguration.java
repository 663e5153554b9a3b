/*
 * Two-tab settings panel, colour then opacity, that edits any PainterLayer through its setColor
 * and setAlpha. Like the curve guide panel, it builds each tab's view on first request, loads that
 * view from the layer and sends changes straight back to the layer. setLayer must be called before
 * any tab is shown.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;

import java.util.ArrayList;

/**
 * Configuration for the TV-safe guide.
 */
public class GuideTVSafeConfiguration extends ConfigurationContent {


	/**
	 * Line color config.
	 */
	private ColorSelectionView colorConfig;

	/**
	 * Opacity config.
	 */
	private OpacityConfiguration opacityConfig;

	/**
	 * Layer to configure.
	 */
	private PainterLayer layer;

	public GuideTVSafeConfiguration(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public String getConfigurationID() {
		return "Configuration-GuideTVSafeSettings";

	}

	@Override
	public int getTabCount() {
		// Matches the two icons and the two switch cases below.
		return 2;
	}

	@Override
	public int getTabIconRes(int tabPosition) {

		ArrayList<Integer> items = new ArrayList<Integer>();
		items.add(R.drawable.ic_color);
		items.add(R.drawable.ic_opacity);

		return items.get(tabPosition);
	}


	@Override
	public ViewGroup getTabContent(int tabPosition) {

		// The right button is hidden here, but the colour tab still passes it to the colour view.
		this.rightButton.setVisibility(View.INVISIBLE);

		ViewGroup config = null;

		switch (tabPosition) {
			case 0: {
				if (colorConfig == null) {
					colorConfig = new ColorSelectionView(getContext(), null);
				}
				colorConfig.setColorPickerButton(this.rightButton);
				// The layer's current colour and opacity are read each time a tab opens, so the
				// views follow changes made elsewhere.
				colorConfig.setColor(layer.getColor());
				GuideTVSafeConfiguration c = this;
				colorConfig.setColorSelectionViewListener(currentSelection -> c.applyColor(currentSelection));

				config = colorConfig;
				break;
			}

			case 1: {

				if (opacityConfig == null) {
					opacityConfig = new OpacityConfiguration(getContext(), null);
				}
				opacityConfig.setOpacity(layer.getAlpha());
				GuideTVSafeConfiguration c = this;
				opacityConfig.setOpacitySelectionViewListener(currentSelection -> c.applyOpacity(currentSelection));

				config = opacityConfig;
				break;
			}

			default:
				break;
		}

		// Null for any position other than 0 or 1.
		return config;
	}

	public void setLayer(PainterLayer layer) {
		this.layer = layer;
	}

	private void applyColor(String color) {
		layer.setColor(color);
	}

	private void applyOpacity(float opacity) {
		layer.setAlpha(opacity);
	}

}
