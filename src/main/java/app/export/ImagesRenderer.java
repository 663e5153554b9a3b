/*
 * Exports a project's frame images as one zip archive. doInBackground passes the task's project
 * and format to renderImages. That method reuses a zip that is newer than the project; otherwise
 * it copies each non-capture frame's JPEG from the project folder into a numbered entry. Failures
 * are stored in error and give a null result. The single format this renderer offers is matched by
 * its uti in RendererRegistry.
 */
package app.export;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.media.AppLogger;
import app.media.CodedException;
import app.media.Localizer;
import app.media.MediaFileManager;
import app.media.ResolutionPresets;
import app.media.Size2;
import stopmotion.project.Frame;
import stopmotion.project.FrameList;
import stopmotion.project.Project;

public class ImagesRenderer extends BaseRenderer
{
    @Override
    protected String doInBackground(RenderTask... params)
    {
        RenderTask renderTask = params[0];
        return renderImages(renderTask.getProject(), renderTask.getOption());
    }

    @Override
    public List<ExportFormat> getOptions()
    {
        List<ExportFormat> options = new ArrayList<ExportFormat>();

        String title = Localizer.translate("All Images");
        // The size travels with the format, but renderImages never reads it.
        Size2 size = ResolutionPresets.fullHd();
        String extension = "zip";
        String uti = "com.welvilin.stopmotion.all-images";
        ExportFormat option = new ExportFormat(title, size, extension, uti);
        options.add(option);

        return options;
    }


    private String renderImages(Project project, ExportFormat expportFomat)
    {
        try
        {
            // create the output file name
            String outputFileName = String.format("%s.%s",
                    MediaFileManager.getInstance().sanitizeFileName(project.getName()),
                    expportFomat.getExtension());

            File outputFile = new File(getRenderFolder(project), outputFileName);

            // render is already done?
            if (isOutputValid(expportFomat, outputFile.getPath(), project))
            {
                return outputFile.getPath();
            }

            File projectFolder = new File(project.getPath());

            FileOutputStream fos = new FileOutputStream(outputFile);
            ZipOutputStream outputStream = new ZipOutputStream(fos);

            FrameList frameList = project.getFrameList();
            for (int i=0;i<frameList.getFrameCount(); i++)
            {
                // Checked before each frame. The partial zip is closed and left on disk; the cache
                // wipe in BaseRenderer.onCancelled then removes it.
                if(isCancelled())
                {
                    outputStream.close();
                    return null;
                }

                Frame frame = frameList.getFrame(i);
                AppLogger.logErrorf("Render frame %d - %s", i, frame.getFrameId());
                // Reports about every tenth index, and only when a listener is set. Example: i =
                // 20 of 50 frames publishes 0.4.
                if(listener != null && (i % 10) == 0)
                {
                    publishProgress((float)i / (float)frameList.getFrameCount());
                }

                if (frame.getType() == Frame.FrameType.FrameTypeCapture)
                {
                    continue;
                }

                String imgFileName  = String.format(Locale.US, "frame-%s.jpg", frame.getFrameId());
                File imageFile    = new File(projectFolder, imgFileName);

                // Named by the list index, zero-padded to five digits, so entries sort in play
                // order. Skipped frames leave gaps, e.g. frame-00000.jpg then frame-00002.jpg.
                String entryName = String.format(Locale.US, "frame-%05d.jpg", i);

                // A frame whose image file is missing is skipped without an error.
                if (! imageFile.exists())
                {
                    continue;
                }

                int len;

                // Read the data from the file.
                byte buffer[]   = new byte[1024];

                FileInputStream fin = new FileInputStream(imageFile);
                ZipEntry ze= new ZipEntry(entryName);
                outputStream.putNextEntry(ze);

                // Copies in 1024-byte chunks until read returns -1 at the end of the file.
                while ((len=fin.read(buffer)) > 0)
                {
                    outputStream.write(buffer, 0, len);
                }

                outputStream.closeEntry();
                fin.close();
            }
            outputStream.close();
            return outputFile.getPath();
        }
        catch (CodedException ex)
        {
            // A CodedException, such as the one from getRenderFolder, is kept as it is; any other
            // exception is logged and wrapped.
            error = ex;
        }
        catch (Exception ex)
        {
            AppLogger.logException(ex);
            error = new CodedException(ex.getLocalizedMessage(),
                    "CAExportAllImagesRenderer",136, ex);
        }
        return null;

    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
    }
}
