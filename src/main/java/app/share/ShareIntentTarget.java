/*
 * Shares an exported file with one specific app activity through an explicit ACTION_SEND intent.
 * The file is exposed through a FileProvider content URI with read permission granted, and the
 * media scanner scans it first. Only when the scan completes is the MIME type chosen, the system
 * chooser started and the listener told. setPackageName and setActivityName must both be called
 * before perform, because the intent's component is built from them.
 */
package app.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import androidx.core.content.FileProvider;

import stopmotion.project.Project;

import java.io.File;

import app.export.ExportFormat;
import app.media.AppLogger;
import app.media.Localizer;
import app.media.MediaFileManager;

public class ShareIntentTarget extends ShareTarget {
	private String packageName;
	private String activityName;
	
	public ShareIntentTarget(String id, String title, int resId, String mimeType) {
		super(id, title, resId, mimeType);
	}
	
	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	@Override
	public void perform(Context context, Project project, ExportFormat format, String url) {
		String title = project.getName();

		String msg = Localizer.translate("share_upload_description_placeholder");

		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TITLE, title);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, MediaFileManager.getFileName(url));
		shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);	
		// Targets the exact activity found when apps were resolved, rather than letting the system
		// pick one.
		shareIntent.setComponent(new ComponentName(this.packageName, this.activityName));

		// url is a local file path; the provider authority is the app's package name plus
		// ".provider".
		shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(url)));
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		// share intent
		MediaScannerConnection.scanFile(context, new String[] {url}, null, new MediaScannerConnection.OnScanCompletedListener() {
			@Override
			public void onScanCompleted(String path, Uri uri)
			{
				// application/zip is the fallback, for example for the all-images format, which
				// none of the checks below match; each later match overrides it.
				shareIntent.setType("application/zip");

				if (format.getUti().compareTo("image.gif") == 0) {
					shareIntent.setType("image/gif");
				}
				if (format.getUti().compareTo("public.mpeg-4") == 0) {
					shareIntent.setType("video/*");
				}
				if (format.getUti().compareTo("com.welvilin.stopmotion.archive") == 0) {
					shareIntent.setType("application/stopmotionstudiomobile");
				}
				if (format.getUti().compareTo("application.pdf") == 0) {
					shareIntent.setType("application/pdf");
				}
				
				AppLogger.logError("Start share intent");
				context.startActivity(Intent.createChooser(shareIntent, Localizer.translate("Share")));
				
				// call completed listener
				if (listener != null) {
					listener.onComplete(url);
				}
			}
		});		
	}

}
