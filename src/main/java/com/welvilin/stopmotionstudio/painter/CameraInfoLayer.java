/*
 * Overlays seven camera readouts (mode, ISO, aperture, shutter, white balance, exposure
 * compensation and quality) as a row of centred text views across the top of the canvas. The
 * constructor fills each view with a localized label. Once startListening registers a broadcast
 * observer, each "UpdateCameraInformationNotification" broadcast carries a Hashtable whose nested
 * "INFO" table replaces those labels with the camera's values. The layer is created disabled and
 * reports itself as non-interactive, and detaching it from the window unregisters the observer.
 * All text views share one colour string, which setColor keeps in step.
 */
package com.welvilin.stopmotionstudio.painter;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvilin.remotecamera.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import properties.PropertyMap;
import app.media.BroadcastHelper;
import app.media.FilterHelper;
import app.media.Localizer;
import app.media.Size2;

@SuppressLint("ViewConstructor")
public class CameraInfoLayer extends PainterLayer {

	/**
	 * Horizontal row that holds the seven info views; the constructor adds it to the layer.
	 */
	LinearLayout container;

	/**
	 * Every view built by createInfoView, kept so setColor can recolour them all in one pass.
	 */
	List<TextView> infoViews;
	TextView modeView;
	TextView isoView;
	TextView apertureView;
	TextView shutterView;
	TextView whiteBalanceView;
	TextView exposureView;
	TextView qualityView;

	/**
	 * Colour string applied to each info view; it goes through Color.parseColor, so it must be a
	 * form that method accepts, such as "#RRGGBB".
	 */
	private String color = "#FFFFFF";

	@SuppressWarnings("deprecation")
	public CameraInfoLayer(Context ctx, Size2 size) {
		super(ctx, size);

		container = new LinearLayout(ctx);
		container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		container.setOrientation(LinearLayout.HORIZONTAL);
		container.setVerticalGravity(Gravity.TOP);
		container.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
		// Raw pixel insets, not density-scaled, keep the row 150 px from each side and 80 px below
		// the top.
		container.setPadding(150, 80, 150, 0);
		// A weight sum of 7 matches the seven views, each created with weight 1, so spare width is
		// shared evenly among them.
		container.setWeightSum(7);
		addView(container);

		// Must exist before the first createInfoView call, which appends to it.
		infoViews = new ArrayList<TextView>();

		// Creates info texts.
		modeView = createInfoView();
		// Until the first camera update arrives, each view shows its localized label instead of a
		// value.
		modeView.setText(Localizer.lookup("Mode"));
		container.addView(modeView);

		isoView = createInfoView();
		isoView.setText(Localizer.lookup("ISO"));
		container.addView(isoView);

		apertureView = createInfoView();
		apertureView.setText(Localizer.lookup("Aperture"));
		container.addView(apertureView);

		shutterView = createInfoView();
		shutterView.setText(Localizer.lookup("Shutter"));
		container.addView(shutterView);

		whiteBalanceView = createInfoView();
		whiteBalanceView.setText(Localizer.lookup("WB"));
		container.addView(whiteBalanceView);

		exposureView = createInfoView();
		exposureView.setText(Localizer.lookup("EC"));
		container.addView(exposureView);

		qualityView = createInfoView();
		qualityView.setText(Localizer.lookup("Quality"));
		container.addView(qualityView);

		setupLayer();
		// The layer starts out disabled; LayerListAdapter draws only enabled layers as selected.
		setEnabled(false);

	}

	@SuppressWarnings("deprecation")
	private TextView createInfoView() {
		TextView infoView = new TextView(getContext());
		infoView.setTextAppearance(getContext(), R.style.CATextInfoGuide);
		// Size 8 is in scaled pixels, the default unit of setTextSize, and it overrides any size
		// from the style applied above because it is set afterwards.
		infoView.setTextSize(8);
		infoView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		infoView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		// Reads the current colour field, so a view created after setColor also gets the new
		// colour.
		infoView.setTextColor(Color.parseColor(color));
		infoViews.add(infoView);
		return infoView;
	}

	/**
	 * Copies the string values of the nested "INFO" table into the views, and returns without
	 * change when that key is absent or maps to null. Each value is cast to String, so a
	 * non-string value throws ClassCastException, and a key missing from the nested table passes
	 * null to setText. Example: {"INFO": {"iso": "400", "mode": "M"}} shows 400 and M and passes
	 * null to the other five views.
	 */
	@SuppressWarnings("unchecked")
	private void updateInfo(Hashtable<String, Object> info) {

		if (!info.containsKey("INFO")) {
			return;
		}

		Hashtable<String, Object> infoData = (Hashtable<String, Object>) info.get("INFO");

		if (infoData == null)
			return;

		// ISO
		String iso = (String) infoData.get("iso");
		isoView.setText(iso);

		// Mode
		String mode = (String) infoData.get("mode");
		modeView.setText(mode);

		// Aperture
		String aperture = (String) infoData.get("aperture");
		apertureView.setText(aperture);

		// Shutter
		String shutter = (String) infoData.get("shutter");
		shutterView.setText(shutter);

		// Quality
		String quality = (String) infoData.get("quality");
		qualityView.setText(quality);

		// White Balance
		String wb = (String) infoData.get("wb");
		whiteBalanceView.setText(wb);

		// Exposure Compensation
		String ec = (String) infoData.get("exposureCompensation");
		exposureView.setText(ec);


	}

	@Override
	public Bitmap getThumbnail() {
		// Builds the list thumbnail from the info icon; if the drawable cannot be turned into a
		// bitmap, the null is returned without filtering.
		Bitmap b = FilterHelper.drawableToBitmap(getContext(), R.drawable.ic_info);
		if (b != null) {
			return FilterHelper.toInvertedGrayscale(b);
		} else {
			return b;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Unregisters the broadcast observer so that no updates reach a layer that has left the
		// window; startListening has to be called again after reattaching.
		stopListening();
	}

	@Override
	public void setColor(String color) {
		// The field is stored first, so getColor and any later createInfoView use it; an
		// unparseable string makes Color.parseColor throw IllegalArgumentException after the field
		// has already been updated.
		this.color = color;
		for (TextView v : infoViews) {
			v.setTextColor(Color.parseColor(color));
		}
	}

	@Override
	public String getColor() {
		return this.color;
	}

	@Override
	public PainterLayerType getPainterLayerType() {
		return PainterLayerType.CameraInfo;
	}

	@Override
	public boolean isInteractive() {
		return false;
	}

	@Override
	public void fromMap(PropertyMap m) {
		super.fromMap(m);
	}

	public void stopListening() {
		// Passes the same layer object that startListening used when registering.
		BroadcastHelper.unregisterObserver(this, getContext());
	}

	public void startListening() {
		// Each broadcast's "USER_DATA" extra is read as a Hashtable and passed to updateInfo, and
		// intents without that extra are ignored. Pair each call with stopListening, which
		// onDetachedFromWindow also calls.
		BroadcastHelper.registerObserver(this, getContext(), "UpdateCameraInformationNotification", new BroadcastReceiver() {

			@Override
			@SuppressWarnings("unchecked")
			public void onReceive(Context context, Intent intent) {
				// The unchecked cast throws ClassCastException if the extra is some other
				// serializable type.
				Hashtable<String, Object> params = (Hashtable<String, Object>) intent.getSerializableExtra("USER_DATA");
				if (params != null) {
					updateInfo(params);
				}

			}
		});
	}
}
