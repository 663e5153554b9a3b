/*
 * Presents the project's frames as a single tab of thumbnails and moves the frame list's playhead
 * to whichever frame the user taps. The tab view is created on the first getTabContent call and
 * reused after that. It lists frames in project order, skips capture frames and starts with
 * currentFrame selected. Thumbnails come from one FrameImageProducer made together with the tab
 * view.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welvilin.stopmotionstudio.capture.CAOnionskinController;
import com.welvilin.stopmotionstudio.frameeditor.FrameImageProducer;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.welvilin.stopmotionstudio.ui.configuration.WrapContentView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stopmotion.project.Frame;
import stopmotion.project.Project;

/**
 * One tab that shows the project's frames as thumbnails. Picking one makes it the frame list's
 * playhead, which the painter reads back when the panel is closed with done. The onion skin
 * overlay is left as it is.
 */
public class FrameChooserView extends ConfigurationContent {

	private final Project project;
	private final Frame currentFrame;
	private final String title;
	private final int tabIconRes;
	private FrameSelectionView frameView;

	public FrameChooserView(Context context, AttributeSet attrs, Project project, Frame currentFrame,
							CAOnionskinController onionskinController, String title, int tabIconRes) {
		super(context, attrs);
		this.project = project;
		this.currentFrame = currentFrame;
		this.title = title;
		this.tabIconRes = tabIconRes;
	}

	@Override
	public String getConfigurationID() {
		return "Configuration-FrameChooser";
	}

	@Override
	public int getTabCount() {
		return 1;
	}

	@Override
	public int getTabIconRes(int index) {
		// Every index gets the same icon, since getTabCount reports a single tab.
		return tabIconRes;
	}

	@Override
	public ViewGroup getTabContent(int index) {
		this.rightButton.setVisibility(View.INVISIBLE);
		if (frameView == null) {
			frameView = new FrameSelectionView(getContext());
		}
		return frameView;
	}

	/** Frames of the project (the capture frame left out), labelled with their number. */
	private class FrameSelectionView extends WrapContentView {

		/**
		 * Created once with the view and reused for every thumbnail the view requests.
		 */
		private final FrameImageProducer producer = new FrameImageProducer(project);

		FrameSelectionView(Context context) {
			super(context, null);
			// This title is the inner view's own field, filled from the chooser's constructor
			// argument.
			this.title = FrameChooserView.this.title;
			List<ConfigurationItem> items = new ArrayList<>();
			for (Frame frame : project.getFrameList()) {
				if (frame.getType() == Frame.FrameType.FrameTypeCapture) {
					continue;
				}
				// The (Object) cast picks the Object overload, so the frame itself becomes the
				// item's key, and the casts in getThumbnail and onItemSelected read it back as a
				// Frame.
				ConfigurationItem item = new ConfigurationItem((Object) frame);
				// The label is the position in the full list plus one, capture frames included, so
				// a list of frame A, a capture frame and frame B gives the labels 1 and 3.
				item.setTitle(String.format(Locale.US, "%d", project.getFrameList().indexOf(frame) + 1));
				items.add(item);
			}
			setSelectionItems(items);
			setSelectedIdentifier(currentFrame);
		}

		@Override
		public Bitmap getThumbnail(ConfigurationItem item) {
			return producer.thumbnail((Frame) item.getData());
		}

		@Override
		protected void onItemSelected(ConfigurationItem item) {
			project.getFrameList().setPlayhead((Frame) item.getData());
		}
	}
}
