/*
 * Runs an export in the background through AsyncTask: a subclass's doInBackground turns a
 * RenderTask into an output path, or into null on failure. Progress values reach the listener on
 * the UI thread, and onPostExecute reports completion or failure unless the task was cancelled.
 * Output goes under a "rendercache" folder in the external cache directory, with one subfolder per
 * project name, and isOutputValid lets a subclass reuse an earlier file. The error field carries a
 * failure from the background thread to whoever reads it after the task ends.
 */
package app.export;

import android.os.AsyncTask;

import java.io.File;
import java.util.List;

import app.media.AppLogger;
import app.media.CodedException;
import app.media.MediaFileManager;
import stopmotion.project.Frame;
import stopmotion.project.Project;

public abstract class BaseRenderer extends AsyncTask<RenderTask, Float, String>
{
    public interface RenderListener
    {
        void onRenderComplete(String path);
        void onRenderFailed();
        void onProgress(float value);
    }

    /**
     * Volatile because doInBackground writes it on the worker thread and other threads read it
     * afterwards.
     */
    public volatile Exception error;

    protected RenderListener listener;

    /**
     * Deletes the cache root with every project's render folder in it. Any exception, including a
     * missing external storage from getCacheRoot, is only printed, so callers never see a failure.
     */
    public static void clearCache()
    {
        try
        {
            String cacheRoot            = getCacheRoot();
            MediaFileManager.getInstance().deleteRecursively(new File(cacheRoot));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Throws a CodedException when there is no external cache directory, so no render folder can
     * be made without external storage.
     */
    private static String getCacheRoot() throws CodedException
    {
        File cacheDir = MediaFileManager.getInstance().getExternalCacheDirectory();
        if (cacheDir == null)
        {
            throw new CodedException("External storage not available.",
                    "CARenderer", 59);
        }
        return new File(cacheDir.getPath(), "rendercache").getPath();
    }

    /**
     * The file was written after the project's last change. The project keeps its modification
     * date in whole seconds, so only a file of a later second is known to be newer.
     */
    protected boolean isOutputValid(ExportFormat option, String path, Project project)
    {
        File file = new File(path);
        // Example: a file written at 10.900 s after a project change at 10.200 s gives 10 > 10,
        // which is false, so the output is rendered again.
        if (file.exists() && file.lastModified() / 1000 > project.getDateModified().getTime() / 1000)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Returns the first entry of getOptions, or null when the list is null or empty.
     */
    public ExportFormat getDefaultOption()
    {
        List<ExportFormat> options = getOptions();
        if (options != null && options.size() > 0)
        {
            return options.get(0);
        }
        return null;
    }

    public abstract List<ExportFormat> getOptions();

    /**
     * The frames of the movie in play order, each repeated by its duration, without the capture
     * frame.
     */
    protected static List<Frame> timelineFrames(Project project)
    {
        List<Frame> frames = project.getFrameList().getExpandedFrames();
        frames.removeIf(frame -> frame.getType() == Frame.FrameType.FrameTypeCapture);
        return frames;
    }

    public String getRenderFolder(Project project) throws CodedException
    {
        // The folder is keyed by the raw project name, so projects with the same name share one
        // folder. The result of mkdirs is not checked.
        String            		cacheRoot	= getCacheRoot();
        File outputPath = new File(cacheRoot, project.getName());
        outputPath.mkdirs();

        AppLogger.logError("Use rendercache folder:" + outputPath.getPath());
        return outputPath.getPath();
    }

    public void setListener(RenderListener listener)
    {
        this.listener = listener;
    }

    /**
     * Any cancellation wipes the whole cache, including other projects' finished renders, so their
     * next isOutputValid check fails and they are rendered again.
     */
    @Override
    protected void onCancelled()
    {
        clearCache();
        super.onCancelled();
    }

    @Override
    protected String doInBackground(RenderTask... params)
    {
        // This default produces null, which onPostExecute reports as a failure.
        return null;
    }

    /** Tells the listener the output path, or the failure (a null result); a cancelled task tells nothing. */
    @Override
    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);

        if (isCancelled())
        {
            return;
        }

        // A null result means failure; subclasses put the reason in error before returning.
        if (listener != null && result == null)
        {
            listener.onRenderFailed();
            return;
        }

        if (listener != null && result != null)
        {
            listener.onRenderComplete(result);
        }
    }

    @Override
    protected void onProgressUpdate(Float... values)
    {
        super.onProgressUpdate(values);
        if (listener != null)
        {
            // Only the first value is forwarded; every publishProgress call in these renderers
            // passes a single value.
            listener.onProgress(values[0]);
        }
    }
}
