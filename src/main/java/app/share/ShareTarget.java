/*
 * Base for a place an exported file can be sent. It carries an id, a title, an icon and the MIME
 * types it accepts. Subclasses implement perform to carry out the share and report the file path
 * through the listener, and matchesFormat decides which export formats a target can take.
 */
package app.share;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.export.ExportFormat;
import stopmotion.project.Project;

import java.util.ArrayList;
import java.util.List;

public abstract class ShareTarget {
	private Drawable icon = null;
	private int iconResId;
	private String title;
	/**
	 * Starts with the single type given to the constructor. ShareTargetFinder.mergeTargets adds
	 * more through getMimeTypes, which hands out this same list.
	 */
	private List<String> mimeTypes = new ArrayList<>(); 
	private String id;
	public boolean pinned;
	
	
	/**
	 * Creates a new ShareTarget
	 * @param id
	 * @param title
	 * @param resId
	 * @param mimeType
	 */
	public ShareTarget(String id, String title, int resId, String mimeType) {
		super();
		
		this.mimeTypes.add(mimeType);
		this.iconResId = resId;
		this.title = title;
		this.id = id;
	}
	
	public boolean supportsMimeType(String mimeType) {
		return this.mimeTypes.contains(mimeType);
	}
	
	public boolean matchesFormat(String format) {
		if (format.equals("public.mpeg-4") && this.supportsMimeType("video/*")) {
			return true;
		}
			
		if (format.equals("image.gif") && this.supportsMimeType("image/*")) {
			return true;
		}

		if (format.equals("com.welvilin.stopmotion.archive") && this.supportsMimeType("application/*")) {
			return true;
		}

		if (format.equals("application.pdf") && this.supportsMimeType("application/*")) {
			return true;
		}

		if (format.equals("com.welvilin.stopmotion.all-images") && this.supportsMimeType("application/*")) {
			return true;
		}
		
		if (this.supportsMimeType(format)) {
			return true;
		}

		return false;
	}

	public int getIconResId() {
		return iconResId;
	}
	
	public Drawable getIcon() {
		return icon;
	}

	public List<String> getMimeTypes() {
		return this.mimeTypes;
	}
	
	public String getTitle() {
		return title;
	}

	public String getId() {
		return id;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}
	
	protected ShareTargetListener listener = null;
	public void setListener(ShareTargetListener listener) {
		this.listener = listener;
	}

	/**
	 * Performs the share action.
	 * @param url path of the exported file
	 */
	public abstract void perform(Context context, Project project, ExportFormat format, String url);
	
	public interface ShareTargetListener {
		public void onComplete(String url);
	}
}
