/*
 * Tabbed settings panel for a CurveGuideLayer, with four tabs for increments, timing, colour and
 * opacity. Each call to getTabContent resets the header buttons so that the right one reads "Play"
 * and plays the path animation. It then builds the tab's selection view on first use, loads it
 * from the layer's current value and wires its listener to a setter on the layer. setLayer must be
 * called before any tab is shown, because every tab reads from the layer.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.ui.configuration.CaseSliderSelectionView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;

import java.util.ArrayList;

import app.media.Localizer;
import app.painter.Curve;

/**
 * Configuration for the curve guide.
 */
public class GuideConfiguration extends ConfigurationContent {

	/**
	 * Layer to configure.
	 */
	CurveGuideLayer layer;

	/**
	 * Curve timing config.
	 */
	private CurveTimingSelectionView timingConfig;

	/**
	 * Increment configuration.
	 */
	private CaseSliderSelectionView incrementsConfig;

	/**
	 * Line color config.
	 */
	private ColorSelectionView colorConfig;

	/**
	 * Opacity config.
	 */
	private OpacityConfiguration opacityConfig;

	/**
	 * Constructor.
	 *
	 * @param context Context.
	 * @param attrs   Attributes.
	 */
	public GuideConfiguration(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public String getConfigurationID() {
		return "Configuration-GuideSettings";
	}

	@Override
	public int getTabCount() {
		// Must agree with the four icons in getTabIconRes and the four cases in getTabContent.
		return 4;
	}

	@Override
	public int getTabIconRes(int tabPosition) {

		// The list is rebuilt on each call; a position outside 0–3 throws
		// IndexOutOfBoundsException.
		ArrayList<Integer> items = new ArrayList<>();
		items.add(R.drawable.ic_path);
		items.add(R.drawable.ic_animation_timing);
		items.add(R.drawable.ic_color);
		items.add(R.drawable.ic_opacity);

		return items.get(tabPosition);
	}


	@Override
	@SuppressWarnings("deprecation")
	public ViewGroup getTabContent(int tabPosition) {

		// The buttons are reset on every tab switch, and the colour tab also hands the right
		// button to its colour view.
		leftButton.setVisibility(View.INVISIBLE);
		this.rightButton.setVisibility(View.VISIBLE);
		this.rightButton.setText(Localizer.translate("Play"));
		this.rightButton.tintAllStates = false;
		this.rightButton.setTintColor(getResources().getColor(R.color.orange));

		GuideConfiguration c = this;
		this.rightButton.setOnClickListener(v -> c.onPlayClicked(v));

		ViewGroup config = null;
		switch (tabPosition) {
			case 0: {
				// Built once and then reused: 3 to 30 increments in steps of 1, starting at 10 to
				// match the layer default.
				if (incrementsConfig == null) {
					incrementsConfig = new CaseSliderSelectionView(getContext(), null);
					incrementsConfig.minValue = 3;
					incrementsConfig.maxValue = 30;
					incrementsConfig.step = 1;
					incrementsConfig.currentValue = 10;
					incrementsConfig.title = Localizer.translate("Increments");
					incrementsConfig.continuous = false;
					incrementsConfig.forceContinuous = true;
					incrementsConfig.rebuildItems();
				}

				// Loads the layer's current count before the listener is attached.
				incrementsConfig.setValue(layer.getIncrements(), false);
				incrementsConfig.setSelectionViewListener(v -> c.onIncrementsChanged(v));

				config = incrementsConfig;
				break;
			}
			case 1: {
				if (timingConfig == null) {
					timingConfig = new CurveTimingSelectionView(getContext(), null);
				}
				timingConfig.setTiming(layer.getTiming());
				timingConfig.setPainterGuideCurveTimingSelectionViewListener(c::onTimingChanged);

				config = timingConfig;
				break;
			}
			case 2: {

				if (colorConfig == null) {
					colorConfig = new ColorSelectionView(getContext(), null);
				}
				colorConfig.setColorPickerButton(this.rightButton);
				colorConfig.setColor(layer.getColor());
				colorConfig.setColorSelectionViewListener(c::onColorChanged);

				config = colorConfig;
				break;

			}
			case 3: {

				if (opacityConfig == null) {
					opacityConfig = new OpacityConfiguration(getContext(), null);
				}
				opacityConfig.setOpacity(layer.getAlpha());

				opacityConfig.setOpacitySelectionViewListener(c::onOpacityChanged);

				config = opacityConfig;

				break;
			}
			default:
				break;
		}

		// Null for any position outside 0–3.
		return config;
	}

	/**
	 * Must be called before getTabContent, which dereferences the layer in every tab.
	 */
	public void setLayer(CurveGuideLayer guide2DLayer) {
		this.layer = guide2DLayer;
	}


	private void onPlayClicked(View view) {
		layer.clearPath();
	}

	private void onIncrementsChanged(float currentSelection) {
		// Slider values arrive as floats and are truncated to int, so 12.0 becomes 12.
		layer.setIncrements((int) currentSelection);
	}

	private void onTimingChanged(Curve.CurveType currentSelection) {
		layer.setTiming(currentSelection);
	}

	private void onColorChanged(String currentSelection) {
		layer.setColor(currentSelection);
	}

	private void onOpacityChanged(float currentSelection) {
		layer.setAlpha(currentSelection);
	}


}
