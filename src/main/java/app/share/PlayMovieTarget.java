/*
 * A pinned target that opens the movie player activity with the rendered file's path in the "url"
 * extra, then reports that path to the listener.
 */
package app.share;

import android.content.Context;
import android.content.Intent;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.projectexplorer.CAMovieViewActivity;

import stopmotion.project.Project;
import app.export.ExportFormat;

public class PlayMovieTarget extends ShareTarget {

	public PlayMovieTarget() {
		super("play", "play", R.drawable.ic_play_white, "video/*");
		this.pinned = true;
	}

	@Override
	public void perform(Context context, Project project, ExportFormat format, String url) {
		Intent intent = new Intent(context, CAMovieViewActivity.class);
		intent.putExtra("url", url);
		context.startActivity(intent);
		
		if (listener != null) {
			listener.onComplete(url);
		}
	}

}
