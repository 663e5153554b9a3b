/*
 * Models an editable text element on a painter canvas. A full-size TextView child carries the
 * layer's text, and its translation, rotation and text size carry the layer's placement. A 160x160
 * thumbnail is redrawn whenever text is set or a thumbnail is requested. State lives both in plain
 * fields (text, hex color, font name, unscaled size, alignment, style) and in the TextView, and
 * the setters update both. toMap and fromMap convert to a property map, using a center and font
 * size scaled to the project size and an angle in radians. A double tap opens a purchase-gated
 * edit dialog.
 */
package com.welvilin.stopmotionstudio.painter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.store.StoreManager;
import com.welvilin.stopmotionstudio.store.StoreView;

import app.media.ColorUtils;
import app.media.DeviceInfo;
import app.media.Localizer;
import app.media.MediaFileManager;
import app.media.Size2;
import app.media.WordMasker;
import dialog.AlertDialogBuilder;
import properties.CanvasArray;
import properties.CanvasValue;
import properties.PropertyMap;

@SuppressLint("ViewConstructor")
public class TextLayer extends PainterLayer {

	/**
	 * The ordinal is saved as "text-alignment", so the order of these constants is part of the
	 * stored format.
	 */
	public static enum TextAlignment {
		Left,
		Center,
		Right
	};
	
	/**
	 * The ordinal is saved as "text-style"; reordering the constants would change how saved layers
	 * load.
	 */
	public static enum TextStyle {
		Regular,
		Italic,
		Bold,
		Bold_Italic
	};
	
	private TextView textView;
	private String text;
	private String textColor;
	private String fontName;
	/**
	 * The unscaled size passed to TextView.setTextSize; applyTransform multiplies it by the scale
	 * factor.
	 */
	private int fontSize;
	private TextAlignment alignment;
	private TextStyle textStyle;
	
	private Bitmap thumbnailBitmap;
	private Canvas thumbnailCanvas;
	/**
	 * The project size, used to turn the center and font size into project-relative values and
	 * back.
	 */
	Size2 project;

	/**
	 * Fills the bitmap with a dark background, then lays out the text at size 20, wrapped to the
	 * canvas width and centered horizontally. It then shifts the layout down to center it
	 * vertically; for example, a 40-pixel-tall layout on the 160-pixel bitmap is translated by 60.
	 */
	private void renderThumbnail() {
		TextPaint textPaint = new TextPaint();
		textPaint.setColor(Color.parseColor("#222233"));
		thumbnailCanvas.drawRect(0, 0, thumbnailBitmap.getWidth(), thumbnailBitmap.getHeight(), textPaint);
		
		textPaint.setColor(Color.parseColor(textColor));
		textPaint.setTypeface(MediaFileManager.getInstance().loadTypeface(fontName));
		textPaint.setTextSize(20);
		StaticLayout textLayout = new StaticLayout(text, textPaint, thumbnailCanvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1, 0, false);
		Rect bounds = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		
		// save and restore keep the translation from building up on the shared canvas across
		// repeated renders.
		thumbnailCanvas.save();
		thumbnailCanvas.translate(0,(thumbnailBitmap.getHeight()/2)-(textLayout.getHeight()/2));
		textLayout.draw(thumbnailCanvas);			
		thumbnailCanvas.restore();
	}
	
	
	@Override
	protected void applyTransform(float offsetx, float offsety, float scalefactor) {
		textView.setTranslationX(offsetx);
		textView.setTranslationY(offsety);
	    textView.setTextSize(fontSize*scalefactor);
	}
	
	public TextLayer(Context context, Size2 projectSize) {
		super(context,projectSize);
		project = projectSize;
		
		fontName = "Open Sans";
		textColor = "#ffffff";
		alignment = TextAlignment.Center;
		text =  Localizer.translate("Double Tap to Edit"); 
		textStyle = TextStyle.Regular;
		fontSize = 25;
		
		textView = new TextView(context);
		textView.setText(text);
		textView.setTextSize(fontSize);
		textView.setTypeface(MediaFileManager.getInstance().loadTypeface(fontName));
		textView.setTextColor(Color.parseColor(textColor));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		textView.setLayoutParams(lp);
	    textView.setGravity(Gravity.CENTER);
	    textView.setEnabled(false);
	    addView(textView);
		
	    // Allocated once and redrawn in place by each render.
	    thumbnailBitmap = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
		thumbnailCanvas = new Canvas(thumbnailBitmap);
		
		setupLayer();
	}
		
	@Override
	public Bitmap getThumbnail() {
		renderThumbnail();
		return thumbnailBitmap;
	}
	
	@Override
	public PropertyMap toMap() {
		PropertyMap map = super.toMap();
		
		// The center in project pixels: half the project size plus the TextView's translation. A
		// translation of 250 on a 1000-wide project gives 750.
		NormalizedPoint point = new NormalizedPoint(
				0.5f*(float)project.getWidth() + textView.getTranslationX(), 
				0.5f*(float)project.getHeight() + textView.getTranslationY());
		map.put("center",point.toStoredValue(project));
		
		// Width, height and scale are stored as fixed 1s; the text size is carried by "fontsize"
		// instead.
		map.putValue("width", Integer.valueOf(1));
		map.putValue("height", Integer.valueOf(1));
		map.putValue("scale", Integer.valueOf(1));
		// The view rotation is in degrees and is stored in radians, so 90 degrees becomes about
		// 1.5708.
		map.putValue("angle",(float) ((double)textView.getRotation() * Math.PI/180.0));
		// getTextSize is in pixels, so 50 pixels on a 1000-wide project stores 0.05, which fromMap
		// turns back into a size.
		map.putValue("fontsize", textView.getTextSize()/(float)project.getWidth());
		map.putValue("text", text);
		map.put("text-color", ColorUtils.toColorMap(Color.parseColor(textColor)));
		map.putValue("fontname", fontName);
		map.putValue("text-alignment", alignment.ordinal());
		map.putValue("vertical-alignment", getVerticalAlignment().ordinal());
		map.putValue("text-style",textStyle.ordinal());
		
		return map;
	}
	
    @Override
    public void fromMap(PropertyMap state) {
    	super.fromMap(state);
    	
    	if (state.containsKey("center")) {
			CanvasArray center = (CanvasArray) state.objectForKey("center");
			float xpos = ((CanvasValue)center.objectAtIndex(0)).floatValue();
			float ypos = ((CanvasValue)center.objectAtIndex(1)).floatValue();
			
			// Inverse of the center written by toMap; xpos 0.75 on a 1000-wide project gives
			// an offset of 250.
			float offsetx = (xpos - 0.5f) * (float)project.getWidth();
			float offsety = (ypos - 0.5f) * (float)project.getHeight();
			setTransform(offsetx, offsety, 1, 0);
		}

    	if (state.containsKey("angle")) {
			// Radians back to the degrees used by the view's rotation.
			float angle = (float) (((CanvasValue)state.get("angle")).floatValue() * (180.0 / Math.PI));
			textView.setRotation(angle);
		}
    	
    	if (state.containsKey("text")){
			text = state.get("text").toString();
		}
		
		if (state.containsKey("text-color")){
			textColor = ColorUtils.toHexString(ColorUtils.fromColorMap((PropertyMap) state.get("text-color")));
		}

		if (state.containsKey("fontname")){
			fontName = state.get("fontname").toString();
		}
		
		// The stored font size is relative to the project width
		if (state.containsKey("fontsize")){
			// A stored 0.05 on a 1000-wide project gives 50 pixels, rounded to int before
			// conversion: the stored float is a little off, and truncating would shrink the text
			// by a pixel on every load.
			fontSize = DeviceInfo.pxToDp(
					(int)Math.round(project.getWidth()*((CanvasValue)state.get("fontsize")).doubleValue()));
		}
		
		if (state.containsKey("text-alignment")){
			// An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
			alignment = TextAlignment.values()[((CanvasValue)state.get("text-alignment")).intValue()];
		}

		// Applied to the text by setTextLayerAlignment below.
		if (state.containsKey("vertical-alignment")){
			super.setVerticalAlignment(VerticalAlignment.values()[((CanvasValue)state.get("vertical-alignment")).intValue()]);
		}

		// The style is guessed from the font name only when no "text-style" is stored. The italic
		// check runs second, so a name containing both words yields Italic.
		if (fontName.toLowerCase().contains("bold")) {
			textStyle = TextStyle.Bold;
		}
		if (fontName.toLowerCase().contains("italic")) {
			textStyle = TextStyle.Italic;
		}
		
		if (state.containsKey("text-style")){
			textStyle = TextStyle.values()[((CanvasValue)state.get("text-style")).intValue()];
		}
		
		// The order matters: setTextStyle runs after setTextFont and reloads the typeface with the
		// style applied, which replaces the plain typeface set just before.
		setText(text);
		setTextColor(textColor);
		setTextFont(fontName);    
		setTextFontSize(fontSize);
		setTextLayerAlignment(alignment);
        setTextStyle(textStyle);
        
    }
	
	public void showEditDialog(Context context) {

		// If the product is not purchased, the store opens and no dialog is shown.
		if (StoreManager.getInstance().isProductPurchased("stopmotion_moviethemes") == false) {
			StoreView.startStore(this.getContext(), "stopmotion_moviethemes");
			return;
		}
		
		final EditText editText = new EditText(context);
		editText.setText(text);

		// Create Dialog
		AlertDialogBuilder builder = new AlertDialogBuilder(context);
		builder.setView(editText);

		builder.setPositiveButton(Localizer.translate("OK"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String text = editText.getText().toString();
						// The context is cast to Activity, so a non-Activity context throws
						// ClassCastException when OK is pressed. The typed text is masked before
						// being set.
						WordMasker filter = new WordMasker((Activity) context);
						text = filter.maskWords(text);
						TextLayer.this.setText(text);
					}
				});
		builder.setNegativeButton(Localizer.translate("Cancel"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
	}
	
	public void setText(String text){
		this.text = text; 
		textView.setText(this.text);
		// Only setText redraws the thumbnail; the other setters rely on getThumbnail rendering
		// again.
		renderThumbnail();
	}
	
	public void setTextColor(String color) {
		textColor = color;
		textView.setTextColor(Color.parseColor(this.textColor));
	}
	
	public void setTextFont(String font) {
		fontName = font;
		Typeface tf = MediaFileManager.getInstance().loadTypeface(fontName);
		textView.setTypeface(tf);
	}
	
	public void setTextFontSize(int fontSizeInDp) {
		fontSize = fontSizeInDp;	
		textView.setTextSize(fontSizeInDp);
	}
	
	public void setTextLayerAlignment(TextAlignment alignment) {
		// Stores the horizontal choice and rebuilds the whole gravity, so it also picks up any
		// change in the vertical alignment.
		this.alignment = alignment;
		// The vertical gravity follows the vertical alignment; None and Center keep the text centred.
		int vertical = getVerticalAlignment() == VerticalAlignment.Top ? Gravity.TOP : getVerticalAlignment() == VerticalAlignment.Botton ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL;
		switch (this.alignment) {
		case Left:
			textView.setGravity(Gravity.START | vertical);
			break;
		case Right:
			textView.setGravity(Gravity.END | vertical);
			break;
		default:
			textView.setGravity(Gravity.CENTER_HORIZONTAL | vertical);
			break;
		}
	}

	@Override
	public void setVerticalAlignment(VerticalAlignment alignment) {
		super.setVerticalAlignment(alignment);
		setTextLayerAlignment(this.alignment);
	}
	
	public void setTextStyle(TextStyle style){
		// The typeface is loaded by fontName, so the font must be set before the style to keep
		// both.
		textStyle = style;
		Typeface tf = MediaFileManager.getInstance().loadTypeface(fontName);
		int typefaceStyle = 0;
		switch (textStyle) {
		case Italic:
			typefaceStyle = Typeface.ITALIC;
			break;
		case Bold:
			typefaceStyle = Typeface.BOLD;
			break;
		case Bold_Italic:
			typefaceStyle = Typeface.BOLD_ITALIC;
			break;
		default:
			typefaceStyle = Typeface.NORMAL;
			break;
		}
		textView.setTypeface(tf, typefaceStyle);
	}
	
	@Override
	protected void onDoubleTap() {
		showEditDialog(getContext());
	}

	@Override
	public void setAngle(float angle) {
		textView.setRotation(angle);	
	}

	@Override
	public float getAngle() {
		return textView.getRotation();
	}

	@Override
	public PainterLayerType getPainterLayerType() {
		return PainterLayerType.Text;
	}

	@Override
	public void loadState(PropertyMap map) {
		this.fromMap(map);
	}

	public String getText() {
		return text;
	}

	public String getTextColor(){
		return textColor;
	}
	
	public String getTextFont() {
		return fontName;
	}
	
	public TextAlignment getTextLayerAlignment() {
		return alignment;
	}
	
	public TextStyle getTextStyle() {
		return textStyle;
	}

}
