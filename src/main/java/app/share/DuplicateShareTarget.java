/*
 * A pinned share target whose action does no work of its own: perform only passes the given file
 * path on to the listener, if one is set.
 */
package app.share;

import android.content.Context;

import com.welvilin.remotecamera.R;

import stopmotion.project.Project;
import app.export.ExportFormat;
import app.media.Localizer;

public class DuplicateShareTarget extends ShareTarget {
	
	public DuplicateShareTarget() {
		super("duplicate", Localizer.translate("Duplicate Project"), R.drawable.ic_duplicate, "com.welvilin.stopmotion.duplicate_project");
		this.pinned = true;
	}

	@Override
	public void perform(Context context, Project project, ExportFormat format, String url) {
		if (listener != null) {
			listener.onComplete(url);
		}
	}
	
}
