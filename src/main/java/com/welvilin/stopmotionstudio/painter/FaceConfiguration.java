/*
 * Builds the five tabs of a face layer's settings panel: eye and mouth pickers, a turn slider, a
 * rotate slider and an opacity control. Each tab view is built on its first request and kept in
 * its field, and every later request loads it again from the current layer values. Edits go back
 * through listeners into layer, which must be assigned before getTabContent. The lambdas read that
 * field when they fire, so they write to whichever layer it holds at that moment.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.ui.configuration.CaseSliderSelectionView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.welvilin.stopmotionstudio.ui.configuration.WrapContentView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import app.media.Localizer;

/**
 * Configuration of a face layer: eyes, mouth, turn (rotation around the vertical axis), rotation
 * and opacity. Eyes and mouths are the assets eyes_NN and mouth_NN.
 */
public class FaceConfiguration extends ConfigurationContent {

	/** Number of eye and of mouth assets, eyes_01 and mouth_01 first. */
	private static final int PART_COUNT = 3;

	/**
	 * Must be set before getTabContent; every listener writes to it.
	 */
	public FaceLayer layer;

	private FacePartSelectionView eyesView;
	private FacePartSelectionView mouthView;
	private CaseSliderSelectionView turnView;
	private CaseSliderSelectionView rotateView;
	private OpacityConfiguration opacityView;

	public FaceConfiguration(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public String getConfigurationID() {
		return "Configuration-Face";
	}

	@Override
	public int getTabCount() {
		return 5;
	}

	@Override
	public int getTabIconRes(int index) {
		// The order matches the switch in getTabContent, and an index outside 0 to 4 throws
		// ArrayIndexOutOfBoundsException.
		int[] tabIcons = {R.drawable.ic_face, R.drawable.ic_chat_bubble, R.drawable.ic_flip_horiz, R.drawable.ic_rotate_left, R.drawable.ic_opacity};
		return tabIcons[index];
	}

	@Override
	public ViewGroup getTabContent(int index) {

		// The right button is hidden on every call, including the default case that returns no
		// view.
		this.rightButton.setVisibility(View.INVISIBLE);

		switch (index) {
		case 0: {
			if (this.eyesView == null) {
				this.eyesView = new FacePartSelectionView(getContext(), "eyes", name -> layer.setEyeImageName(name));
			}
			// This runs on every visit, not only at creation, so a reused view shows the current
			// layer's eye asset rather than the last pick made in it.
			this.eyesView.select(this.layer.getEyeImageName());
			return this.eyesView;
		}
		case 1: {
			if (this.mouthView == null) {
				this.mouthView = new FacePartSelectionView(getContext(), "mouth", name -> layer.setMouthImageName(name));
			}
			this.mouthView.select(this.layer.getMouthImageName());
			return this.mouthView;
		}
		case 2: {
			if (this.turnView == null) {
				// Turn spans -60 to 60, while rotate below spans -180 to 180, and both move in
				// newSlider's steps of 10.
				this.turnView = newSlider(-60, 60, "Turn", value -> layer.setXRotation(value));
			}
			this.turnView.setValue(this.layer.getXRotation(), false);
			return this.turnView;
		}
		case 3: {
			if (this.rotateView == null) {
				this.rotateView = newSlider(-180, 180, "Rotate", value -> layer.setAngle(value));
			}
			this.rotateView.setValue(this.layer.getAngle(), false);
			return this.rotateView;
		}
		case 4: {
			if (this.opacityView == null) {
				this.opacityView = new OpacityConfiguration(this.getContext(), null);
			}
			this.opacityView.setOpacity(this.layer.getAlpha());
			// Unlike the eye, mouth and slider listeners, the opacity listener is set again on
			// every visit, not only when the view is created.
			this.opacityView.setOpacitySelectionViewListener(opacity -> layer.setAlpha(opacity));
			return this.opacityView;
		}
		default:
			return null;
		}
	}

	/**
	 * Sets up the turn and rotate sliders with a step of 10, a starting value of 0 and a
	 * translated title, then calls rebuildItems once every field is set. getTabContent's setValue
	 * then overrides the starting 0 with the layer's own value.
	 */
	private CaseSliderSelectionView newSlider(float min, float max, String title, Consumer<Float> onChange) {
		CaseSliderSelectionView slider = new CaseSliderSelectionView(this.getContext(), null);
		slider.minValue = min;
		slider.maxValue = max;
		slider.step = 10;
		slider.currentValue = 0;
		slider.title = Localizer.translate(title);
		slider.continuous = true;
		// The method reference passes each float the slider reports to onChange, boxed as a Float.
		slider.setSelectionViewListener(onChange::accept);
		slider.rebuildItems();
		return slider;
	}

	/**
	 * The assets of one face part; an item's key is the asset name, which the thumbnails load.
	 */
	private static class FacePartSelectionView extends WrapContentView {

		private final Consumer<String> listener;

		/**
		 * Builds PART_COUNT items named part_NN, so with part "eyes" they are eyes_01, eyes_02 and
		 * eyes_03. Each name serves as both the item's key and its data.
		 */
		FacePartSelectionView(Context context, String part, Consumer<String> listener) {
			super(context, null);
			this.listener = listener;
			List<ConfigurationItem> items = new ArrayList<>();
			for (int i = 1; i <= PART_COUNT; i++) {
				// Locale.US keeps the two-digit padding in ASCII digits whatever the device locale
				// is, so the names stay in the eyes_01 form.
				String name = String.format(Locale.US, "%s_%02d", part, i);
				ConfigurationItem item = new ConfigurationItem(name);
				item.setData(name);
				items.add(item);
			}
			setSelectionItems(items);
		}

		void select(String name) {
			setSelectedIdentifier(name);
		}

		@Override
		protected void onItemSelected(ConfigurationItem item) {
			// The data is always the String set in the constructor, so this cast holds.
			listener.accept((String) item.getData());
		}
	}
}
