/*
 * Zips the regular files at the top of the project folder into one archive in the render folder,
 * named after the sanitized project name plus the option's extension. getOptions offers the single
 * archive option. doInBackground passes the task's project and option to renderArchive, which
 * streams each file into its own entry, reports progress and stops on cancel. Failures are stored
 * in the inherited error field, and the method then returns a null path.
 */
package app.export;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.media.AppLogger;
import app.media.CodedException;
import app.media.Localizer;
import app.media.MediaFileManager;
import app.media.ResolutionPresets;
import app.media.Size2;
import stopmotion.project.Project;

/**
 * Exports the project as a .stopmotionstudiomobile archive: the files of the project folder
 * zipped at the root of the archive, the form the import extracts and opens as a project folder.
 */
public class ArchiveRenderer extends BaseRenderer
{
    /**
     * Only the first task of the varargs is rendered.
     */
    @Override
    protected String doInBackground(RenderTask... params)
    {
        RenderTask renderTask = params[0];
        return renderArchive(renderTask.getProject(), renderTask.getOption());
    }

    @Override
    public List<ExportFormat> getOptions()
    {
        List<ExportFormat> options = new ArrayList<ExportFormat>();

        String title = Localizer.translate("Project Archive");
        // The empty size reflects that an archive has no picture dimensions.
        Size2 size = ResolutionPresets.empty();
        String extension = "stopmotionstudiomobile";
        String uti = "com.welvilin.stopmotion.archive";
        options.add(new ExportFormat(title, size, extension, uti));

        return options;
    }

    private String renderArchive(Project project, ExportFormat format)
    {
        try
        {
            String outputFileName = String.format("%s.%s",
                    MediaFileManager.getInstance().sanitizeFileName(project.getName()),
                    format.getExtension());
            File outputFile = new File(getRenderFolder(project), outputFileName);

            // The project may have changed since the last export, so the archive is always
            // written anew.
            File[] files = new File(project.getPath()).listFiles();
            // listFiles gives null when the path is not a readable folder; an empty array then
            // still produces a valid, empty archive.
            if (files == null)
            {
                files = new File[0];
            }

            ZipOutputStream outputStream = new ZipOutputStream(new FileOutputStream(outputFile));
            try
            {
                // One 8 KB buffer is reused for every file copied.
                byte[] buffer = new byte[8192];
                for (int i = 0; i < files.length; i++)
                {
                    if (isCancelled())
                    {
                        return null;
                    }
                    // Progress is published every tenth file as a fraction: at i = 20 of 50 files
                    // it reports 0.4.
                    if (listener != null && (i % 10) == 0)
                    {
                        publishProgress((float) i / files.length);
                    }
                    // Subfolders are skipped, not descended into, so only top-level files reach
                    // the archive.
                    if (!files[i].isFile())
                    {
                        continue;
                    }

                    // Using the bare file name puts each entry at the archive root.
                    outputStream.putNextEntry(new ZipEntry(files[i].getName()));
                    FileInputStream in = new FileInputStream(files[i]);
                    try
                    {
                        int len;
                        while ((len = in.read(buffer)) > 0)
                        {
                            outputStream.write(buffer, 0, len);
                        }
                    }
                    finally
                    {
                        // The input is closed before closeEntry, even when copying throws.
                        in.close();
                    }
                    outputStream.closeEntry();
                }
            }
            finally
            {
                // Also runs on cancel and on failure, so the output file is released whenever the
                // stream was opened.
                outputStream.close();
            }
            return outputFile.getPath();
        }
        catch (CodedException ex)
        {
            // A CodedException keeps its own code; anything else is logged and wrapped below.
            error = ex;
        }
        catch (Exception ex)
        {
            AppLogger.logException(ex);
            error = new CodedException(ex.getLocalizedMessage(), "CAExportArchiveRenderer", 62, ex);
        }
        return null;
    }
}
