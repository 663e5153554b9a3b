/*
 * A row of round color swatches backed by a palette stored under the preference key
 * "painter_4_colors" as a JSON array of color strings; when nothing is stored, it builds a default
 * palette instead. Each swatch uses the color string as both its identifier and its data. Tapping
 * a swatch sends that string to the listener. The edit button opens a color picker that rewrites
 * the selected swatch's color, redraws it, saves the whole palette back under the same key, and
 * notifies the listener. Edits therefore carry over to later instances.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.ui.CAToggleButton;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.welvilin.stopmotionstudio.ui.configuration.WrapContentView;

import java.util.ArrayList;
import java.util.List;

import colorpicker.ColorPickerDialog;
import app.media.AppLogger;
import app.media.ColorUtils;
import app.media.DeviceInfo;
import app.media.Localizer;
import app.media.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONException;

public class ColorSelectionView extends WrapContentView {
	public interface ColorSelectionListener {
		public abstract void onColorSelected(String color);
	}
	
	private ColorSelectionListener colorListener;
	
	
	public ColorSelectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		List<ConfigurationItem> colors = new ArrayList<ConfigurationItem>();
		
		List<String> selectionColors = null;
		
		// Read colors
		String json = PreferenceStore.getInstance().readStringOrNull("painter_4_colors");
		// A stored palette, once saved, always takes precedence over the default.
		if (json != null){
			selectionColors = new ArrayList<>();
			try { 
				JSONArray array = new JSONArray(json);
				for (int i = 0; i < array.length(); i++) {
					// Each element is cast to String, so the stored array must hold strings.
					String color = (String) array.get(i);
					selectionColors.add(color);
				}
			} catch (JSONException e) {
				// A parse error is only logged, and colors read before the error are kept.
				AppLogger.logException(e);
			}
		}
		else {
			// Default selection
			selectionColors = defaultPalette();
		}
					
		// Create items.
		for (String name : selectionColors ) {
			ConfigurationItem i = new ConfigurationItem(name);
			i.setData(name);
			colors.add(i);
		}
		
		// set items.
		this.setSelectionItems(colors);
		// Preselects the first color.
		this.setSelectedIdentifier(selectionColors.get(0));
	}
		
	@Override
	protected int getItemWidth() {
		// 35 dp; getThumbnail uses this for both sides, so swatches are square.
		return DeviceInfo.dpToPx(35);
	}
	
	
	/**
	 * Appends seven ramps of five shades, 35 colors in all, to the preset colors. Ramps are red,
	 * green, blue, grey, magenta, cyan and yellow. Channel values i * 50 run 50, 100, 150, 200,
	 * 250, so the red ramp goes from (50,0,0) to (250,0,0).
	 */
	private List<String> defaultPalette() {
		List<String> selectionColors = new ArrayList<String>(ColorUtils.getPresetColors());
		
		for(int i = 1; i < 6; i++)
			selectionColors.add(ColorUtils.toHexString(Color.argb(255, i * 50, 0, 0)));
		
		for(int i = 1; i < 6; i++)
			selectionColors.add(ColorUtils.toHexString(Color.argb(255, 0,i * 50, 0)));
		
		for(int i = 1; i < 6; i++)
			selectionColors.add(ColorUtils.toHexString(Color.argb(255, 0,0,i * 50)));

		for(int i = 1; i < 6; i++)
			selectionColors.add(ColorUtils.toHexString(Color.argb(255, i * 50, i * 50, i * 50)));

		for(int i = 1; i < 6; i++)
			selectionColors.add(ColorUtils.toHexString(Color.argb(255, i *50,0, i *50)));

		for(int i = 1; i < 6; i++)
			selectionColors.add(ColorUtils.toHexString(Color.argb(255, 0,i *50, i *50)));

		for(int i = 1; i < 6; i++)
			selectionColors.add(ColorUtils.toHexString(Color.argb(255, i *50,i *50,0)));
		
		return selectionColors;
	}
	
	/**
	 * Writes every item's data in display order, which is the format the constructor reads back.
	 */
	private void savePalette() {
		JSONArray jPalette = new JSONArray();
		
		for(ConfigurationItem item : this.items){
			jPalette.put(item.getData());
		}
		
		String palette = jPalette.toString();
		
		PreferenceStore.getInstance().writeString("painter_4_colors", palette);
	}
	
	@Override
	public Bitmap getThumbnail(ConfigurationItem item) {
		
		Bitmap newBitmap = Bitmap.createBitmap(this.getItemWidth(),this.getItemWidth(), Bitmap.Config.ARGB_8888);
		
        Canvas canvas = new Canvas(newBitmap);
        
        // Paint color
        Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);

		int color = Color.parseColor((String) item.getData());

		// For a 100 px item, radius is 50 and the swatch radius is 45, leaving a 5 px ring.
		float radius = (float) (newBitmap.getWidth() / 2.0);
				
		float r = (float) (radius * 0.90);
		
		// Identity comparison. The selected swatch first gets a full-size white disc, which shows
		// as the white ring around the smaller swatch.
		if (item == this.getSelectedItem()) {
			paint.setColor(Color.argb(255,255,255,255));
			paint.setStrokeWidth(1.0f);
			paint.setColor(Color.WHITE);
			canvas.drawCircle(radius,radius,radius, paint);
		}
		
		paint.setColor(color);
		paint.setStrokeWidth(0.0f);
		canvas.drawCircle(radius, radius, r, paint);
		
		// After the fill, a translucent white outline (alpha 100 of 255) is traced at the swatch
		// radius.
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.argb(100,255,255,255));
    	paint.setStrokeWidth(1.0f);
    	canvas.drawCircle(radius, radius, r, paint);
		
        
        return newBitmap;
	}
	
	@Override
	protected String getItemLabel(ConfigurationItem item) {
		// Every swatch gets the same label.
		return Localizer.translate("Color");
	}
	
	@Override
	protected void onItemSelected(ConfigurationItem item) {
		if (this.colorListener != null) {
			this.colorListener.onColorSelected((String) item.getData());
		}
	}
	
	public void setColorPickerButton(CAToggleButton button) {
		// Called each time the color tab opens. It shows, tints and labels the shared button and
		// replaces its click listener.
		button.setVisibility(View.VISIBLE);
		button.tintAllStates = false;
		button.setTintColor(this.getResources().getColor(R.color.orange));
		button.setText(Localizer.translate("Edit"));
		
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each click builds a new picker seeded with yellow, not with the selected
				// swatch's color.
				AppLogger.logError("Color Picker selected.");
				
				// Create and show the dialog.
				
				
				ColorPickerDialog d = new ColorPickerDialog(
						getContext(), Color.YELLOW, new ColorPickerDialog.ColorSelectedListener() {
					
					@Override
					public void onColorSelected(int value) {
						String hexNewColor = ColorUtils.toHexString(value);
						AppLogger.logErrorf( "Color selected: %s",  hexNewColor);
						
						// select new color.
						ConfigurationItem selected = ColorSelectionView.this.getSelectedItem();
						// Overwrites the selected slot in place, so the palette keeps its length
						// and that slot's previous color is lost.
						selected.setData(hexNewColor);
						
						// The swatch is redrawn before the palette is saved and the listener is
						// told.
						ColorSelectionView.this.updateItem(selected);
						
						ColorSelectionView.this.savePalette();
						
						if (ColorSelectionView.this.colorListener != null) {
							ColorSelectionView.this.colorListener.onColorSelected(hexNewColor);
						}
					}
				});
				
				
				d.show();
				
			}
		});
	}

	public void setColor(String color) {
		this.setSelectedIdentifier(color);
	}
	
	public void setColorSelectionViewListener(ColorSelectionListener listener) {
		this.colorListener = listener;
	}
	
	
	
}
