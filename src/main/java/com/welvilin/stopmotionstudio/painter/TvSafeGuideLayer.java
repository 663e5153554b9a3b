/*
 * A non-editable painter layer that overlays a 16:9 TV-safe guide. The guide is drawn into a
 * bitmap shown by a full-size ImageView. The preview is re-rendered whenever the color changes,
 * through resetDefaults, setColor and fromMap. Its size depends on device support and API level,
 * with a transparent background. The thumbnail is rendered once at 284x160, white on black, and
 * then cached. The color is held as a hex string and serialized as a color map under "color".
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import properties.PropertyMap;
import app.media.AppLogger;
import app.media.Bounds;
import app.media.ColorUtils;
import app.media.DeviceInfo;
import app.media.Size2;

public class TvSafeGuideLayer extends PainterLayer {

	private final ImageView tvSafeView;
	private String color;
	private Bitmap thumbnail;
	
	public TvSafeGuideLayer(Context context, Size2 size) {
		super(context, size);
		
		tvSafeView = new ImageView(context);
		RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
		tvSafeView.setLayoutParams(lp);
		tvSafeView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		tvSafeView.setEnabled(false);
		
		this.addView(tvSafeView);
		
		// resetDefaults renders into tvSafeView, so it must run after the view is created and
		// added.
		resetDefaults();
		
		setupLayer();
	}
	
	/**
	 * Fills the whole canvas with bgColor. It then strokes the safe area, an inner frame inset 5%
	 * per side, and a 50 px cross at the image center. It returns null when the computed area is
	 * degenerate.
	 */
	private Bitmap renderTvSafe(Size2 imageSize, String stroke, String bgColor, float strokeWidth) {
		AppLogger.logErrorf("Render %f:%f", imageSize.getWidth(), imageSize.getHeight());
		Bitmap newBitmap = Bitmap.createBitmap((int) imageSize.getWidth(), (int) imageSize.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        
        //border
        Paint borderPaint = new Paint();
        borderPaint.setColor(Color.parseColor(stroke));
        
        Paint bgPaint = new Paint();
        bgPaint.setColor(Color.parseColor(bgColor));
        bgPaint.setStyle(Paint.Style.FILL);
        
        canvas.drawPaint(bgPaint);
        
        // Largest 16:9 area centered in the image.
        Bounds tvSafe;
        
        // Wider than 16:9 keeps the full height minus 3 px and centers a 16:9-wide box. For
        // 400x200, the width is 355.6 at x = 22.2. Otherwise the full width minus 3 px is kept and
        // the box is centered vertically. For 284x160, the height is 159.75 at y = 0.125.
        if (((imageSize.getWidth() / imageSize.getHeight()) > (16.0f / 9.0f))) {
        	double imageWidth = (16.0f / 9.0f) * imageSize.getHeight();
        	tvSafe = new Bounds((imageSize.getWidth() - imageWidth) / 2.0, 1.0, imageWidth, imageSize.getHeight() - 3.0);
        }
        else {
        	double imageHeight = (1.0 / (16.0f / 9.0f)) * imageSize.getWidth();
        	tvSafe = new Bounds(1.0, (imageSize.getHeight() - imageHeight) / 2.0, imageSize.getWidth() - 3.0, imageHeight);
        }
        
        // A degenerate area yields null, so no bitmap is drawn.
        if (tvSafe.isEmpty() || 
        	tvSafe.matches(Bounds.empty()) ||
        	Double.isNaN(tvSafe.origin.getX()) ||
        	Double.isNaN(tvSafe.origin.getX())) {
        		return null;
        	}
        
        // The border style is set only after the background fill, and the rectangles and the cross
        // all share it.
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(strokeWidth);
        
        canvas.drawRect(tvSafe.toRect(), borderPaint);
        
        // Inner frame at 90% of the safe area.
        Bounds somethingArea = new Bounds(tvSafe.origin.getX() + tvSafe.size.getWidth() * 0.05,
        		tvSafe.origin.getY() + tvSafe.size.getHeight() * 0.05,
        		tvSafe.size.getWidth() * 0.90,
        		tvSafe.size.getHeight() * 0.90);
        
        canvas.drawRect(somethingArea.toRect(), borderPaint);
        
        // Small cross.
        canvas.drawLine((int) ((imageSize.getWidth() / 2.0) - 25), (int) (imageSize.getHeight() / 2.0), (int) ((imageSize.getWidth() / 2.0) - 25 + 50), (int) (imageSize.getHeight() / 2.0), borderPaint);
        canvas.drawLine((int) ((imageSize.getWidth() / 2.0) ), (int) (imageSize.getHeight() / 2.0 - 25), (int) ((imageSize.getWidth() / 2.0) ), (int) (imageSize.getHeight() / 2.0 - 25 + 50), borderPaint);


        return newBitmap;
	}
	
	private void updatePreview() {
		// Default is 1920x1080. It becomes 1280x720 when is1080pSupported returns false. Below API
		// 26, 640x360 overrides both.
		Size2 renderSize = new Size2(1920.0,1080);
		if (!DeviceInfo.is1080pSupported()) {
			renderSize = new Size2(1280.0,720);
		}
		// Checked last, so below API 26 this size wins even on devices that support 1080p.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			renderSize = new Size2(640.0, 360);
		}
		
        // A transparent background leaves only the guide lines over the scene.
        Bitmap newBitmap = renderTvSafe(renderSize, this.color, "#00000000", 1.0f);
        
        this.tvSafeView.setImageBitmap(newBitmap);
	}
	
	
	@Override
	public void resetDefaults() {
		super.resetDefaults();
		
		// The default white must be assigned before updatePreview parses it.
		this.color = "#ffffff";
		
		this.updatePreview();
	}
	
	@Override
	public Bitmap getThumbnail() {
		// Cached on first use and independent of the layer color, so setColor does not change it.
		if (this.thumbnail == null) {
			this.thumbnail = renderTvSafe(new Size2(284.0, 160), "#FFFFFF","#000000", 2.0f);
		}
		return this.thumbnail;
	}
	
	@Override
	public PropertyMap toMap() {
		PropertyMap pMap = super.toMap();
		
		// Stored as a parsed color map, not as the hex string.
		pMap.put("color", ColorUtils.toColorMap(Color.parseColor(this.color)));
		
		return pMap;
	}
	
	
	@Override
	public void fromMap(PropertyMap data) {
		super.fromMap(data);
		
		if (data.containsKey("color")) {
			// If the key is missing, the current color is kept. Round-tripping through an int
			// gives the hex format that toHexString produces.
			this.color = ColorUtils.toHexString(ColorUtils.fromColorMap((PropertyMap)data.get("color")));
		}
	
		this.updatePreview();
	}
	
	@Override
	public void setColor(String newColor) {
		this.color = newColor;
		this.updatePreview();
	}
	
	@Override
	public String getColor() {
		return this.color;
	}

	@Override
	public PainterLayerType getPainterLayerType() {
		return PainterLayer.PainterLayerType.GuideTVSafe;
	}
	
	@Override
	public boolean isEditable() {
		// The guide cannot be edited like drawn content.
		return false;
	}
}
