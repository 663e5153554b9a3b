/*
 * Slider for opacity from 0 to 1 in steps of 0.1, starting at full opacity. The constructor fills
 * eleven selection items titled 0% to 100%, and each value change is forwarded to the single
 * registered OpacitySelectionListener, if there is one. Both guide configuration panels load it
 * with setOpacity and apply the chosen value to a layer's alpha.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.ui.configuration.CaseSliderSelectionView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;

import java.util.ArrayList;
import java.util.Locale;

import app.media.Localizer;

/**
 * Configuration view for opacity.
 */
public class OpacityConfiguration extends CaseSliderSelectionView {

	/********************************************************************************
	 * Constructor
	 ********************************************************************************/
	public OpacityConfiguration(Context context, AttributeSet attrs) {
		super(context, attrs);

		ArrayList<ConfigurationItem> items = new ArrayList<ConfigurationItem>();
		this.minValue = 0;
		this.maxValue = 1;
		this.step = 0.1f;
		this.currentValue = 1;

		// Loop through all values.
		for (int i = 0; i < 11; i++) {
			ConfigurationItem li = new ConfigurationItem(i * 0.05d);
			// Titles run in tens, so i = 3 gives "30%"; Locale.US keeps the digits ASCII whatever
			// the device locale.
			li.setTitle((String.format(Locale.US, "%d%%", i * 10)));
			// Each item's data is its index, 0 to 10.
			li.setData(i);
			items.add(li);
		}

		setSelectionItems(items);

	}

	/********************************************************************************
	 * Overrides
	 ********************************************************************************/

	@Override
	protected String getItemLabel(ConfigurationItem item) {
		// Every item and every value shown gets the same localized label, "Opacity", rather than a
		// text of its own.
		return Localizer.translate("Opacity");
	}

	@Override
	protected void onValueChanged(float value) {
		// With no listener set, changes are dropped silently.
		if (opacityListener != null) {
			opacityListener.onOpacitySelected(value);
		}
	}

	@Override
	protected String formatValue(float value) {
		return Localizer.translate("Opacity");
	}

	/**
	 * Set the opacity.
	 *
	 * @param opacity Opacity.
	 */
	public void setOpacity(float opacity) {
		// Expects a value in 0–1, the slider's range.
		setValue(opacity, false);
	}

	/********************************************************************************
	 * Listener
	 ********************************************************************************/

	public interface OpacitySelectionListener {
		void onOpacitySelected(float currentSelection);
	}

	/**
	 * Holds a single listener: setting another replaces it, and setting null turns notifications
	 * off.
	 */
	private OpacitySelectionListener opacityListener;

	/**
	 * Set the view selection handler.
	 *
	 * @param handler Handler.
	 */
	public void setOpacitySelectionViewListener(
			OpacitySelectionListener handler) {
		this.opacityListener = handler;
	}

}
