/*
 * Builds seven editing tabs for a text layer. Each tab pairs an icon with a selection view that is
 * created on first use and kept in a field. On every visit the view is set from the layer's
 * current value, and the user's choices are written straight back to the layer through a listener.
 * textLayer must be assigned before any tab content is requested. The tab order must match between
 * getTabIconRes and getTabContent.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.ui.configuration.CaseSliderSelectionView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;
import com.welvilin.stopmotionstudio.ui.configuration.CaseSelectionView;

import java.util.ArrayList;

import app.media.Localizer;

public class TextConfiguration extends ConfigurationContent {
	
	/**
	 * Set by the caller before tabs are shown; every case in getTabContent reads it, so a null
	 * layer throws NullPointerException there.
	 */
	public TextLayer textLayer;
	
	private FontSelectionView fontView;
	private TextStyleSelectionView styleView;
	private AlignmentSelectionView alignmentView;
	private VerticalAlignmentChooserView verticalAlignmentView;
	private ColorSelectionView colorView;
	private OpacityConfiguration opacityView;
	private CaseSliderSelectionView rotationView;
	

	public TextConfiguration(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public String getConfigurationID() {
		return "Configuration-Text";
	}

	@Override
	public int getTabCount() {
		// Must equal the size of the icon list and the number of switch cases in getTabContent.
		return 7;
	}

	@Override
	public int getTabIconRes(int index) {
		// The order is font, style, horizontal alignment, vertical alignment, color, rotation,
		// opacity. It matches the switch cases below. An index outside 0 to 6 throws
		// IndexOutOfBoundsException from the list.
		ArrayList<Integer> resources = new ArrayList<Integer>();
		resources.add(R.drawable.ic_text);
		resources.add(R.drawable.ic_format_italic);
		resources.add(R.drawable.ic_format_align_center);
		resources.add(R.drawable.ic_vertical_align_center);
		resources.add(R.drawable.ic_color);
		resources.add(R.drawable.ic_rotate_left);
		resources.add(R.drawable.ic_opacity);
		
		return resources.get(index);
	}

	@Override
	public ViewGroup getTabContent(int index) {

		// Hidden on every visit; only the color tab hands the button to its view, so other tabs
		// never show a leftover picker button.
		this.rightButton.setVisibility(View.INVISIBLE);		
		switch(index) {
		case 0:
			if (fontView == null) {
				fontView = new FontSelectionView(this.getContext(),null);
			}
			// Set again on each visit so a cached view shows the layer's current font rather than
			// the last choice made in it.
			fontView.setFont(this.textLayer.getTextFont());
			
			// A new listener replaces the previous one each time the tab is opened.
			fontView.setFontSelectionViewListener(new FontSelectionView.FontSelectionListener() {
				@Override
				public void onFontSelected(String font) {
					TextConfiguration.this.textLayer.setTextFont(font);
				}
			});
			
			return fontView;
		case 1:
			if (styleView == null) {
				styleView = new TextStyleSelectionView(this.getContext(),null);
			}
			styleView.setTextStyle(this.textLayer.getTextStyle());
			
			styleView.setTextStyleSelectionViewListener(new TextStyleSelectionView.TextStyleSelectionListener() {

				@Override
				public void onStyleSelected(TextLayer.TextStyle style) {
					TextConfiguration.this.textLayer.setTextStyle(style);
				}
			});
			
			return styleView;
		case 2:
			
			if (alignmentView == null) {
				alignmentView = new AlignmentSelectionView(this.getContext(),null); 
			}
			alignmentView.setTextAlignment(this.textLayer.getTextLayerAlignment());
			alignmentView.setTextAlignmentSelectionViewListener(new AlignmentSelectionView.AlignmentSelectionListener() {

				@Override
				public void onAlignmentSelected(TextLayer.TextAlignment alignment) {
					TextConfiguration.this.textLayer.setTextLayerAlignment(alignment);
				}
			});
			
			return alignmentView;
		case 3:
			if (verticalAlignmentView == null) {
				verticalAlignmentView = new VerticalAlignmentChooserView(this.getContext(),null);
			}
			verticalAlignmentView.setVerticalAlignment(this.textLayer.getVerticalAlignment());
			verticalAlignmentView.setVerticalAlignmentSelectionViewListener(new VerticalAlignmentChooserView.VerticalAlignmentListener() {
				
				@Override
				public void onVerticalAlignmentChanged(PainterLayer.VerticalAlignment alignment) {
					TextConfiguration.this.textLayer.setVerticalAlignment(alignment);
				}
			});
			return verticalAlignmentView;
		case 4:
			if (colorView == null) {
				colorView = new ColorSelectionView(this.getContext(),null); 
			}

			// The color tab is the only one that uses rightButton.
			colorView.setColorPickerButton(this.rightButton);
			colorView.setColor(this.textLayer.getTextColor());
			colorView.setColorSelectionViewListener(new ColorSelectionView.ColorSelectionListener() {
				
				@Override
				public void onColorSelected(String color) {
					TextConfiguration.this.textLayer.setTextColor(color);
				}
			});
			return colorView;
		case 5:
			// The range, title and listener are set only when the slider is first built. The
			// listener goes through the textLayer field at call time, so it still targets the
			// right layer if the field is reassigned later.
			if (this.rotationView == null) {
				this.rotationView = new CaseSliderSelectionView(this.getContext(),null);
				// Degrees, the same unit TextLayer.setAngle passes to the view's rotation.
				this.rotationView.minValue = -180;
				this.rotationView.maxValue = 180;
				this.rotationView.step = 10;
				this.rotationView.currentValue = 0.0f;
				this.rotationView.title = Localizer.translate("Rotate"); 
				this.rotationView.continuous = true;
				
				this.rotationView.setSelectionViewListener(new CaseSelectionView.SelectionListener() {
					@Override
					public void onValueChanged(float value) {
						textLayer.setAngle(value);
					}
				});
				
				// Called after the range, step, title and listener fields have been assigned.
				this.rotationView.rebuildItems();
			}
			// Runs on every visit, so the slider follows the layer's rotation even though the
			// slider is built only once.
			this.rotationView.setValue(this.textLayer.getAngle(), false);
			return this.rotationView;
		case 6:
			if (opacityView == null) {
				opacityView = new OpacityConfiguration(this.getContext(),null);
			}
			opacityView.setOpacity(textLayer.getAlpha());
			opacityView.setOpacitySelectionViewListener(new OpacityConfiguration.OpacitySelectionListener() {
				@Override
				public void onOpacitySelected(float opacity) {
					textLayer.setAlpha(opacity);
				}
			});
			
			return opacityView;
		}
		
		// Reached only for indices outside 0 to 6.
		return null;
	}	
}
