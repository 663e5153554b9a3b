/*
 * A five-tab configuration panel whose tabs (color, background image, foreground image, rotation,
 * opacity) edit the BackgroundLayer held in `layer`. getTabContent builds each tab's view on first
 * request and keeps it in a field for reuse. It then attaches a listener that writes the user's
 * choice straight into `layer`. Because the listeners and the rotation and opacity tabs read
 * `layer`, it must be assigned before any tab content is requested. The shared right button is
 * hidden on every tab switch, and only the color tab shows it again, as the palette edit button.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.ui.configuration.CaseSelectionView;
import com.welvilin.stopmotionstudio.ui.configuration.CaseSliderSelectionView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.media.Localizer;

public class BackgroundConfiguration extends ConfigurationContent {
	/**
	 * Target of every tab's edits; it is dereferenced inside listeners and when the rotation and
	 * opacity tabs open, so a null here throws.
	 */
	public BackgroundLayer layer;
	
	private ColorSelectionView colorView;
	private BackgroundSelectionView backgroundView;
	private BackgroundSelectionView foregroundView;	
	private CaseSliderSelectionView rotateView;
	private OpacityConfiguration opacityView;
	
	@Override
	public String getConfigurationID() {
		return "Configuration-Background";
	}

	@Override
	public int getTabCount() {
		// Must stay equal to the five icons in getTabIconRes and the five cases in getTabContent.
		return 5;
	}

	@Override
	public int getTabIconRes(int index) {
		// Icon order matches the switch cases in getTabContent; an index outside 0 to 4 throws
		// IndexOutOfBoundsException from List.get.
		List<Integer> tabIcons = new ArrayList<Integer>();

		tabIcons.add(R.drawable.ic_color);
		tabIcons.add(R.drawable.ic_background);
		tabIcons.add(R.drawable.ic_foreground);
		tabIcons.add(R.drawable.ic_rotate_left);
		tabIcons.add(R.drawable.ic_opacity);
		
		return tabIcons.get(index);
	}
	
	/**
	 * Builds the catalog from four number ranges: 1 to 7, 44 to 93, 100 to 120 and 140 to 150,
	 * giving 7 + 50 + 21 + 11 = 89 items. %02d pads to at least two digits, so 5 becomes
	 * "background_05" and 120 stays "background_120". The item's data is the file name ending in
	 * ".jpg".
	 */
	private List<ConfigurationItem> getBackgroundImages() {
		List<ConfigurationItem> items = new ArrayList<>();

		for (int i = 1; i < 8; i++) {
			String itemName = String.format(Locale.US, "background_%02d", i);

			ConfigurationItem item = new ConfigurationItem(itemName);
			item.setData(String.format(Locale.US, "background_%02d.jpg", i));
			item.setTitle(Localizer.translate("Background"));

			items.add(item);
		}

		for (int i = 44; i < 94; i++) {
			String itemName = String.format(Locale.US, "background_%02d", i);

			ConfigurationItem item = new ConfigurationItem(itemName);
			item.setData(String.format(Locale.US, "background_%02d.jpg", i));
			item.setTitle(Localizer.translate("Background"));

			items.add(item);
		}

		for (int i = 100; i < 121; i++) {
			String itemName = String.format(Locale.US, "background_%02d", i);

			ConfigurationItem item = new ConfigurationItem(itemName);
			item.setData(String.format(Locale.US, "background_%02d.jpg", i));
			item.setTitle(Localizer.translate("Background"));

			items.add(item);
		}

		for (int i = 140; i < 151; i++) {
			String itemName = String.format(Locale.US, "background_%02d", i);

			ConfigurationItem item = new ConfigurationItem(itemName);
			item.setData(String.format(Locale.US, "background_%02d.jpg", i));
			item.setTitle(Localizer.translate("Background"));

			items.add(item);
		}

		return items;
	}

	/**
	 * One range, 21 to 39, giving 19 items whose data is the file name ending in "_bg.png", for
	 * example "foreground_21_bg.png".
	 */
	private List<ConfigurationItem> getForegroundImages() {
		List<ConfigurationItem> items = new ArrayList<>();

		for (int i = 21; i < 40; i++) {
			String itemName = String.format(Locale.US, "foreground_%02d", i);

			ConfigurationItem item = new ConfigurationItem(itemName);
			item.setData(String.format(Locale.US, "foreground_%02d_bg.png", i));
			item.setTitle(Localizer.translate("Foreground"));

			items.add(item);
		}

		return items;
	}
	
	@Override
	public ViewGroup getTabContent(int index) {
		
		// Hidden for every tab; case 0 makes it visible again through setColorPickerButton.
		this.rightButton.setVisibility(View.INVISIBLE);
		
		switch(index) {
		case 0: {
			// Views are created once and cached, so their scroll state and selection survive tab
			// switches.
			if (this.colorView == null) {
				this.colorView = new ColorSelectionView(this.getContext(), null);
				
			}
			
			this.colorView.setColorPickerButton(this.rightButton);
			
			// A fresh listener replaces the previous one each time the tab is shown.
			this.colorView.setColorSelectionViewListener(new ColorSelectionView.ColorSelectionListener() {
				
				@Override
				public void onColorSelected(String color) {
					// A color string goes through the same setter as image names, so picking a
					// color replaces any chosen image.
					BackgroundConfiguration.this.layer.setImageBackgroundName(color);
				}
			});
			
			return this.colorView;
		}
		case 1: {
			if (this.backgroundView == null) {
				
				// Create items.
				List<ConfigurationItem> colors = getBackgroundImages();
				
				// The variable name says colors, but the list holds the image items built above.
				this.backgroundView = new BackgroundSelectionView(this.getContext(), null, colors);
			}
			
			this.backgroundView.setBackgroundSelectionViewListener(new BackgroundSelectionView.BackgroundSelectionListener() {
				
				@Override
				public void onBackgroundSelected(String backgroundName) {
					BackgroundConfiguration.this.layer.setImageBackgroundName(backgroundName);
				}
			});
			
			return this.backgroundView;
		}
		case 2: {
			if (this.foregroundView == null) {
				
				// Create items.
				List<ConfigurationItem> colors = getForegroundImages();
				
				this.foregroundView = new BackgroundSelectionView(this.getContext(), null, colors);
			}
			
			this.foregroundView.setBackgroundSelectionViewListener(new BackgroundSelectionView.BackgroundSelectionListener() {
				
				@Override
				public void onBackgroundSelected(String backgroundName) {
					// Foreground picks also call setImageBackgroundName, so they replace the
					// current background or color rather than layering over it.
					BackgroundConfiguration.this.layer.setImageBackgroundName(backgroundName);
				}
			});
			
			return this.foregroundView;
		}
		case 3: {
			if (this.rotateView == null) {
				this.rotateView = new CaseSliderSelectionView(this.getContext(), null);
				// Range -180 to 180 in steps of 10, starting at 0. These fields are set only once,
				// at creation.
				this.rotateView.minValue = -180;
				this.rotateView.maxValue = 180;
				this.rotateView.step = 10;
				this.rotateView.currentValue = 0;
				this.rotateView.title = Localizer.translate("Rotate");
				this.rotateView.continuous = true;
				
				// Unlike the other tabs, this listener is attached only when the view is created.
				this.rotateView.setSelectionViewListener(new CaseSelectionView.SelectionListener() {
					
					@Override
					public void onValueChanged(float newValue) {
						BackgroundConfiguration.this.layer.setAngle(newValue);
					}
				});
				
				// Must run after the range fields are set so the slider's items reflect them.
				this.rotateView.rebuildItems();
			}
			// Runs every time the tab is shown, so the slider matches the layer's current angle.
			this.rotateView.setValue(this.layer.getAngle(), false);
			
			return this.rotateView;
		}
		case 4: {
			
			if (this.opacityView == null) {
				this.opacityView = new OpacityConfiguration(this.getContext(), null);
			}
			
			// The layer's alpha is loaded into the control before the listener is attached.
			this.opacityView.setOpacity(this.layer.getAlpha());
			
			this.opacityView.setOpacitySelectionViewListener(new OpacityConfiguration.OpacitySelectionListener() {
				
				@Override
				public void onOpacitySelected(float newOpacity) {
					BackgroundConfiguration.this.layer.setAlpha(newOpacity);
				}
			});
			
			
			
			return this.opacityView;
		}
		}
		
		// Reached only for an index outside 0 to 4.
		return null;
	}
	
	
	public BackgroundConfiguration(Context context,  AttributeSet attrs) {
		super(context, attrs);
	}
	
}
