package app.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

import app.export.ExportFormat;

/**
 * Finds targets to share an exported file with.
 */
public class ShareTargetFinder {
	private Context context = null;
	/**
	 * Working list for resolveTargets and mergeTargets. resolveTargets replaces it on each call,
	 * so results do not build up across calls.
	 */
	private List<ShareTarget> targets = new ArrayList<>();
	
	public ShareTargetFinder(Context context) {
		this.context = context;
	}
	
	/**
	 * Matches by id, which is the app's package name. If a listed target has that id, it gains the
	 * new MIME types and then passes matchesFormat for both; otherwise the target is appended.
	 */
	private void mergeTargets(List<ShareTarget> newTargetList) {
		for (ShareTarget target : newTargetList) {
			// check exists.
			ShareTarget found = findTargetById(target.getId());
			
			if (found != null) {
				// Element with the same identifier found.
				found.getMimeTypes().addAll(target.getMimeTypes());
			} else {
				// Element did not exist, add to current list.
				targets.add (target);
			}
		}		
	}
	
	private List<ShareTarget> queryTargets(String mimeType) {
		List<ShareTarget> result = new ArrayList<ShareTarget>();
		
		Intent intent = new Intent(Intent.ACTION_SEND, null);
		intent.putExtra(Intent.EXTRA_TEXT, "getAllShareAppForType");
		intent.setType(mimeType);
		final PackageManager pm = context.getPackageManager();
	    List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
	    for (ResolveInfo ri : resInfo) {
	    	// The id is the application's package name, so when lists are merged, activities of
	    	// one app count as the same target. The views show the icon drawable set next, rather
	    	// than the -1 resource, whenever that drawable is non-null.
	    	ShareIntentTarget target = new ShareIntentTarget(ri.activityInfo.applicationInfo.packageName, ri.loadLabel(pm).toString(), -1, mimeType);
	    	target.setIcon(ri.loadIcon(pm));
	    	target.setActivityName(ri.activityInfo.name);
	    	target.setPackageName(ri.activityInfo.packageName);
	    	result.add(target);
	    }
			    
	    return result;
	}
	
	private ShareTarget findTargetById(String identifier) {
		ShareTarget result = null;
		for (ShareTarget target : targets) {
			if (target.getId().equals(identifier)) {
				result = target;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns
	 * 	all intents, supporting one of the mimeType, based on the exportFormat.
	 * @param exportFormat
	 * @return
	 */
	public List<ShareTarget> resolveTargets(ExportFormat exportFormat) {
		// Any file type.
		targets = queryTargets("application/*");
		
		// Check compatibility.
		if (exportFormat.getExtension().compareTo("pdf") == 0) {

		}
		if (exportFormat.getExtension().compareTo("mp4") == 0) {
			mergeTargets(queryTargets("video/*"));
		}
		if (exportFormat.getExtension().compareTo("gif") == 0) {
			mergeTargets(queryTargets("image/*"));
		}
		if (exportFormat.getExtension().compareTo("export") == 0) {

		}		
		
		if (exportFormat.getExtension().compareTo("stopmotionstudiomobile") == 0) {
			
		}				
		if (exportFormat.getExtension().compareTo("mp4") != 0 && exportFormat.getExtension().compareTo("gif") != 0) {
			
		}
		if (exportFormat.getExtension().compareTo("mp4") == 0) {
			
		}
		
		return targets;
	}
	
	public List<ShareTarget> defaultTargets(ExportFormat exportFormat) {
		List<ShareTarget> result = new ArrayList<ShareTarget>();

		result.add(new SaveToDeviceTarget());
		// Every format gets the save-to-device target first; only pdf exports also get the PDF
		// target.
		if (exportFormat.getExtension().compareTo("pdf") == 0) {
			result.add(new PdfExportTarget());
		}
		return result;
	}
}
