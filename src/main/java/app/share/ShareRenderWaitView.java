/*
 * Waiting screen that renders the project into the chosen export format, showing a preview image
 * and a progress bar while the renderer runs. The constructor wires the renderer's callbacks,
 * keeps the screen on and starts rendering, so work begins as soon as the view is created. On
 * completion the output path goes to onRenderFinished; on failure an error message is written into
 * the view instead. Both paths clear the keep-screen-on flag.
 */
package app.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.frameeditor.FrameImageProducer;
import com.welvilin.stopmotionstudio.frameeditor.FrameImageProducer.ImageProducerType;

import analytics.MatomoTracker;
import app.export.BaseRenderer;
import app.export.BaseRenderer.RenderListener;
import app.export.ExportFormat;
import app.export.RenderTask;
import app.export.RendererRegistry;
import app.media.AppLogger;
import app.media.AppUtils;
import app.media.CodedException;
import app.media.Localizer;
import app.media.Size2;
import stopmotion.project.Project;

public class ShareRenderWaitView extends LinearLayout {
	public interface ShareRenderListener {
		public void onRenderFinished(String url);
		public void onCancel();		
	}
	
	/**
	 * Handle returned by renderer.execute, kept so cancelRender can stop it; it is null again
	 * after cancelRender.
	 */
	private AsyncTask renderTask = null;	
	protected ShareRenderListener renderListener = null;

	public ShareRenderWaitView(Context context, AttributeSet attrs, Project project, ShareTarget target, ExportFormat format) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.carenderwaitview, this);
		
		// localize items.
		Localizer.localizeViews((ViewGroup)findViewById(R.id.carenderwaitview_root));
		
		// find renderer
		RendererRegistry rr = new RendererRegistry();
		final BaseRenderer renderer = rr.findRendererFor(format);
		if (renderer == null) {
			AppLogger.logError("No renderer found.");
		}
		
		// Set cancel button
		findViewById(R.id.carenderwaitview_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The cancel button stops the renderer itself and then notifies the listener,
				// whereas cancelRender stops the stored task handle.
				renderer.cancel(true);
				if (renderListener != null) {
					renderListener.onCancel();
				}
			}
		});
		
		// progress bar and preview image view
		ProgressBar progressBar = findViewById(R.id.carenderwaitview_progressBar);
		ImageView imageView = findViewById(R.id.carenderwaitview_imageView);
    	
    	// Created once and reused on every progress update to draw the frame at the current
    	// position.
    	FrameImageProducer fip = new FrameImageProducer(project);
    	
		// set preview image
    	Bitmap p = project.getThumbnail(ImageProducerType.ImageProducerTypePreview, null);
    	imageView.setImageBitmap(p);
    	
		// set callback functions.
		renderer.setListener(new RenderListener() {
			@Override
			public void onRenderComplete(String url) {
				AppLogger.logError("didFinishRendering");
				setKeepScreenOn(false);
				if (renderListener != null) {
					renderListener.onRenderFinished(url);
				}
			}

			@Override
			public void onProgress(float progress) {
				AppLogger.logErrorf("Update %f", progress);
				// progress is a fraction: 0.25 sets the bar to 25.
				progressBar.setProgress((int) (progress*100.0));
				
				// set current frame image.
				int currentFrameIndex = (int) (project.getFrameList().getFrameCount() * progress);
				if (currentFrameIndex < project.getFrameList().getFrameCount()) {
					// produce images
			    	Bitmap i = fip.produce(project.getFrameList().getFrame(currentFrameIndex), ImageProducerType.ImageProducerTypeFrame, new Size2(imageView.getWidth(), imageView.getHeight()));
			    	imageView.setImageBitmap(i);
				}				
			}

			@Override
			public void onRenderFailed() {
				AppLogger.logError("didFinishRenderingWithError");
				setKeepScreenOn(false);
				// A generic message comes first. A CodedException replaces it with its own detail
				// and code, and code 142 replaces that with a plain unsupported-format message
				// plus an extra tracker entry.
				String s = AppUtils.formatError(ShareRenderWaitView.this.getContext(), renderer.error, "CAShareRenderWaitView", 68);
				if (renderer.error instanceof CodedException) {
					s = AppUtils.formatError(ShareRenderWaitView.this.getContext(), renderer.error, ((CodedException) renderer.error).getDetail(), ((CodedException) renderer.error).getErrorCode());
				}
				// the device cannot render the chosen format.
				if (renderer.error instanceof CodedException && ((CodedException) renderer.error).getErrorCode() == 142) {
					MatomoTracker.getInstance().logError("CARenderer", renderer.error);
					s = Localizer.translate("The device does not support the selected format. Please choose a different format and try again.");
				}
				
				((TextView)findViewById(R.id.carenderwaitview_infotext)).setText(s);
								
				// log error.
				MatomoTracker.getInstance().logError("CAShareRenderer", renderer.error);
			}});
		
		// start render process.
		setKeepScreenOn(true);
		renderTask = renderer.execute(new RenderTask(project, format));
	}
	
	/**
	 * Clears keep-screen-on and cancels the stored task, logging any exception rather than
	 * throwing it. Once the handle is reset, a second call only clears the flag again.
	 */
	public void cancelRender() {
		setKeepScreenOn(false);
		if (renderTask != null) {
			try {
				renderTask.cancel(true);
			} catch (Exception ex) {
				AppLogger.logException(ex);
			}
		}
		
		// reset task.
		renderTask = null;
	}
	
	public void setShareRenderListener(ShareRenderListener l) {
		this.renderListener = l;
	}

}
