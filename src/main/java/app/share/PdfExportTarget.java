/*
 * A pinned share target that sends the rendered PDF file to the system print service, from which
 * it can be printed or saved. The file is passed to the printer unchanged: the nested adapter
 * reports a document layout and then streams the whole file on every write request.
 */
package app.share;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import com.welvilin.remotecamera.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import app.export.ExportFormat;
import app.media.AppLogger;
import app.media.Localizer;
import app.media.MediaFileManager;
import stopmotion.project.Project;

/**
 * Pinned target offered for the PDF flip book only: hands the rendered PDF to the system's print
 * service, so the pages can be printed or saved as a PDF document.
 */
public class PdfExportTarget extends ShareTarget {

	public PdfExportTarget() {
		// Registers under the id "print" with the translated title, the print icon and the PDF
		// MIME type.
		super("print", Localizer.translate("Print"), R.drawable.ic_print, "application/pdf");
		this.pinned = true;
	}

	@Override
	public boolean matchesFormat(String format) {
		// Offers this target only for the UTI string "application.pdf", not for a MIME type.
		return format.equals("application.pdf");
	}

	@Override
	public void perform(Context context, Project project, ExportFormat format, String url) {
		File file = new File(url);
		PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
		if (printManager != null) {
			// The print job is named after the project. Null attributes let the print service
			// choose its defaults.
			printManager.print(project.getName(), new PdfFileAdapter(file), null);
		}

		// PrintManager.print returns once the job is handed over, so the listener fires before
		// printing finishes. It also fires when there is no print service.
		if (listener != null) {
			listener.onComplete(url);
		}
	}

	/**
	 * Passes the already laid out PDF file through unchanged.
	 */
	static class PdfFileAdapter extends PrintDocumentAdapter {
		private final File file;

		PdfFileAdapter(File file) {
			this.file = file;
		}

		@Override
		public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
			if (cancellationSignal.isCanceled()) {
				callback.onLayoutCancelled();
				return;
			}
			// No page count is set, so the page count is left unknown.
			PrintDocumentInfo info = new PrintDocumentInfo.Builder(file.getName())
					.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
					.build();
			// Reports a change whenever the attributes differ, so the print service asks for a
			// fresh write.
			callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
		}

		@Override
		public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
			try {
				// Copies the entire file whatever page range was asked for, which is why ALL_PAGES
				// is reported back.
				MediaFileManager.getInstance().copyStream(new FileInputStream(file), new FileOutputStream(destination.getFileDescriptor()));
				callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
			} catch (Exception ex) {
				AppLogger.logException(ex);
				// Any failure, including a missing file, is logged and reported to the print
				// service with its message.
				callback.onWriteFailed(ex.getLocalizedMessage());
			}
		}
	}
}
