/*
 * Guide layer that draws an editable path over the canvas through a full-size PathAnimationLayout
 * child and can animate along that path. The layer keeps its own copies of line colour, opacity,
 * increment count and timing, and each setter updates both the field and the child view so the two
 * stay in step. toMap stores these settings and divides the path points by the canvas size, and
 * fromMap multiplies them back, so a saved guide scales to a canvas of a different size. The
 * constructor applies the defaults before setupLayer.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import properties.CanvasArray;
import properties.CanvasValue;
import properties.PropertyMap;
import app.media.ColorUtils;
import app.media.Size2;
import app.painter.Curve;
import app.painter.PathAnimationLayout;

public class CurveGuideLayer extends PainterLayer {

	/**
	 * Canvas size used to normalise path points in toMap and to scale them back in fromMap.
	 */
	private Size2 canvasInfo;

	/**
	 * Line color.
	 */
	private String lineColor;

	/**
	 * Line alpha.
	 */
	private float alpha;

	/**
	 * Path increments.
	 */
	private int increments;

	/**
	 * Animation timing.
	 */
	private Curve.CurveType timing;

	/**
	 * Curve view.
	 */
	private PathAnimationLayout curveView;

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	public CurveGuideLayer(Context context, Size2 canvasInfo) {
		super(context, canvasInfo);
		this.canvasInfo = canvasInfo;
		curveView = new PathAnimationLayout(context);
		// MATCH_PARENT in both directions, so the path view covers the whole layer.
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		curveView.setLayoutParams(p);
		addView(curveView);

		// The defaults go through the setters, which touch curveView, so curveView has to be
		// created before this call.
		resetDefaults();
		setupLayer();
	}

	@Override
	public void resetDefaults() {
		super.resetDefaults();
		// The defaults are written through the setters so that both the fields and the curve view
		// receive them.
		setLineColor("#3498db");
		setIncrements(10);
		setAlpha(1f);
		setTiming(Curve.CurveType.Linear);
	}

	@Override
	public PropertyMap toMap() {
		PropertyMap map = super.toMap();
		// The colour is saved as a colour map built from the parsed hex string, and fromMap turns
		// it back into a hex string.
		map.put("path-color", ColorUtils.toColorMap(Color.parseColor(lineColor)));
		map.putValue("path-opacity", alpha);
		map.putValue("guide-increments", increments);
		// Timing is saved as its enum ordinal, so reordering the Curve.CurveType constants would
		// change what saved maps load as.
		map.putValue("guide-timing", timing.ordinal());

		// Points are stored relative to the canvas size.
		List<NormalizedPoint> allpoints = curveView.getPathPoints();
		CanvasArray points = new CanvasArray(allpoints.size());
		for (int i = 0; i < allpoints.size(); i++) {
			NormalizedPoint currentPoint = allpoints.get(i);
			// Example: on a 1000×500 canvas, a point at (250, 100) is stored as (0.25, 0.2).
			NormalizedPoint p = new NormalizedPoint((float) (currentPoint.x / canvasInfo.getWidth()), (float) (currentPoint.y / canvasInfo.getHeight()));
			// Each point is a two-element array in which index 0 holds x and index 1 holds y.
			CanvasArray params = new CanvasArray(2);
			params.setValue(0, p.x);
			params.setValue(1, p.y);
			points.setValue(i, params);
		}
		map.put("points", points);
		return map;
	}

	/**
	 * Reads each setting only when its key is present and non-null and keeps the current value
	 * otherwise, then replays all four through the setters so the curve view matches. Points are
	 * replaced only when "points" exists, and a null value under that key sets an empty path.
	 */
	@Override
	public void fromMap(PropertyMap params) {
		super.fromMap(params);

		Object o;
		if (params.hasKey("path-color")) {
			o = params.get("path-color");
			if (o != null) {
				PropertyMap cm = (PropertyMap) o;
				lineColor = ColorUtils.toHexString(ColorUtils.fromColorMap(cm));
			}
		}
		if (params.hasKey("path-opacity")) {
			o = params.get("path-opacity");
			if (o != null) {
				CanvasValue value = (CanvasValue) o;
				alpha = value.floatValue();
			}
		}
		if (params.hasKey("guide-increments")) {
			o = params.get("guide-increments");
			if (o != null) {
				CanvasValue value = (CanvasValue) o;
				increments = value.intValue();
			}
		}
		if (params.hasKey("guide-timing")) {
			o = params.get("guide-timing");
			if (o != null) {
				CanvasValue value = (CanvasValue) o;
				// Indexes values() with the stored ordinal; an ordinal outside the enum's range
				// throws ArrayIndexOutOfBoundsException.
				timing = Curve.CurveType.values()[value.intValue()];
			}
		}

		// Build points.
		List<NormalizedPoint> points = new ArrayList<NormalizedPoint>();
		if (params.hasKey("points")) {
			o = params.get("points");
			if (o != null) {
				CanvasArray a = (CanvasArray) o;

				for (int i = 0; i < a.count(); i++) {
					CanvasArray p = (CanvasArray) a.objectAt(i);
					CanvasValue px = (CanvasValue) p.objectAt(0);
					CanvasValue py = (CanvasValue) p.objectAt(1);

					NormalizedPoint root = new NormalizedPoint(px.floatValue(), py.floatValue());
					// Scales back to canvas pixels: on a 1000×500 canvas, (0.25, 0.2) becomes
					// (250, 100).
					points.add(new NormalizedPoint((float) (root.x * canvasInfo.getWidth()), (float) (root.y * canvasInfo.getHeight())));
				}
			}
			curveView.setPathPoints(points);
		}

		// Re-applying the fields pushes both loaded and unchanged values to the curve view.
		setLineColor(lineColor);
		setIncrements(increments);
		setAlpha(alpha);
		setTiming(timing);

	}


	/**
	 * Set the line alpha.
	 *
	 * @param a Alpha.
	 */
	@Override
	public void setAlpha(float a) {
		alpha = a;
		// Only the curve view's alpha changes; the layer view's own alpha stays as it is, and
		// getAlpha returns the field.
		curveView.setAlpha(a);
	}

	@Override
	public void setColor(String color) {
		// Has the same effect as setLineColor; this is the PainterLayer entry point that
		// GuideConfiguration's colour tab calls.
		lineColor = color;
		curveView.setLineColor(color);
	}

	@Override
	public void setEnabled(boolean e) {
		super.setEnabled(e);
		// The enabled state is mirrored onto the curve view.
		curveView.setEnabled(e);
	}

	/**
	 * Set the number of increments on the path.
	 *
	 * @param i Increments.
	 */
	public void setIncrements(int i) {
		increments = i;
		curveView.setIncrements(i);
	}

	/**
	 * Set the line color.
	 *
	 * @param color Line color.
	 */
	public void setLineColor(String color) {
		lineColor = color;
		curveView.setLineColor(color);
	}

	/**
	 * Set the timing.
	 *
	 * @param timing Timing.
	 */
	public void setTiming(Curve.CurveType timing) {
		this.timing = timing;
		curveView.setTiming(timing);
	}

	@Override
	public float getAlpha() {
		return alpha;
	}

	@Override
	public String getColor() {
		return lineColor;
	}

	/**
	 * Return the number of increments.
	 *
	 * @return Increments.
	 */
	public int getIncrements() {
		return increments;
	}

	/**
	 * Return the line color.
	 *
	 * @return Line color.
	 */
	public String getLineColor() {
		return lineColor;
	}

	@Override
	public PainterLayerType getPainterLayerType() {
		return PainterLayerType.GuideCurve;
	}


	@Override
	public Bitmap getThumbnail() {
		// The list thumbnail comes from the curve view's preview image.
		return curveView.getPreviewImage();
	}


	/**
	 * Return the timing.
	 *
	 * @return Timing.
	 */
	public Curve.CurveType getTiming() {
		return timing;
	}


	@Override
	public boolean isInteractive() {
		return false;
	}

	/**
	 * Play the animation along the path.
	 */
	public void clearPath() {
		// Called by the Play button in GuideConfiguration.
		curveView.animateAlongPath();
	}
}
