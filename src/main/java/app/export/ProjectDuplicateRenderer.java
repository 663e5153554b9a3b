/*
 * Duplicates a project as an export. It makes a new project folder, copies the source folder's
 * contents into it, opens the copy as a Project and registers it with the library, returning the
 * new folder path. getDefaultOption returns null, so RendererRegistry.getAllOptions lists no entry
 * for it, while findRendererFor still finds it through its uti. Any failure is logged, stored in
 * error and gives a null result.
 */
package app.export;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.media.AppLogger;
import app.media.CodedException;
import app.media.Localizer;
import app.media.MediaFileManager;
import app.media.ResolutionPresets;
import app.media.Size2;
import stopmotion.project.LibraryManager;
import stopmotion.project.Project;

public class ProjectDuplicateRenderer extends BaseRenderer
{
    @Override
    public ExportFormat getDefaultOption()
    {
        // A null keeps this renderer out of the registry's list of default options.
        return null;
    }

    @Override
    protected String doInBackground(RenderTask... params)
    {
        RenderTask renderTask = params[0];
        return duplicateProject(renderTask.getProject(), renderTask.getOption());
    }

    @Override
    public List<ExportFormat> getOptions()
    {
        List<ExportFormat> options = new ArrayList<ExportFormat>();

        String title = Localizer.translate("Duplicate Project");
        // An empty size, since a duplicate involves no image output.
        Size2 size = ResolutionPresets.empty();
        String extension = "stopmotionstudiomobile";
        String uti = "com.welvilin.stopmotion.duplicate_project";
        ExportFormat option = new ExportFormat(title, size, extension, uti);
        options.add(option);

        return options;
    }

    private String duplicateProject(Project project, ExportFormat expportFomat)
    {
        try
        {
            String copyProjectPath  = Project.createProjectFolder(project.getName());
            File sourceFolder       = new File(project.getPath());
            File destFolder         = new File(copyProjectPath);
            // The copy is a full copy of the folder's files, so the new Project opens with the
            // source's contents.
            MediaFileManager.getInstance().copyFolderContents(sourceFolder.getPath(), destFolder.getPath());

            Project copyProject = new Project(copyProjectPath);
            String projectName = project.getName();
            // the computed name is not applied to the copy
            String newProjectName = project.getName();

            // Only names longer than three characters are examined. Example: "Film" becomes "Film
            // (1)", and "Clip(3)" becomes "Clip (4)".
            if (projectName.length() > 3)
            {
                // format: NAME (1)
                char c23 = projectName.charAt(projectName.length() - 3);
                char c2 = projectName.charAt(projectName.length() - 2);    // number
                char c3 = projectName.charAt(projectName.length() - 1);

                // Only a single digit between parentheses at the very end counts as a counter; any
                // other ending gets " (1)" appended.
                if (!Character.isDigit(c2) || c23 != '(' || c3 != ')')
                {
                    newProjectName = String.format("%s (%d)", projectName, 1);
                } else
                {
                    AppLogger.logError("Change name.");
                    // Converts the digit character to its value, e.g. '3' gives 3.
                    int number = c2 - '0';
                    newProjectName = String.format("%s (%d)", projectName.substring(0, projectName.length() - 3), number + 1);
                }
            }
            // Registered only after the copy succeeds; an exception before this point leaves the
            // library unchanged.
            LibraryManager.getInstance().addProject(copyProject);
            return copyProjectPath;
        }
        catch (Exception ex)
        {
            AppLogger.logException(ex);
            error = new CodedException(ex.getMessage(), "CAExportProjectRenderer",
                    98, ex);
        }
        return null;
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
    }
}
