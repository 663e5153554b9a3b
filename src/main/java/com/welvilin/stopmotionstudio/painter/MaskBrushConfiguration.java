/*
 * Single-tab panel that sets the size of an eraser brush used for masking. The constructor gives
 * the brush a colour, width 1 and size 10 and makes it the eraser type. setDrawLayer passes that
 * brush to a DrawLayer, and setBrushPreview supplies the preview view. Moving the size slider
 * writes the new size into the brush and passes the brush to the preview.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.ui.configuration.CaseSelectionView;
import com.welvilin.stopmotionstudio.ui.configuration.CaseSliderSelectionView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;

import java.util.ArrayList;

import app.media.Localizer;

/**
 * Configuration for the mask eraser brush.
 */
public class MaskBrushConfiguration extends ConfigurationContent {


	/**
	 * Brush.
	 */
	private PaintBrush brush = new PaintBrush();


	/***********************************************************************************
	 * INIT
	 ***********************************************************************************/

	/**
	 * Constructor
	 *
	 * @param context Context.
	 * @param attrs   Attributes.
	 */
	public MaskBrushConfiguration(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The brush is configured once here and later handed to the draw layer in setDrawLayer.
		brush.setColor(Color.parseColor("#e44913"));
		brush.setWidth(1f);
		brush.setSize(10);
		brush.setBrushType(PaintBrush.BrushType.CABrushTypeEraser);
	}

	@Override
	public int getTabCount() {
		// One tab only: getTabContent handles position 0 and returns null for any other.
		return 1;
	}

	@Override
	public int getTabIconRes(int tabPosition) {

		ArrayList<Integer> items = new ArrayList<Integer>();
		items.add(R.drawable.ic_brush_size);

		// A position other than 0 throws IndexOutOfBoundsException.
		return items.get(tabPosition);
	}

	@Override
	public ViewGroup getTabContent(int tabPosition) {
		ViewGroup config = null;
		switch (tabPosition) {
			case 0: {
				if (sizeConfig == null) {
					// Built on first use: sizes 0 to 100 in steps of 5.
					sizeConfig = new CaseSliderSelectionView(getContext(), null);
					sizeConfig.minValue = 0;
					sizeConfig.maxValue = 100;
					sizeConfig.step = 5;
					sizeConfig.currentValue = 0;
					sizeConfig.title = Localizer.translate("Size");
					sizeConfig.continuous = true;

					sizeConfig.setSelectionViewListener(new CaseSelectionView.SelectionListener() {

						@Override
						public void onValueChanged(float currentSelection) {
							// The slider's float is truncated to int before it becomes the brush
							// size, and the preview then gets the same brush. setBrushPreview must
							// have been called first, because brushPreview is dereferenced here.
							MaskBrushConfiguration.this.brush.setSize((int) currentSelection);
							MaskBrushConfiguration.this.brushPreview.setBrush(MaskBrushConfiguration.this.brush);
						}

					});
					sizeConfig.rebuildItems();
				}

				// Each time the tab opens, the slider shows the brush's current size, which starts
				// at 10.
				sizeConfig.setValue(brush.size, false);

				config = sizeConfig;
				break;
			}
			default:
				break;
		}
		return config;
	}


	@Override
	public String getConfigurationID() {
		return "Configuration-Mask";
	}

	public void setDrawLayer(DrawLayer layer) {
		// Stores the layer and passes it the brush configured in the constructor; the slider later
		// changes that same brush object.
		drawLayer = layer;
		drawLayer.setBrush(brush);
	}


	/**
	 * Brush preview.
	 */
	private CAPainterBrushPreview brushPreview;


	/**
	 * Draw layer to configure.
	 */
	private DrawLayer drawLayer;


	/**
	 * Size configuration.
	 */
	private CaseSliderSelectionView sizeConfig;


	public void setBrushPreview(CAPainterBrushPreview brushPreview2) {
		brushPreview = brushPreview2;
	}
}
