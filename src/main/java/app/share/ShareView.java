package app.share;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import app.export.ExportFormat;
import stopmotion.project.Project;

/**
 * The share flow shown in a dialog: format chooser, service chooser, configuration, render wait,
 * then the chosen target performs on the rendered file. Each step replaces the previous one; the
 * listener hears when the flow is over, by completion or cancel.
 */
public class ShareView extends FrameLayout {
	public interface ShareViewListener {
		void onShareFinished();
	}

	private final Project project;
	private ShareViewListener shareViewListener = null;
	private ShareRenderWaitView renderWaitView = null;

	/**
	 * Starts at the service chooser for the format, or at the format chooser when it is null.
	 */
	public ShareView(Context context, AttributeSet attrs, ExportFormat format, Project project) {
		super(context, attrs);
		this.project = project;

		if (format == null) {
			showFormatChooser();
		} else {
			showServiceChooser(format);
		}
	}

	/**
	 * Renders the format at once and hands the result to the given target.
	 */
	public ShareView(Context context, AttributeSet attrs, Project project, ShareTarget target, ExportFormat format) {
		super(context, attrs);
		this.project = project;

		showRenderWait(target, format);
	}

	public void setShareViewListener(ShareViewListener l) {
		this.shareViewListener = l;
	}

	/**
	 * Stops a render in progress. Safe to call at any step.
	 */
	public void cancelShare() {
		if (renderWaitView != null) {
			renderWaitView.cancelRender();
		}
	}

	private void show(View view) {
		removeAllViews();
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private void finish() {
		if (shareViewListener != null) {
			shareViewListener.onShareFinished();
		}
	}

	private void showFormatChooser() {
		ShareFormatChooserView view = new ShareFormatChooserView(getContext(), null);
		view.setShareFormatChooserListener(new ShareFormatChooserView.ShareFormatChooserListener() {
			@Override
			public void onFormatChosen(ExportFormat f) {
				showServiceChooser(f);
			}

			@Override
			public void onCancel() {
				finish();
			}
		});
		show(view);
	}

	private void showServiceChooser(ExportFormat format) {
		ShareServiceChooserView view = new ShareServiceChooserView(getContext(), null, format);
		view.setShareServiceChooserListener(new ShareServiceChooserView.ShareServiceChooserListener() {
			@Override
			public void onServiceChosen(ShareTarget t) {
				showConfiguration(format, t);
			}

			@Override
			public void onCancel() {
				finish();
			}
		});
		show(view);
	}

	private void showConfiguration(ExportFormat format, ShareTarget target) {
		ShareConfigurationView view = new ShareConfigurationView(getContext(), null, format, target);
		view.setShareConfigurationListener(new ShareConfigurationView.ShareConfigurationListener() {
			@Override
			public void onConfigurationChosen(ExportFormat f) {
				showRenderWait(target, f);
			}

			@Override
			public void onCancel() {
				finish();
			}
		});
		show(view);
	}

	private void showRenderWait(ShareTarget target, ExportFormat format) {
		renderWaitView = new ShareRenderWaitView(getContext(), null, project, target, format);
		renderWaitView.setShareRenderListener(new ShareRenderWaitView.ShareRenderListener() {
			@Override
			public void onRenderFinished(String url) {
				renderWaitView = null;
				target.setListener(u -> finish());
				target.perform(getContext(), project, format, url);
			}

			@Override
			public void onCancel() {
				renderWaitView = null;
				finish();
			}
		});
		show(renderWaitView);
	}
}
