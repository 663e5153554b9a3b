/*
 * Exports a project as a PDF flipbook. Up to the first 35 timeline frames are rendered to bitmaps,
 * scaled to the export size, and each drawn over a full page of a small landscape print document.
 * doInBackground hands the first render task to renderPdf, which reuses an existing output file
 * when isOutputValid accepts it. getOptions offers the single flipbook format.
 */
package app.export;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.media.ThumbnailUtils;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.media.AppLogger;
import app.media.CodedException;
import app.media.Localizer;
import app.media.MediaFileManager;
import app.media.ResolutionPresets;
import app.media.Size2;
import com.welvilin.stopmotionstudio.frameeditor.FrameImageProducer;
import stopmotion.project.Frame;
import stopmotion.project.Project;

public class PdfExportTask extends BaseRenderer {

    @TargetApi(21)
    private String renderPdf(Project p, ExportFormat format) {
        try {
            String ext = format.getExtension();

            String fileName = String.format("%s.%s", MediaFileManager.getInstance().sanitizeFileName(p.getName()), ext);
            File output = new File(getRenderFolder(p), fileName);

            if(isOutputValid(format, output.getPath(), p))
                return output.getPath();

            ForegroundFrameRenderer foregroundFrameRenderer = new ForegroundFrameRenderer(p);
            foregroundFrameRenderer.setFilter(p.getMovieFilter());
            List<Frame> frames = timelineFrames(p);

            try (FileOutputStream outputStream = new FileOutputStream(output)) {


                // MediaSize dimensions are in mils, so each page is 3.5 by 2 inches. That is
                // already wider than tall, and the page canvas measures it as 252 by 144 points.
                PrintAttributes printAttrs = new PrintAttributes.Builder()
                        .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                        .setMediaSize(new PrintAttributes.MediaSize("flipbook_size","flipbook_size",3500,2000).asLandscape())
                        .setResolution(new PrintAttributes.Resolution("flipbook", "acme_flipbook", 300, 300))
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                        .build();

                PrintedPdfDocument pdfDocument = new PrintedPdfDocument(null, printAttrs);
                try {

                    // Caps the flipbook at 35 pages; a shorter timeline uses all its frames.
                    int maxPages = frames.size() <= 35 ? frames.size() : 35;
                    for (int i = 0; i < maxPages; i++) {
                        if(isCancelled())
                            return null;

                        Frame frame = frames.get(i);
                        AppLogger.logErrorf("Render frame %d - %s", i, frame.getFrameId());

                        // Progress is published on every tenth frame, and only when a listener is
                        // set.
                        if((i % 10 == 0) && this.listener != null)
                            this.publishProgress((float)i / frames.size());
                        Bitmap output_bitmap = foregroundFrameRenderer.renderFrame(frame, FrameImageProducer.ImageProducerType.ImageProducerTypeFrame, format.getSize(), i, maxPages);

                        // A frame that renders to null gets no page, and later pages still use
                        // their frame index as page number.
                        if(output_bitmap != null) {
                            if (!format.getSize().isEqualTo(new Size2(output_bitmap.getWidth(), output_bitmap.getHeight()))) {
                                output_bitmap = ThumbnailUtils.extractThumbnail(output_bitmap, (int) format.getSize().getWidth(), (int) format.getSize().getHeight());
                            }

                            PdfDocument.Page page = pdfDocument.startPage(i);
                            output_bitmap.setDensity(320);

                            // The destination rectangle covers the whole page canvas, so the
                            // bitmap is stretched to the page whatever its aspect ratio.
                            Rect rect = new Rect(0, 0, page.getCanvas().getWidth(), page.getCanvas().getHeight());

                            page.getCanvas().drawBitmap(output_bitmap, null, rect, null);
                            pdfDocument.finishPage(page);

                            output_bitmap.recycle();
                        }
                    }


                    // The document is written only after all pages are finished. close in finally
                    // frees it even when writing fails.
                    pdfDocument.writeTo(outputStream);
                } finally {
                    pdfDocument.close();
                }


                return output.getPath();
            }

        } catch(CodedException e) {
            this.error = e;
        }
        catch (Exception e) {
            AppLogger.logException(e);
        }
        return null;
    }
    
    @Override
    protected String doInBackground(RenderTask... renderTask) {
        // Only the first task passed in is rendered.
        RenderTask task = renderTask[0];
        return this.renderPdf(task.getProject(), task.getOption());
    }

    @Override
    public List<ExportFormat> getOptions() {
        List<ExportFormat> options = new ArrayList<>();

        // The only option is a flipbook at the sd360 preset with a pdf extension.
        ExportFormat flipbook = new ExportFormat(Localizer.translate("Flipbook"), ResolutionPresets.sd360(), "pdf", "application.pdf");
        options.add(flipbook);


        return options;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
