package com.welvilin.stopmotionstudio.frameeditor;

import android.os.AsyncTask;

import app.media.AppLogger;
import app.media.ObjectRegistry;

import stopmotion.project.Frame;
import stopmotion.project.Project;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for pasteing frames.
 */
class FramePasteboard {
    /**
     * Paste the frames of the pasteboard into a project.
     *
     * @param project project which receives the frames.
     * @param listener actions to be performend after copying and during.
     */
    AsyncTask copyFramesInBackground(Project project, CopyListener listener) {
        // The task runs on the default AsyncTask executor. The listener's onStart runs before this
        // returns, and progress and finish callbacks arrive on the main thread.
        return new CopyFramesTask(project, listener).execute();
    }

    /**
     * Get the number of frames in the pasteboard.
     * @return a number.
     */
    int getPasteboardFrameCount() {
        // Pasteboard contents live in the shared ObjectRegistry under one key. No entry means an
        // empty pasteboard, so the count is 0.
        if (ObjectRegistry.getInstance().hasKey("com.welvilin.funapps.stopmotion_6")) {
            final Map<String, Object> mObjectReg = (Map<String, Object>) ObjectRegistry.getInstance().get("com.welvilin.funapps.stopmotion_6");
            final ArrayList<Frame> mFrameList = (ArrayList<Frame>) mObjectReg.get("UIPASTEBOARD_FRAMES");
            if (mFrameList != null) {
                return mFrameList.size();
            }
        }
        return 0;
    }

    /**
     * Check if a frame is in the pasteboard.
     * @param iFrame frame to check.
     * @return true if frame is in the pasteboard.
     */
    boolean containsFrame(final Frame iFrame) {
        if (ObjectRegistry.getInstance().hasKey("com.welvilin.funapps.stopmotion_6")) {
            final Map<String, Object> mObjectReg = (Map<String, Object>) ObjectRegistry.getInstance().get("com.welvilin.funapps.stopmotion_6");
            final ArrayList<Frame> mFrameList = (ArrayList<Frame>) mObjectReg.get("UIPASTEBOARD_FRAMES");
            for (Frame item : mFrameList) {
                // Frames match by id only.
                if (iFrame.getFrameId().compareTo(item.getFrameId()) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copy a list of frames to the pasteboard
     *
     * @param project frame owner.
     * @param items frames to be pasted.
     */
    void copyFrames(Project project, List<Frame> items) {
        // Each copy replaces the whole registry entry, so earlier pasteboard contents are dropped.
        // The list itself is put into the map.
        final Map<String, Object> mObjectReg = new HashMap<>();
        mObjectReg.put("UIPASTEBOARD_FRAMES", items);
        // The source project path is kept so a paste into another project can read the frame files
        // from where they were copied.
        mObjectReg.put("UIPASTEBOARD_LOCATION", project.getPath());
        ObjectRegistry.getInstance().put(mObjectReg, "com.welvilin.funapps.stopmotion_6");
    }

    public interface CopyListener {
        /**
         * Called before copy.
         */
        void onStart();

        /**
         * Called when copy finish.
         * @param copiedFrames copied frames.
         */
        void onFinish(List<Frame> copiedFrames);

        /**
         * Called while copying.
         * @param progress progress
         */
        void onProgress(float progress);
    }

    /**
     * Task to paste the frames of the pasteboard into a project.
     */
    private static class CopyFramesTask extends AsyncTask<Void, Float, List<Frame>> {
        private final Project project;
        private final CopyListener listener;

        CopyFramesTask(Project project, CopyListener listener) {
            this.project = project;
            this.listener = listener;
        }

        @Override
        protected List<Frame> doInBackground(Void... params) {
            final List<Frame> copiedFrames = new ArrayList<>();
            final Map<String, Object> mObjectReg = (Map<String, Object>) ObjectRegistry.getInstance().get("com.welvilin.funapps.stopmotion_6");
            // Without a stored location, or when the paths match ignoring case, the target project
            // is also the source.
            String mProjectPath = (String) mObjectReg.get("UIPASTEBOARD_LOCATION");
            Project mFromProject = project;

            if (mProjectPath != null) {
                if (mProjectPath.compareToIgnoreCase(project.getPath()) != 0) {
                    mFromProject = new Project(mProjectPath);
                }
            }
            if (mFromProject == null) {
                AppLogger.logError("Source project cannot be found!");
                return copiedFrames;
            }
            final ArrayList<Frame> mFrameList = (ArrayList<Frame>) mObjectReg.get("UIPASTEBOARD_FRAMES");
            int copyCount = 0;
            for (Frame frame : mFrameList) {
                // File names are rewritten by putting the duplicate's frame id in place of the
                // source frame id.
                final Frame duplicateFrame = frame.duplicate();

                // Get all files for this frame.
                boolean fileExist = true;
                // A missing file stops the scan for this frame and leaves the frame out of the
                // result. Files already added before the break stay in the target project.
                for (String fileName : mFromProject.listFiles(frame.getFrameId())) {
                    File fromFile = mFromProject.getFile(fileName);
                    if (fromFile.exists()) {
                        String newName = fileName.replace(frame.getFrameId(), duplicateFrame.getFrameId());
                        try {
                            // An I/O failure is printed, and the frame is left out of the
                            // result.
                            project.addFile(fromFile, newName);
                        } catch (IOException e) {
                            e.printStackTrace();
                            fileExist = false;
                            break;
                        }
                    } else {
                        AppLogger.logError("File has been deleted.");
                        fileExist = false;
                        break;
                    }
                }

                // Copy audio file
                if (fileExist && frame.getAudio() != null) {
                    File fromFile = mFromProject.getFile(frame.getAudio().getFileName());
                    try {
                        // The audio file keeps its original name, unlike the frame files.
                        project.addFile(fromFile, frame.getAudio().getFileName());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fileExist) {
                    copiedFrames.add(duplicateFrame);
                }
                // Skipped frames count toward progress too, so progress reaches 1.0 after the last
                // frame; 3 of 4 frames gives 0.75.
                copyCount++;
                publishProgress((float) copyCount / mFrameList.size());
            }
            return copiedFrames;
        }

        @Override
        protected void onPreExecute() {
            if (listener != null) {
                listener.onStart();
            }
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            if (listener != null) {
                listener.onProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(List<Frame> frames) {
            // The listener gets no finish callback once the task is cancelled.
            if(isCancelled()) {
                return;
            }
            if (listener != null) {
                listener.onFinish(frames);
            }
        }
    }


}
