/*
 * A pinned share target that copies the exported file into the public Downloads folder and shows a
 * toast with the outcome. On Android 10 and later it writes through the MediaStore Downloads
 * collection. Earlier versions write into the Downloads directory directly and then ask the media
 * scanner to index the new file. The listener is told the share is complete after either outcome.
 */
package app.share;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.welvilin.remotecamera.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

import app.export.ExportFormat;
import app.media.AppLogger;
import app.media.Localizer;
import app.media.MediaFileManager;
import stopmotion.project.Project;

/**
 * Pinned target that copies the exported file into the device's Downloads folder, where other
 * apps and a computer connected by cable find it. Offered for every format.
 */
public class SaveToDeviceTarget extends ShareTarget {

	public SaveToDeviceTarget() {
		// Uses the MIME wildcard because it accepts every format.
		super("savetodevice", Localizer.translate("Save to Device"), R.drawable.ic_save_to_device, "*/*");
		this.pinned = true;
	}

	@Override
	public boolean matchesFormat(String format) {
		// Accepts any format string, so this target is offered for every export.
		return true;
	}

	@Override
	public void perform(Context context, Project project, ExportFormat format, String url) {
		File file = new File(url);
		try {
			// From Android 10 on, the file goes through MediaStore rather than a raw path.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
				values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(format));
				// A relative path under shared storage: the entry lands in Downloads with the
				// given display name and type.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
				ContentResolver resolver = context.getContentResolver();
				Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
				// The insert returns the content URI of the new entry; the bytes are written
				// through the resolver's output stream.
				copy(file, resolver.openOutputStream(uri));
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				// The result of mkdirs is not checked; it returns false when the folder already
				// exists.
				dir.mkdirs();
				// Passes the wanted path to getUniqueFilePath and uses its result as the file name
				// inside Downloads.
				String name = MediaFileManager.getInstance().getUniqueFilePath(new File(dir, file.getName()).getPath());
				File destination = new File(dir, name);
				copy(file, new FileOutputStream(destination));
				// Indexes the new file so that gallery, file manager and computer connections can
				// see it.
				MediaScannerConnection.scanFile(context, new String[] {destination.getPath()}, null, null);
			}
			Toast.makeText(context, Localizer.translate("The file has been saved to the Downloads folder."), Toast.LENGTH_LONG).show();
		} catch (Exception ex) {
			AppLogger.logException(ex);
			Toast.makeText(context, Localizer.translate("The file could not be saved."), Toast.LENGTH_LONG).show();
		}

		// Runs after success and after failure alike, so the share flow always closes.
		if (listener != null) {
			listener.onComplete(url);
		}
	}

	private static void copy(File file, OutputStream os) throws Exception {
		// copyStream closes both streams.
		MediaFileManager.getInstance().copyStream(new FileInputStream(file), os);
	}

	private static String mimeTypeOf(ExportFormat format) {
		// Maps the format's UTI to a MIME type for the MediaStore entry. For example, "image.gif"
		// gives image/gif; any UTI not listed gives application/zip.
		switch (format.getUti()) {
			case "public.mpeg-4":
				return "video/mp4";
			case "image.gif":
				return "image/gif";
			case "application.pdf":
				return "application/pdf";
			case "com.welvilin.stopmotion.archive":
				return "application/octet-stream";
			default:
				return "application/zip";
		}
	}
}
