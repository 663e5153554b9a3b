/*
 * A stop-motion frame editor screen: it loads the shared project, binds the preview, frame strip,
 * timeline, live camera and onion-skin views to it, and turns button taps, key presses, popover
 * menus and broadcasts into frame edits, captures, imports and playback. Every edit goes through
 * one path: it registers its inverse with the UndoManager, changes the frame list, updates the
 * strip, re-checks which buttons are enabled, then saves (refreshEditor/saveAndRefresh). Gating is
 * central: each action first asks isActionAllowed, which refuses everything while a configuration
 * panel is open and everything but play while playing. Imports run as AsyncTasks that hold the
 * activity only weakly and hand results back through insertFrames or addAudioFile. Broadcast
 * observers are added in onStart and removed in onStop, and a 100 ms Timer drives the capture
 * countdown from onCreate until onDestroy.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.capture.CACaptureButton;
import com.welvilin.stopmotionstudio.capture.CACaptureControls;
import com.welvilin.stopmotionstudio.capture.CACaptureView;
import com.welvilin.stopmotionstudio.capture.CAOnionskinController;
import com.welvilin.stopmotionstudio.capture.CaptureConfiguration;
import com.welvilin.stopmotionstudio.capture.CaptureSource;
import com.welvilin.stopmotionstudio.frameeditor.audio.audioeditor.AudioEditorPanel;
import com.welvilin.stopmotionstudio.frameeditor.projectsettings.ProjectSettingsConfiguration;
import com.welvilin.stopmotionstudio.painter.CAAnimationGuideEditorActivity;
import com.welvilin.stopmotionstudio.painter.CAProjectPainterActivity;
import com.welvilin.stopmotionstudio.store.StoreManager;
import com.welvilin.stopmotionstudio.store.StoreView;
import com.welvilin.stopmotionstudio.ui.CATextButton;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationView;
import com.ryanharter.android.tooltips.ToolTipLayout;

import stopmotion.project.Frame;
import stopmotion.project.FrameList;
import stopmotion.project.Project;

import app.media.AppContextHolder;
import app.media.AppLogger;
import app.media.AppUtils;
import app.media.BroadcastHelper;
import app.media.Cancelable;
import app.media.DeviceInfo;
import app.media.FeedbackHelper;
import app.media.FocusPoint;
import app.media.FrameRange;
import app.media.Localizer;
import app.media.MediaFileManager;
import app.media.PreferenceStore;
import app.media.ResolutionPresets;
import app.media.Size2;
import app.media.SoundEffectPlayer;
import app.media.SyncObjectRegistry;
import app.media.UndoManager;
import app.media.ZipExtractor;

import dialog.AlertDialogBuilder;
import dialog.DialogHelper;
import dialog.ToolTipHelper;

import app.audio.AacEncoder;
import app.audio.AudioClip;
import app.audio.AudioController;
import app.audio.AudioDecoder;
import app.audio.AudioFileUtils;
import app.audio.AudioMuxer;

import properties.PropertyMap;
import app.export.BaseRenderer;
import app.share.ShareView;
import app.imagepicker.ImagePickerView;
import menu.PopoverMenu;
import menu.PopoverMenuItem;
import popover.Popover;
import app.timer.TimerConfiguration;
import timer.TimerConfig;
import content.ContentUriResolver;
import hold.HoldConfiguration;
import editmenu.FrameEditMenuView;
import app.ui.audiorecorder.AudioRecorderView;
import analytics.AnalyticsTracker;
import audio.chooser.AudioSelectionView;
import ui.theme.ThemeSelectionView;
import help.HelpManagerView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class CAFrameEditorActivity extends AppCompatActivity
{
    /**
     * Taken from SyncObjectRegistry under "CAProject" in onCreate; nearly every method reads its
     * frame list, and the import tasks reach it through their weak parent reference.
     */
    private Project project;

    /**
     * Renders a bitmap into all image variants of a frame (renderAllTypes); used for captures,
     * imports, themes and undo restores.
     */
    private FrameImageProducer frameImageProducer;

    /**
     * Live camera view; its listener hands each captured bitmap to addCapturedFrame, and its ready
     * state gates the "capture" action.
     */
    private CACaptureView captureView;

    /**
     * True between onAddCaptureButtonOnClick and onBackFromCaptureButtonClick; it makes Back leave
     * capture mode instead of closing the editor and lets the volume keys act as a shutter.
     */
    private boolean captureModeActive;

    /**
     * Set by startCountdown and cleared by stopCapture; updateCountdown advances only while it is
     * true, and a second capture press while true cancels the countdown.
     */
    private boolean countdownRunning;

    /**
     * Records whether the timeline or the frame-by-frame strip is in front; toggleTimelineView
     * flips it, and saveAndRefresh reloads the timeline right away only when it is visible.
     */
    private boolean timelineVisible;

    private ImageButton addMediaButton;

    private ImageButton explorerButton;

    private ImageButton backwardButton;

    private CACaptureControls captureControls;

    private ImageButton forwardButton;

    private ImageButton voiceOverButton;

    private ImageButton backButton;

    private ImageButton settingsButton;

    private ImageButton undoButton;

    private ImageButton helpButton;

    private ImageButton shareButton;

    private ImageButton playButton;

    private ImageButton timerButton;

    private ImageButton cameraSettingsButton;

    private ImageButton cameraButton;

    /**
     * True while FramePlayer is running; isActionAllowed then refuses every action except "play",
     * and stopPlaying acts only when it is set.
     */
    private boolean playing;

    /**
     * Set when the timeline missed a reload because it was hidden or the painter changed frames;
     * the places that show or drive the timeline reload it first when this is set.
     */
    private boolean timelineDirty;

    /**
     * Frames taken out by removeFrames, kept so an undo can reinsert them; their files are deleted
     * only by cleanupDeletedFrames, once undo history is dropped.
     */
    private List<Frame> deletedFrames;

    /**
     * Derived in onCreate from whether the layout contains the backward button, so the layout
     * resource chosen for the device decides tablet or phone behaviour.
     */
    private boolean isTablet;

    private CACaptureButton captureButton;

    private TextView playheadText;

    private CAFrameByFrameView frameByFrameView;

    /**
     * Steps the playhead during playback; its loop and ready flags are set per playback, and its
     * player is swapped to the recorder or audio editor panel while those are open.
     */
    private FramePlayer playbackController;

    /**
     * Builds and plays the mixed project audio; markStale flags it for rebuilding, and playback,
     * voice over and the audio editor all rebuild it first when it is stale.
     */
    private AudioController audioPlayer;

    private CATimelineView timelineView;

    private CAPreviewView previewView;

    // The preview background colour chosen in the settings.
    private int previewBackgroundColor;

    private CAPreviewForegroundView previewForegroundView;

    private CAPreviewFadeView fadeView;

    private CAMaskView maskView;

    private CAAnimationGuideView animationGuideView;

    private CAOnionskinController onionskinController;

    /**
     * Turns pinch gestures on the focus view into zoom factors for the camera.
     */
    private ScaleGestureDetector scaleDetector;

    /**
     * True while the focus rectangle animation runs; taps meanwhile do not start another focus.
     */
    private boolean focusAnimating;

    /**
     * Last time a pinch was in progress; a tap ending within 500 ms after it is not taken as a
     * focus tap, so lifting fingers after zooming does not refocus.
     */
    private long lastTouchTime = 0;

    /**
     * Stream of the countdown beep, kept so stopCapture can cut the beep short.
     */
    private int shutterStreamId;

    private SoundEffectPlayer soundPool;

    /**
     * -1 until the first countdown loads the beep sound, so the sound is loaded lazily and only
     * once.
     */
    private int beepSoundId = -1;

    private int trashSoundId;

    private ToolTipHelper helpTooltip;

    /**
     * The latest background task (import, paste or audio rebuild); onStop cancels it, and each new
     * task replaces the reference.
     */
    private AsyncTask currentTask;

    /**
     * Makes the countdown beep play once per countdown; startCountdown resets it.
     */
    private boolean beepPlayed;

    /**
     * Wall-clock start of the running countdown; updateCountdown measures elapsed time from it.
     */
    private Date captureStartTime;

    /**
     * Ticks every 100 ms from onCreate to onDestroy; null after stopPlayheadTimer, which
     * updateCountdown treats as stop.
     */
    private Timer playheadTimer;

    /**
     * Millisecond reading of System.nanoTime at the last camera information refresh; the tick
     * refreshes only when more than 1000 ms have passed since it.
     */
    private long lastPreviewTick = 9999;

    /**
     * Delay 0 and period 100 ms, so the first tick runs at once; each call makes a new Timer
     * thread, and stopPlayheadTimer ends it.
     */
    private void startPlayheadTimer() {
        playheadTimer = new Timer();
        playheadTimer.schedule(new PlayheadTimerTask(),0,100);
    }

    /**
     * Runs on the Timer's own thread: it refreshes camera information at most about once a second
     * and posts the countdown update to the UI thread.
     */
    private class PlayheadTimerTask extends TimerTask {
        @Override
        public void run() {
            // Until the camera has a capture source the tick does nothing, so a countdown cannot
            // advance before the camera is set up.
            CaptureSource captureSource = captureView.getCaptureSource();
            if (captureSource != null) {
                long now = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                if (now-lastPreviewTick>1000) {
                    // An uncaught exception in a java.util.Timer task ends the Timer thread, so
                    // failures are logged here to keep the ticks coming.
                    try {
                        captureSource.updateCameraInformation();
                    } catch (Exception e) {
                        AppLogger.logException(e);
                    }
                    // The time is read again after the update, so the one-second gap counts from
                    // when the refresh finished.
                    lastPreviewTick = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                }

                // updateCountdown touches views, which must happen on the UI thread, not on the
                // Timer thread.
                runOnUiThread(() -> updateCountdown());
            }

        }
    }

    /**
     * cancel stops future ticks and purge drops queued tasks; nulling the field lets
     * updateCountdown see the timer is gone and lets a later start make a fresh one.
     */
    private void stopPlayheadTimer() {
        if (playheadTimer != null) {
            playheadTimer.cancel();
            playheadTimer.purge();
            playheadTimer = null;
        }
    }

    private static void onUndoCancelled(DialogInterface dialogInterface,int which) { }

    /**
     * Runs the newest registered undo action; each of those actions calls back into an edit
     * method, which registers its own inverse.
     */
    private static void onUndoConfirmed(DialogInterface dialogInterface,int which)
    {
        UndoManager.getInstance().undo();
    }

    /**
     * With refresh false it first stops a running countdown, which callers use before opening a
     * modal panel. Then it sets each button from isActionAllowed; the buttons checked for null
     * exist only in one of the two layouts.
     */
    private void updateMenuState(boolean refresh)
    {
        if (!refresh) {
            stopCapture();
        }

        playButton.setEnabled(isActionAllowed("play"));
        voiceOverButton.setEnabled(isActionAllowed("voiceover"));
        settingsButton.setEnabled(isActionAllowed("project_settings"));
        addMediaButton.setEnabled(isActionAllowed("add_media"));
        undoButton.setEnabled(isActionAllowed("undo"));
        if (backwardButton != null) backwardButton.setEnabled(isActionAllowed("go_to_beginning"));
        if (forwardButton != null) forwardButton.setEnabled(isActionAllowed("go_to_live"));
        helpButton.setEnabled(isActionAllowed("help"));
        shareButton.setEnabled(isActionAllowed("share"));
        explorerButton.setEnabled(isActionAllowed("back"));
        timerButton.setEnabled(isActionAllowed("timer"));
        captureButton.setEnabled(isActionAllowed("capture"));
        backButton.setEnabled(isActionAllowed("back"));
        if (cameraButton != null) cameraButton.setEnabled(isActionAllowed("capture_mode"));
        cameraSettingsButton.setEnabled(isActionAllowed("camera_settings"));
        this.updateFrameCounter();

        // The onion-skin overlay is refreshed only when the list holds more than one frame, so
        // with just the camera frame there is nothing to overlay.
        if (this.project.getFrameList().getFrameCount()>1) {
            onionskinController.refreshOverlay();
        }

    }

    /**
     * Linear scan over every frame; compareTo equal to zero means the exact same file name. An
     * empty list or no match gives true.
     */
    private boolean isAudioUnused(String audioFileName) {

        for (Frame frame : project.getFrameList()) {
            if ((frame.getAudio() != null ) && (frame.getAudio().getFile().compareTo(audioFileName)==0)) {
                AppLogger.logDebugf("Audio file still in use: %s",audioFileName);
                return false;
            }
        }

        return true;
    }

    /**
     * An audio file is deleted only when no frame still references it, so several frames sharing
     * one clip keep it alive.
     */
    private void deleteAudioFile(String audioFileName) {
        if (audioFileName==null) {
            return;
        }

        if (!isAudioUnused(audioFileName)) {
            return;
        }

        AppLogger.logDebugf("Audio file will be deleted. %s",audioFileName);
        project.deleteFile(audioFileName);

    }

    /**
     * Deletes the files of frames that were removed and are gone for good: a frame is deleted only
     * when it is no longer in the frame list and not held by the pasteboard, so cut frames waiting
     * to be pasted keep their files.
     */
    private void cleanupDeletedFrames() {
        if (deletedFrames==null) {
            return;
        }
        FramePasteboard pasteboard = new FramePasteboard();

        try {

            Iterator<Frame> frameIterator = deletedFrames.iterator();
            while (frameIterator.hasNext()) {
                Frame f = frameIterator.next();
                int index = project.getFrameList().indexOf(f);
                // indexOf of -1 means the frame is not in the list; frames reinserted by an undo
                // are found and kept.
                if ((index == -1) && (!pasteboard.containsFrame(f))) {
                    AppLogger.logError("Delete frame "+f.getFrameId());
                    project.removeFile(f.getFrameId());
                    if (f.getAudio()!=null) {
                        deleteAudioFile(f.getAudio().getFile());
                    }
                }
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError("CAFrameEditor",e);
        }
    }

    /**
     * Drops the whole undo history; after that no undo can bring deleted frames or merged
     * originals back, so their files and the undo cache are removed. The order matters: the
     * actions are cleared before the files they could restore are deleted.
     */
    private void refreshUndoState() {
        UndoManager.getInstance().removeAllActions();
        if (undoButton!=null) undoButton.setEnabled(UndoManager.getInstance().canUndo());
        // delete files
        cleanupDeletedFrames();
        // clear cache
        clearUndoCache();
    }

    private void clearUndoCache() {
        File undoCacheFolder = MediaFileManager.getInstance().getCacheSubdir("undocache");
        MediaFileManager.getInstance().deleteRecursively(undoCacheFolder);
    }

    /**
     * Marks audio stale only when the edit can change the sound, reloads the timeline now or
     * defers it through timelineDirty, then saves; a failed save shows an error dialog but the
     * in-memory edit stays.
     */
    private void saveAndRefresh(boolean markAudioStale) {
        if (markAudioStale) {
            audioPlayer.markStale();
        }

        if (timelineVisible) {
            timelineView.reload();
            timelineDirty = false;
        } else {
            timelineDirty = true;
        }

        try {
            project.save();
        } catch (Exception e) {
            reportError(e,1508);
        }
    }

    /**
     * Used after most edits, which may change timing and hence audio.
     */
    private void refreshEditor() {
        saveAndRefresh(true);
    }

    /**
     * Builds consecutive target indices starting at startIndex: 3 frames at 5 give [5, 6, 7].
     */
    private void insertFrames(List<Frame> frames, int startIndex) {
        List<Integer> indexList = new ArrayList<>();
        for (int i = 0; i < frames.size(); i++) {
            indexList.add(startIndex+i);
        }
        insertFramesWithUndo(frames,indexList);
    }

    /**
     * Removes the selected frames with undo: frames failing isNonCaptureFrame are skipped, and if
     * none are left nothing happens. Indices are read before removal so an undo reinserts each
     * frame at its old place; frames at 2 and 4 record [2, 4].
     */
    private void removeFrames(List<Frame> frames) {
        ArrayList<Frame> cleanFrames = new ArrayList<>();

        Iterator<Frame> frameIterator = frames.iterator();
        while (frameIterator.hasNext()) {
            Frame f = frameIterator.next();
            if (f.isNonCaptureFrame()) {
                cleanFrames.add(f);
            }
        }
        if (cleanFrames.size()==0) {
            AppLogger.logError("No clean frames to delete. None of the selected frames can be deleted.");
            return;
        }
        List<Integer> indexList = new ArrayList<>();
        frameIterator = cleanFrames.iterator();
        while (frameIterator.hasNext()) {
            Frame f = frameIterator.next();
            indexList.add(project.getFrameList().indexOf(f));
        }
        String undoName = (cleanFrames.size()>1) ? "Delete Frames" : "Delete Frame";
        // The undo closure holds the same frame objects and indices; undoing runs
        // insertFramesWithUndo, which registers an "Add" undo in turn.
        UndoManager.getInstance().registerUndo(Localizer.translate(undoName),()->undoDeleteFrames(cleanFrames,indexList));

        // keep frames for undo
        if (deletedFrames == null) {
            // Created lazily and only grown here; frames reinserted by undo stay listed but are
            // skipped by cleanupDeletedFrames because they are back in the frame list.
            deletedFrames = new ArrayList<>();
        }
        deletedFrames.addAll(cleanFrames);

        // delete frames
        project.getFrameList().removeFrames(cleanFrames);
        // The strip is told the removed indices after the model change, so it can drop exactly
        // those cells.
        this.soundPool.playSound(trashSoundId);
        frameByFrameView.onFramesRemoved(indexList);
        updateMenuState(true);
        refreshEditor();
    }

    /**
     * Registers an undo that removes the same frames, then inserts them at the given indices and
     * updates the strip, buttons and save state. Undoing a delete through here registers a
     * "Delete" undo, so add and delete undo each other.
     */
    private void insertFramesWithUndo(List<Frame> frames, List<Integer> indexList) {
        // register undo action
        String undoName = (frames.size()>1) ? "Add Frames" : "Add Frame";
        UndoManager.getInstance().registerUndo(Localizer.translate(undoName),()->undoAddFrames(frames));
        // insert frames
        project.getFrameList().insertFramesAt(frames,indexList);
        frameByFrameView.onFramesInserted(frames,indexList);
        updateMenuState(true);
        refreshEditor();
    }

    private void undoAddFrames(List<Frame> frames)
    {
        removeFrames(frames);
    }
    private void undoDeleteFrames(ArrayList<Frame> frames,List<Integer> indexList)
    {
        insertFramesWithUndo(frames,indexList);
    }


    /**
     * Imports a packed project: the background step extracts the archive from the content URI into
     * a fresh cache folder; onPostExecute loads that folder as a Project, puts its non-capture
     * frames on the pasteboard and pastes them at the playhead. Cancel comes from the progress
     * dialog through the Cancelable interface.
     */
    private static class ImportProjectTask extends AsyncTask<Uri,Integer,Uri> implements Cancelable {
        private Dialog progressDialog;
        private Exception error;
        private ZipExtractor copier;

        /**
         * A weak reference lets the activity be collected if it goes away while the task runs;
         * each step re-reads it and stops when it is gone or finishing.
         */
        private final WeakReference<CAFrameEditorActivity> activityRef;

        ImportProjectTask(CAFrameEditorActivity editor) {
            this.activityRef = new WeakReference<>(editor);
        }

        private void publishProgressValue(float progress) {
            // Extraction progress is cast to int, so fractional values are truncated.
            publishProgress((int)progress);
        }

        @Override
        protected Uri doInBackground(Uri... params)
        {
            // Called with no URI: the error is recorded so onPostExecute shows it.
            if (params.length==0) {
                // something goes wrong, this is unexpected
                error = new FileNotFoundException();
                return null;
            }

            CAFrameEditorActivity parent = activityRef.get();
            if (parent == null || parent.isFinishing()) return null;
            Uri selectedUri = params[0];
            try (InputStream inputStream = parent.getContentResolver().openInputStream(selectedUri)) {

                if (inputStream == null) {
                    // something goes wrong, this is unexpected
                    error = new FileNotFoundException();
                    return null;
                }
                // create temp project to import
                File tmpProjectFolder = MediaFileManager.getInstance().getCacheSubdir(String.format(Locale.US, "import-%s", AppUtils.generateUuid()));

                // extract the project archive
                copier = new ZipExtractor();
                // The extractor is kept in a field so onCancel can stop it mid-extraction.
                copier.extract(inputStream,tmpProjectFolder.getPath(),(p)->publishProgressValue(p));

                return Uri.fromFile(tmpProjectFolder);
            }
            catch (Exception exception)
            {
                error = exception;
                return null;
            }
        }

        @Override
        protected void onPostExecute(Uri newFileUri)
        {

            CAFrameEditorActivity parent = activityRef.get();
            if (parent == null || parent.isFinishing()) return;
            if (!isCancelled()) {
                // Only a successful extraction with a usable path is loaded; any failure while
                // reading the project becomes the error shown below.
                if ((newFileUri != null) && (error==null) && (newFileUri.getPath() != null)) {
                    try {
                        File tmpProjectFolder = new File(newFileUri.getPath());
                        Project tmpProject = new Project(tmpProjectFolder.getPath());
                        tmpProject.reload();

                        FramePasteboard pasteboard = new FramePasteboard();
                        List<Frame> frameList = new ArrayList<>();
                        Iterator<Frame> frameIterator = tmpProject.getFrameList().iterator();
                        while (frameIterator.hasNext()) {
                            Frame f = frameIterator.next();
                            if (f.isNotCapture()) {
                                frameList.add(f);
                            }
                        }
                        // The frames go through the pasteboard, and pasteFrames copies them into
                        // this project in the background and inserts them at the playhead.
                        pasteboard.copyFrames(tmpProject,frameList);
                        parent.pasteFrames();
                    } catch (Exception e) {
                        error = e;
                    }
                }
            }

            // Dismissed after both success and failure, before the result is reported.
            progressDialog.dismiss();

            if (error != null) {
                AppLogger.logException(error);
                AnalyticsTracker.getInstance().logError("CAFrameEditor ImportProjectTask", error);
                AppUtils.showErrorDialog(parent,error,"CAFrameEditor", 2815);
            } else {
                AnalyticsTracker.getInstance().trackScreen("import_project");
            }
            super.onPostExecute(newFileUri);
        }

        @Override
        protected void onProgressUpdate(Integer ... values) {
            int progress = values[0].intValue();
            // Progress reaches the UI only as a "NotificationProgress" broadcast carrying an int
            // under "progress".
            BroadcastHelper.sendBroadcastWithData(AppContextHolder.getInstance().getContext(),"NotificationProgress",new Hashtable<String,Object>() {{
                put("progress",progress); }});
            super.onProgressUpdate(values);
        }

        /**
         * Stops the extractor first, then cancels the task with interruption.
         */
        @Override
        public void onCancel() {
            if (copier!=null) {
                copier.onCancel();
            }
            cancel(true);
        }

        /**
         * After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the dialog must
         * be dismissed here too.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute()
        {
            CAFrameEditorActivity parent = activityRef.get();
            if (parent == null || parent.isFinishing()) return;

            progressDialog = DialogHelper.showProgress(parent, Localizer.translate("Importing..."),this);
            super.onPreExecute();
        }

    }

    /**
     * Turns picked image URIs into image frames in the background, scaling, rotating by EXIF and
     * optionally fitting each, then onPostExecute inserts all of them at the playhead in one
     * undoable step.
     */
    private static class ImportImagesTask extends AsyncTask<Uri,Integer,Integer> implements Cancelable {
        private Dialog progressDialog;
        private Exception error;
        /**
         * Filled in doInBackground and read in onPostExecute; AsyncTask runs the two in order, so
         * no locking is used.
         */
        List<Frame> importedFrames = new ArrayList<>();
        private final WeakReference<CAFrameEditorActivity> activityRef;

        ImportImagesTask(CAFrameEditorActivity parent) {
            this.activityRef = new WeakReference<>(parent);
        }

        @Override
        protected Integer doInBackground(Uri... params)
        {
            AppLogger.logDebugf("Start importing %d images.",params.length);

            // The preference is named for cropping: when it reads false each image is fitted to
            // the target size; when true (the default) the scaled image is used as decoded.
            boolean useFullImages = PreferenceStore.getInstance().readBooleanOr("IMAGEPICKER_CROP_IMAGES",true);
            // Target size: UHDTV quality gets 4K when the device supports it and otherwise stays
            // at Full HD; any other quality gets Full HD when 1080p is supported, else 720p.
            Size2 targetResolution = ResolutionPresets.fullHd();
            ResolutionPresets.VideoQuality currentVideoQuality = activityRef.get().project.getImageQuality();
            if (currentVideoQuality == ResolutionPresets.VideoQuality.UHDTV) {
                if (DeviceInfo.is4kSupported())
                    targetResolution = ResolutionPresets.uhd4k();
            } else {
                if (DeviceInfo.is1080pSupported())
                    targetResolution = ResolutionPresets.fullHd();
                else
                    targetResolution = ResolutionPresets.hd720();
            }

            int importedImages = 0;
            for (Uri uri : params) {
                AppLogger.logDebugf("Import image at %s", uri.toString());
                // Cancellation is checked once per image, so the current image finishes before the
                // task stops.
                if (isCancelled()) break;
                try {
                    CAFrameEditorActivity parent = activityRef.get();
                    if (parent == null || parent.isFinishing()) break;
                    Bitmap image;
                    try {
                        image = MediaFileManager.getInstance().decodeScaledUri(parent, uri, targetResolution);
                    } catch (IOException exc) {
                        AppLogger.logException(exc);
                        continue;
                    }

                    // A null decode result is skipped silently.
                    if (image != null) {
                        // handle orientation
                        try (InputStream inputStream = parent.getContentResolver().openInputStream(uri)) {
                            if (inputStream != null) {
                                ExifInterface exif = new ExifInterface(inputStream);
                                int picOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
                                AppLogger.logError("Exif: " + picOrientation);

                                Matrix mat = new Matrix();
                                boolean orientationChanged = false;
                                // Only the three plain rotations are handled; any other EXIF value
                                // leaves the bitmap as decoded.
                                if (picOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                                    mat.postRotate(90);
                                    orientationChanged = true;
                                } else if (picOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                                    mat.postRotate(180);
                                    orientationChanged = true;
                                } else if (picOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                                    mat.postRotate(270);
                                    orientationChanged = true;
                                }

                                if (orientationChanged) {
                                    // A matrix copy is rotated; for 90 and 270 the width and
                                    // height swap, so a 1920x1080 bitmap becomes 1080x1920.
                                    image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), mat, true);
                                }
                            }
                        } catch (Exception e) {
                            AppLogger.logException(e);
                            error = e;
                        }

                        Frame f = new Frame(Frame.FrameType.FrameTypeImage);
                        if (!useFullImages) {
                            image = FrameImageProducer.fitBitmap(image, targetResolution );
                        }
                        // Renders the frame's images from the bitmap; the bitmap is recycled right
                        // after, as it is not needed once rendered.
                        parent.frameImageProducer.renderAllTypes(image,0, f);
                        importedFrames.add(f);
                        image.recycle();
                    }
                } catch (Exception e) {
                    AppLogger.logException(e);
                    error = e;
                }
                // Counted per URI, skipped ones included, so progress reaches 100: four images
                // report 25, 50, 75 and 100.
                importedImages = importedImages + 1;
                publishProgress((int)(((double)importedImages/(double)params.length)*100.0));
            }
            AppLogger.logDebugf("Imported %d images.",importedImages);
            return importedImages;
        }

        @Override
        protected void onPostExecute(Integer importCount)
        {
            // The dialog closes before the cancel and parent checks so it does not linger when
            // those return early.
            progressDialog.dismiss();

            if (isCancelled()) return;
            CAFrameEditorActivity parent = activityRef.get();
            if (parent == null || parent.isFinishing()) return;

            if (error==null) {
                // Inserted at the playhead index, so the imported frames appear before the current
                // frame.
                int startIndex = parent.project.getFrameList().getPlayheadIndex();
                parent.insertFrames(importedFrames,startIndex);
                AnalyticsTracker.getInstance().setCustomDimension("import_images",importCount);
            } else {
                AppLogger.logException(error);
                AnalyticsTracker.getInstance().logError("CAFrameEditor ImportImageTask", error);
                AppUtils.showErrorDialog(parent,error,"CAFrameEditor", 1013);
            }
            super.onPostExecute(importCount);
        }

        @Override
        protected void onProgressUpdate(Integer ... values) {
            int progress = values[0].intValue();
            BroadcastHelper.sendBroadcastWithData(AppContextHolder.getInstance().getContext(),"NotificationProgress",new Hashtable<String,Object>() {{
                put("progress",progress); }});
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute()
        {
            CAFrameEditorActivity parent = activityRef.get();
            if (parent == null || parent.isFinishing()) return;
            progressDialog = DialogHelper.showProgress(parent, Localizer.translate("Importing..."),this);
            super.onPreExecute();
        }

        @Override
        public void onCancel()
        {
            cancel(true);
        }
    }

    /**
     * Brings an audio file from a content URI into the cache as .m4a: supported formats are copied
     * byte for byte, others are encoded to AAC and also decoded to PCM in the audio cache. The
     * returned file URI makes addAudioFile take its direct file path.
     */
    private static class ImportAudioTask extends AsyncTask<Uri,Integer,Uri> implements Cancelable {
        private Exception error;
        /**
         * The stage now running (encoder or decoder), so onCancel can stop it mid-work.
         */
        private Cancelable cancelable;
        private Dialog progressDialog;

        private final WeakReference<CAFrameEditorActivity> activityRef;

        ImportAudioTask(CAFrameEditorActivity parent) {
            this.activityRef = new WeakReference<>(parent);
        }

        @Override
        protected Uri doInBackground(Uri... params)
        {
            if (params.length==0) {
                // something goes wrong, this is unexpected
                error = new FileNotFoundException();
                return null;
            }

            CAFrameEditorActivity parent = this.activityRef.get();
            if (parent == null || parent.isFinishing()) return null;

            Uri selectedUri = params[0];
            // The resolver provides the display name, which gives the base name of the cached
            // file.
            ContentUriResolver resolver = ContentUriResolver.resolve(parent,selectedUri);
            if (resolver == null) {
                // something goes wrong, this is unexpected
                error = new FileNotFoundException();
                return null;
            }

            String originUriFileName = resolver.getDisplayName();
            AppLogger.logDebugf("Import [%s] audio at [%s] ",originUriFileName,selectedUri);
            String fileNameWithoutExtension = MediaFileManager.getBaseName(originUriFileName);
            // Both branches write to the same cache name with an .m4a extension, so a second
            // import with the same base name replaces the earlier cached file.
            String targetName = String.format("%s.m4a",fileNameWithoutExtension);
            ContentResolver cr = parent.getContentResolver();
            try (ParcelFileDescriptor pfd = cr.openFileDescriptor(selectedUri,"r")) {
                File outputFile = new File(MediaFileManager.getInstance().getCacheSubdir("import"),targetName);

                if (pfd == null) {
                    // something goes wrong, this is unexpected
                    error = new FileNotFoundException();
                    return null;
                }
                FileDescriptor fileDescriptor = pfd.getFileDescriptor();

                // The descriptor and the original name decide whether the file can be used without
                // conversion.
                boolean isSupportedFormat = new AudioFileUtils().isSupportedAudio(fileDescriptor,originUriFileName);
                if (isSupportedFormat) {
                    InputStream inputStream = cr.openInputStream(selectedUri);
                    FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
                    if (inputStream == null) {
                        // something goes wrong, this is unexpected
                        error = new FileNotFoundException();
                        return null;
                    }
                    MediaFileManager.getInstance().copyStream(inputStream, fileOutputStream);
                    return Uri.fromFile(outputFile);
                } else {
                    // convert other formats to m4a
                    if (isCancelled()) return null;
                    AppLogger.logError("Start create aac m4a audio file.");
                    AacEncoder aacEncoder = new AacEncoder();
                    cancelable = aacEncoder;
                    aacEncoder.encode(fileDescriptor, outputFile);
                    if (isCancelled()) return null;

                    String pcmFileName = String.format("%s.%s", fileNameWithoutExtension, "pcm");
                    // The PCM copy sits in the audio cache under the same base name with a .pcm
                    // extension.
                    File pcmAudioFile = new File(new AudioFileUtils().getCacheDirectory(), pcmFileName);

                    // convert to pcm
                    AudioDecoder ad = new AudioDecoder();
                    cancelable = ad;
                    ad.decodeToPcm(outputFile.getPath(), pcmAudioFile.getPath());
                    if (isCancelled()) return null;

                    return Uri.fromFile(outputFile);
                }

            } catch (Exception e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(Uri clipUri)
        {
            CAFrameEditorActivity parent = this.activityRef.get();
            if (parent == null || parent.isFinishing()) return;
            if (!isCancelled()) {
                // The clip is attached only when the task was not cancelled and no stage failed; a
                // failure while attaching becomes the error shown below.
                if ((clipUri != null) && (error==null)) {
                    try {
                        parent.addAudioFile(clipUri, AudioClip.ClipType.SoundEffect);
                    } catch (Exception e) {
                        error = e;
                    }
                }
            }

            progressDialog.dismiss();

            if (error != null) {
                AppLogger.logException(error);
                AnalyticsTracker.getInstance().logError("CAFrameEditor ImportAudioTask", error);
                AppUtils.showErrorDialog(parent,error,"CAFrameEditor", 1340);
            } else {
                AnalyticsTracker.getInstance().trackScreen("import_audio");
            }
            super.onPostExecute(clipUri);
        }

        @Override
        public void onCancel() {
            if (cancelable!=null) {
                cancelable.onCancel();
            }
            cancel(true);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute()
        {
            CAFrameEditorActivity parent = this.activityRef.get();
            if (parent == null || parent.isFinishing()) return;
            progressDialog = DialogHelper.showProgress(parent, Localizer.translate("Importing..."),this);
            super.onPreExecute();
        }

    }

    /**
     * Samples a picked video into image frames at the project's frame rate, capped at 100 frames,
     * then onPostExecute inserts them at the playhead.
     */
    private static class ImportVideoTask extends AsyncTask<Uri,Integer,Integer> implements Cancelable {
        private Dialog progressDialog;
        private Exception error;
        private final List<Frame> importedFrames = new ArrayList<>();

        private final WeakReference<CAFrameEditorActivity> activityRef;

        ImportVideoTask(CAFrameEditorActivity parent) {
            this.activityRef = new WeakReference<>(parent);
        }

        @Override
        protected Integer doInBackground(Uri... params)
        {
            if (params.length==0) {
                return 0;
            }

            CAFrameEditorActivity parent = this.activityRef.get();
            if (parent == null || parent.isFinishing()) return 0;

            AppLogger.logDebugf("Import video at %s ",params[0]);
            // Same rule as the image import: when the preference reads false each sampled frame is
            // fitted to the target size.
            boolean useFullImages = PreferenceStore.getInstance().readBooleanOr("IMAGEPICKER_CROP_IMAGES",true);

            Size2 imageSize = ResolutionPresets.fullHd();

            ResolutionPresets.VideoQuality currentVideoQuality = activityRef.get().project.getImageQuality();
            if (currentVideoQuality == ResolutionPresets.VideoQuality.UHDTV) {
                if (DeviceInfo.is4kSupported())
                    imageSize = ResolutionPresets.uhd4k();
            } else {
                if (DeviceInfo.is1080pSupported())
                    imageSize = ResolutionPresets.fullHd();
                else
                    imageSize = ResolutionPresets.hd720();
            }

            MediaMetadataRetriever mr = new MediaMetadataRetriever();
            mr.setDataSource(parent,params[0]);

            // The duration in milliseconds arrives as a string; without it the video is reported
            // as unsupported.
            String value = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (value!=null) {
                float durationInMs = Long.parseLong(value);
                // Sample count is seconds times fps, clamped to 1..100: 4000 ms at 12 fps gives 48
                // samples, and 10 s at 25 fps gives 250, cut to 100.
                int tmp = Math.max(Math.min((int)(durationInMs*0.001*(float)parent.project.getFps()),100),1);
                // Spacing in microseconds, the unit getFrameAtTime expects: 4000 ms over 48
                // samples is (int)83.3 = 83 ms, so 83000 µs, and samples fall at 0, 83000, …,
                // 3901000.
                long sampleOffset = (int)(durationInMs/tmp)*1000L;
                for (int i=0;i<tmp;i++) {
                    if (isCancelled()) break;
                    long duration = i*sampleOffset;
                    AppLogger.logDebugf("Import frame %d at time: %d",i,duration);
                    try {
                        // OPTION_CLOSEST takes the frame nearest the time rather than the nearest
                        // key frame.
                        Bitmap image = mr.getFrameAtTime(duration,MediaMetadataRetriever.OPTION_CLOSEST);
                        // A missing frame is skipped, and the continue also skips its progress
                        // update.
                        if (image==null) {
                            continue;
                        }
                        Frame f = new Frame(Frame.FrameType.FrameTypeImage);
                        if (!useFullImages) image = FrameImageProducer.fitBitmap(image,imageSize);
                        parent.frameImageProducer.renderAllTypes(image,0, f);
                        importedFrames.add(f);
                        image.recycle();
                    } catch (Exception e) {
                        error = e;
                        releaseRetriever(mr);
                        return 0;
                    }
                    // Progress uses i before increment, so the last value stays below 100: 48
                    // samples end at 97.
                    publishProgress((int)(((double)i/(double)tmp)*100.0));
                }
                try {
                    mr.release();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                // Returns 1 on success, not the frame count; onPostExecute only sends this value
                // to analytics.
                return 1;
            } else {
                AppLogger.logError("video duration not found");
                releaseRetriever(mr);
            }

            // Reached only when the duration was missing.
            error = new Exception("Video format is not supported.");
            return 0;
        }

        /**
         * MediaMetadataRetriever.release is declared to throw IOException, so failures are logged
         * here and not passed on.
         */
        private static void releaseRetriever(MediaMetadataRetriever mr) {
            try {
                mr.release();
            } catch (IOException e) {
                AppLogger.logException(e);
            }
        }

        @Override
        protected void onPostExecute(Integer importCount)
        {
            progressDialog.dismiss();

            if (isCancelled()) return;
            CAFrameEditorActivity parent = this.activityRef.get();
            if (parent == null || parent.isFinishing()) return;
            if (error==null) {
                AnalyticsTracker.getInstance().setCustomDimension("import_clip",importCount);
                // Inserted at the playhead, as for images.
                int importIndex =  parent.project.getFrameList().getPlayheadIndex();
                parent.insertFrames(importedFrames,importIndex);
            } else {
                AppLogger.logException(error);
                AnalyticsTracker.getInstance().logError("CAFrameEditor ImportVideoClipTask", error);
                AppUtils.showErrorDialog(parent,error,"CAFrameEditor",1188);
            }
            super.onPostExecute(importCount);
        }

        @Override
        protected void onProgressUpdate(Integer ... values) {
            int progress = values[0].intValue();
            BroadcastHelper.sendBroadcastWithData(AppContextHolder.getInstance().getContext(),"NotificationProgress",new Hashtable<String,Object>() {{
                put("progress",progress); }});
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute()
        {
            CAFrameEditorActivity parent = this.activityRef.get();
            if (parent == null || parent.isFinishing()) return;

            progressDialog = DialogHelper.showProgress(parent, Localizer.translate("Importing..."),this);
            super.onPreExecute();
        }

        @Override
        public void onCancel()
        {
            cancel(true);
        }
    }

    /**
     * Public and callable off the UI thread: the flag clears at once and the button reset is
     * posted. Stopping the beep stream cuts a countdown beep short.
     */
    public void stopCapture()
    {
        countdownRunning=false;
        try {
            // The button reset is posted to the UI thread rather than done here.
            runOnUiThread(()-> resetCaptureButton());
            soundPool.stop(shutterStreamId);
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    private void timerAction() {
        if (!isActionAllowed("timer")) return;

        try {
            startTimerConfig();
        } catch (Exception ioe) {
            reportError(ioe,3151);
        }

    }

    private void startCapture() {
        if (!isActionAllowed("capture")) return;

        onCaptureButton();
    }

    private void startMultipleCapture() {
        if (!isActionAllowed("capture")) return;

        showMultipleCaptureConfig();
    }

    /**
     * Switches between the live frame and the last frame viewed: on the capture frame it jumps
     * back to savedFrame, or to the frame before the camera when none is saved; elsewhere it
     * remembers the playhead and goes live.
     */
    private void toggleCapturePreview()
    {
        if (project.getFrameList().getPlayhead().getType() == Frame.FrameType.FrameTypeCapture) {
            if (savedFrame == null) {
                savedFrame = project.getFrameList().getPlayhead();
                savedFrame = project.getFrameList().getPreviousFrame(savedFrame);
            }
            frameByFrameView.scrollToFrame(savedFrame, false);
        } else {
            savedFrame = project.getFrameList().getPlayhead();
            goToLive();
        }
    }

    private void addImages() {
        if (!isActionAllowed("add_images")) return;

        try {
            openImagePicker();
        } catch (Exception ioe) {
            reportError(ioe,2231);
        }
    }

    private void addVideo() {
        if (!isActionAllowed("add_video")) return;

        try {
            pickVideo();
        } catch (Exception ioe) {
            reportError(ioe,2295);
        }
    }

    private void addAudioFromPicker() {
        if (!isActionAllowed("add_audio")) return;

        try {
            showAudioChooser();
        } catch (Exception ioe) {
            reportError(ioe,2448);
        }
    }

    private void addFileFromPicker() {
        if (!isActionAllowed("add_file")) return;

        try {
            openFilePicker();
        } catch (Exception ioe) {
            reportError(ioe,2361);
        }
    }

    private void projectSettingsAction() {
        if (!isActionAllowed("project_settings")) return;

        try {
            openProjectSettings();
        } catch (Exception ioe) {
            reportError(ioe,1580);
        }
    }

    private void addTheme() {
        if (!isActionAllowed("add_theme")) return;

        try {
            showThemeChooser();
        } catch (Exception ioe) {
            reportError(ioe,2379);
        }
    }

    private void openCameraSettings() {
        if (!isActionAllowed("camera_settings")) return;

        try {
            showCameraSettings();
        } catch (Exception ioe) {
            reportError(ioe,2898);
        }
    }

    /**
     * Toggles selection: a multi-frame selection or a set anchor is cleared, otherwise the single
     * selected frame becomes the selection anchor.
     */
    private void selectAction() {
        if (!isActionAllowed("select")) return;

        try {
            FrameRange range = frameByFrameView.getSelection();
            List<Frame> selectedFrames = project.getFrameList().getFrameRange(range);
            if (selectedFrames.size()>1 || frameByFrameView.selectionAnchor!=-1) {
                frameByFrameView.clearSelection();
            } else {
                frameByFrameView.selectFrame(selectedFrames.get(0));
            }
        } catch (Exception e) {
            reportError(e,1544);
        }
    }

    private void copyFrames() {
        if (!isActionAllowed("copy")) return;

        try {
            FrameRange range = frameByFrameView.getSelection();
            List<Frame> selectedFrames = project.getFrameList().getFrameRange(range);
            // The pasteboard takes the frames; the selection is reset afterwards so the next
            // action starts from the playhead alone.
            copyFramesToClipboard(selectedFrames);
            frameByFrameView.resetSelection();
        } catch (Exception ioe) {
            reportError(ioe,2481);
        }
    }

    private void pasteAction() {
        if (!isActionAllowed("paste")) return;

        pasteFrames();
    }

    /**
     * Copies and then removes, so the cut frames stay on the pasteboard; cleanupDeletedFrames
     * keeps their files because the pasteboard holds them.
     */
    private void cutFrames() {
        if (!isActionAllowed("cut")) return;

        try {
            FrameRange range = frameByFrameView.getSelection();
            List<Frame> selectedFrames = project.getFrameList().getFrameRange(range);
            copyFramesToClipboard(selectedFrames);
            removeFrames(selectedFrames);
            frameByFrameView.resetSelection();
        } catch (Exception ioe) {
            reportError(ioe,2292);
        }
    }

    private void deleteFrames() {
        if (!isActionAllowed("delete")) return;

        try {
            FrameRange range = frameByFrameView.getSelection();
            List<Frame> selectedFrames = project.getFrameList().getFrameRange(range);
            removeFrames(selectedFrames);
            frameByFrameView.resetSelection();
        } catch (Exception e) {
            reportError(e,2561);
        }
    }

    private void editFrames() {
        if (!isActionAllowed("paint")) return;

        try {
            FrameRange range = frameByFrameView.getSelection();
            List<Frame> selectedFrames = project.getFrameList().getFrameRange(range);
            // Only the first frame of the selection is opened; "paint" is allowed only with a
            // one-frame selection.
            openPainter(selectedFrames.get(0));
            frameByFrameView.resetSelection();
        } catch (Exception ioe) {
            reportError(ioe,2961);
        }
    }

    private void reverseAction() {
        if (!isActionAllowed("reverse")) return;

        try {
            FrameRange range = frameByFrameView.getSelection();
            reverseFrames(range);
            frameByFrameView.resetSelection();
        } catch (Exception e) {
            reportError(e,2253);
        }
    }

    private void mergeAction() {
        if (!isActionAllowed("merge")) return;

        try {
            FrameRange range = frameByFrameView.getSelection();
            mergeFrames(range);
            frameByFrameView.resetSelection();
        } catch (Exception e) {
            reportError(e,3274);
        }
    }

    private void eraseFrames() {
        if (!isActionAllowed("erase")) return;

        try {
            FrameRange range = frameByFrameView.getSelection();
            List<Frame> selectedFrames = project.getFrameList().getFrameRange(range);
            openEraserPainter(selectedFrames.get(0));
            frameByFrameView.resetSelection();
        } catch (Exception ioe) {
            reportError(ioe,2935);
        }
    }

    private void holdFrames() {
        if (!isActionAllowed("hold")) return;

        try {
            FrameRange range = frameByFrameView.getSelection();
            List<Frame> selectedFrames = project.getFrameList().getFrameRange(range);
            showHoldConfig(selectedFrames);
            frameByFrameView.resetSelection();
        } catch (Exception ioe) {
            reportError(ioe,1596);
        }
    }

    /**
     * Pastes before the playhead frame by inserting at its index; the copy runs in the background
     * through pasteFramesAt.
     */
    private void pasteFrames() {
        try {
            Frame playheadFrame = project.getFrameList().getPlayhead();
            pasteFramesAt(project.getFrameList().indexOf(playheadFrame));
            frameByFrameView.resetSelection();
        } catch (Exception ioe) {
            reportError(ioe,2349);
        }
    }

    /**
     * Moves the camera frame to where the given frame is, as one undoable move. Picking the camera
     * frame itself sends it to the end: with 10 frames and the camera at 4, the target becomes 10.
     */
    private void captureHere(Frame frame) {
        AppLogger.logError("Capture here.");

        FrameList frameList = project.getFrameList();

        int targetIndex = frameList.indexOf(frame);
        if (frame.getType()==Frame.FrameType.FrameTypeCapture) {
            targetIndex = frameList.getFrameCount();
        }
        int captureIndex = frameList.getCaptureIndex();
        // The camera is already at the target, so there is nothing to move.
        if (targetIndex == captureIndex) {
            AppLogger.logError("This is the capture frame.");
            return;
        }

        FrameRange range = new FrameRange(captureIndex, 1);
        moveFrames(range,targetIndex);
    }

    private void insertCaptureHere() {
        if (!isActionAllowed("insert_capture_here")) return;

        try {
            Frame playheadFrame = project.getFrameList().getPlayhead();
            captureHere(playheadFrame);
        } catch (Exception ioe) {
            reportError(ioe,2194);
        }
    }

    private void goToLive() {
        if (!isActionAllowed("go_to_live")) return;

        goToLiveFrame();
    }

    private void goToBeginning() {
        if (!isActionAllowed("go_to_beginning")) return;

        frameByFrameView.scrollToFrame(project.getFrameList().getFrame(0), false);
    }

    /**
     * Bounded at the first frame; going back from index 0 does nothing.
     */
    private void goToPreviousFrame() {
        if (!isActionAllowed("previous_frame")) return;

        Frame playheadFrame = project.getFrameList().getPlayhead();
        int index = project.getFrameList().indexOf(playheadFrame);
        if (index>0) {
            index = index-1;
            Frame targetFrame = project.getFrameList().getFrame(index);

            frameByFrameView.scrollToFrame(targetFrame,false);
        }
    }

    private void goToNextFrame() {
        if (!isActionAllowed("next_frame")) return;

        Frame playheadFrame = project.getFrameList().getPlayhead();
        int index = project.getFrameList().indexOf(playheadFrame);
        // Bounded at the last frame, so going forward from it does nothing.
        if (index<project.getFrameList().getFrameCount()-1) {
            index = index+1;
            Frame targetFrame = project.getFrameList().getFrame(index);
            frameByFrameView.scrollToFrame(targetFrame,false);
        }
    }

    private void togglePlayAction() {
        if (!isActionAllowed("play")) return;

        if (playing) {
            stopPlaying();
        } else {
            startPlaying();
        }
    }

    /**
     * One press does one of three things: it cancels a running countdown, starts a countdown when
     * a timer is set, or captures now. A direct capture first asks for a picture size from the
     * project quality: SD gets 720p, UHDTV 4K, anything else 1080p.
     */
    public void onCaptureButton() {
        if (countdownRunning) {
            stopCapture();
            return;
        }
        if (timerSeconds>0) {
            startCountdown();
            return;
        }
        ResolutionPresets.VideoQuality currentVideoQuality = project.getImageQuality();
        switch (currentVideoQuality) {
            case SD:
                captureView.setRequestedPictureSize(ResolutionPresets.hd720());
                break;
            case UHDTV:
                captureView.setRequestedPictureSize(ResolutionPresets.uhd4k());
                break;
            default:
                captureView.setRequestedPictureSize(ResolutionPresets.fullHd());
                break;
        }
        captureView.captureImage();
    }

    /**
     * Starts the countdown only by setting state; the 100 ms timer then calls updateCountdown,
     * which plays the beep and triggers the capture.
     */
    private void startCountdown()
    {
        if (beepSoundId == -1) {
            beepSoundId = soundPool.load(getContext(), R.raw.beep, 1);
        }

        countdownRunning = true;
        captureButton.setSelected(true);
        captureStartTime = new Date();
        beepPlayed = false;
    }

    /**
     * Sizes the screen areas once real view sizes are known, so it runs posted after layout. The
     * tablet fits a 16:9 preview above the frame strip; the phone aims for a preview 160 px
     * narrower than the screen and shrinks it when the strip below would get less than its
     * thumbnail height.
     */
    void layoutViews() {
        View pv = findViewById(R.id.caframeditorlayoutRoot);

        AppLogger.logError("viewDidAppear");

        if (isTablet) {
            AppLogger.logError("Setup layout for tablet.");
            FrameLayout mainScreenView = findViewById(R.id.mainScreen);
            FrameLayout upperScreenView = findViewById(R.id.upperScreen);
            FrameLayout previewScreenView = findViewById(R.id.previewScreen);
            LinearLayout lowerScreenView = findViewById(R.id.lowerScreen);

            double frameByFrameViewHeight = lowerScreenView.getHeight();
            int sh = mainScreenView.getHeight();
            int sw = mainScreenView.getWidth();

            upperScreenView.getLayoutParams().width=sw;
            // Area above the strip: a 1280x800 screen with a 200 px strip leaves 600 px.
            int areaHeight = sh-(int)frameByFrameViewHeight;
            upperScreenView.getLayoutParams().height=areaHeight;

            int videoHeight = areaHeight;
            int videoWidth  = sw;

            // calculate optimal width
            int optimalWidth = (int)Math.ceil(areaHeight *(16.0/9.0));
            if (optimalWidth>sw) {
                videoHeight = (int)(sw * (9.0/16.0));
            } else {
                videoWidth = optimalWidth;
            }

            previewScreenView.getLayoutParams().width = videoWidth;
            previewScreenView.getLayoutParams().height = videoHeight;

            upperScreenView.requestLayout();
            return;
        }

        AppLogger.logError("Setup layout for phone.");

        LinearLayout mainScreenView = findViewById(R.id.mainScreen);
        LinearLayout upperScreenView = findViewById(R.id.upperScreen);
        FrameLayout lowerScreenView = findViewById(R.id.lowerScreen);
        FrameLayout previewScreenView = findViewById(R.id.previewScreen);
        LinearLayout leftButtons =findViewById(R.id.leftButtons);
        LinearLayout rightButtons =findViewById(R.id.rightButtons);
        int w = mainScreenView.getWidth();
        int h = mainScreenView.getHeight();
        int fh = frameByFrameView.getThumbHeight();

        // calc preview frame width and height
        int cw = mainScreenView.getWidth()-160;
        // For a 2000 px wide screen cw is 1840 and ch is ceil(1840·9/16) = 1035.
        int ch = (int)Math.ceil(cw * (9.0/16.0));

        AppLogger.logDebugf("W:%d, h:%d fh:%d, cw:%d, ch:%d",w,h,fh,cw,ch);

        // With a 1000 px root and a 300 px thumbnail, 1000 − 1035 is below 300, so the preview
        // shrinks to fit: height 700, width ceil(700·16/9) = 1245, and each side column gets (2000
        // − 1245)/2 = 377 px.
        if ((pv.getHeight()-ch)<fh) {
            int areaHeight = pv.getHeight() - fh;
            // calculate optimal width
            int ow = (int) Math.ceil(areaHeight * (16.0 / 9.0));

            upperScreenView.getLayoutParams().height = areaHeight;
            previewScreenView.getLayoutParams().height = areaHeight;

            previewScreenView.getLayoutParams().width =ow;
            AppLogger.logDebugf("preview screen: %d %d",ow,areaHeight);

            int pad = (pv.getWidth()-ow)/2;
            leftButtons.getLayoutParams().width = pad;
            rightButtons.getLayoutParams().width = pad;

            lowerScreenView.getLayoutParams().height = fh;

        } else {
            // Otherwise the preview keeps cw by ch, the side columns split the remaining width,
            // and the strip takes the rest of the height.
            final int padding = (pv.getWidth() - cw) / 2;
            leftButtons.getLayoutParams().width = padding;
            rightButtons.getLayoutParams().width = padding;

            previewScreenView.getLayoutParams().width = cw;
            previewScreenView.getLayoutParams().height = ch;

            upperScreenView.getLayoutParams().height = ch;

            lowerScreenView.getLayoutParams().height = pv.getHeight() - ch;
        }

        // A stored result is replayed through onActivityResult, with result code 0.
        if (pendingResultCode != 0) {
            onActivityResult(pendingResultCode, 0, pendingResultData);
        }

        pv.requestLayout();
    }

    /**
     * Request code and data of an activity result to replay after layout; 0 means nothing to
     * replay.
     */
    int pendingResultCode;
    Intent pendingResultData;

    public void OnPlayButtonClick(View sender) {
        togglePlayAction();
    }

    /**
     * On the tablet the button toggles normal playback; on the phone's capture screen it plays the
     * last frames up to the camera.
     */
    public void OnCapturePlayButtonClick(View sender) {
        if (isTablet) {
            togglePlayAction();
        } else {
            playAction();
        }
    }

    /**
     * Jumps to the live frame and stops a countdown before showing camera settings in the shared
     * configuration container; isActionAllowed refuses everything while that container is visible,
     * until onConfigDone re-enables the buttons.
     */
    public void showCameraSettings() {
        onForwardButton(null);
        updateMenuState(false);

        LinearLayout configurationViewContainer = findViewById(R.id.caframeeditor_configurationview);
        final ConfigurationView configurationView = new ConfigurationView(this, null, configurationViewContainer);
        CaptureConfiguration captureConfiguration = new CaptureConfiguration(getContext(), null, captureView.getCaptureSource());
        configurationView.setConfigurationContentView(captureConfiguration);
        configurationView.hideModalView();
        configurationView.setConfigurationViewListener(()-> onConfigDone());
    }

    private void onConfigDone() {
        updateMenuState(true);
    }

    /**
     * Keyboard shortcuts act on key up: the matching key down is consumed so it reaches nothing
     * else. Volume keys fall through to the capture case only in capture mode with remote shutter
     * enabled, which defaults to true; otherwise they go to onKeyUp for both down and up.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent)
    {
        int action = keyEvent.getAction();
        int keyCode = keyEvent.getKeyCode();

        AppLogger.logDebugf("onKeyUp %d",keyEvent.getKeyCode());

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (action == KeyEvent.ACTION_DOWN) return true;
                onBackPressed();
                return true;
            case KeyEvent.KEYCODE_B:
            case KeyEvent.KEYCODE_NUMPAD_5:
                if (action == KeyEvent.ACTION_DOWN) return true;
                AppLogger.logError("handleShortcutToggle");
                toggleShortcut();
                return true;
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_NUMPAD_0:
                if (action == KeyEvent.ACTION_DOWN) return true;
                AppLogger.logError("handleShortcutPlay");
                togglePlayAction();
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (!captureModeActive) {
                    return super.onKeyUp(keyCode, keyEvent);
                }
                if (!PreferenceStore.getInstance().readBooleanOr("isRemoteShutterEnabled", true)) {
                    return super.onKeyUp(keyCode, keyEvent);
                }
                // volume keys act as remote shutter
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                if (action == KeyEvent.ACTION_DOWN) return true;
                AppLogger.logError("handleShortcutCapture");
                startCapture();
                return true;
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
                if (action == KeyEvent.ACTION_DOWN) return true;
                AppLogger.logError("handleShortcutDelete");
                deleteFrames();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_NUMPAD_ADD:
                if (action == KeyEvent.ACTION_DOWN) return true;
                AppLogger.logError("handleShortcutOnionSkinPlus");
                increaseOnionskin();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
                if (action == KeyEvent.ACTION_DOWN) return true;
                AppLogger.logError("handleShortcutOnionSkinMinus");
                decreaseOnionskin();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_NUMPAD_1:
                return handleDPadLeft(keyEvent);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_NUMPAD_2:
                return handleDPadRight(keyEvent);
            case KeyEvent.KEYCODE_NUMPAD_3:
                if (action == KeyEvent.ACTION_DOWN) return true;
                AppLogger.logError("handleShortcutGotoLive");
                goToLive();
                return true;
            default:
                return super.dispatchKeyEvent(keyEvent);
        }
    }

    /**
     * Alt with left jumps to the first frame; plain left steps one frame back.
     */
    private boolean handleDPadLeft(KeyEvent keyEvent) {
        if (keyEvent.getAction()==KeyEvent.ACTION_DOWN) {
            return true;
        }
        if (keyEvent.isAltPressed()) {
            AppLogger.logError("handleShortcutGotoBeginning");
            goToBeginning();
        } else {
            AppLogger.logError("handleShortcutPrevFrame");
            goToPreviousFrame();
        }
        return true;
    }

    /**
     * Alt with right jumps to the live frame; plain right steps one frame forward.
     */
    private boolean handleDPadRight(KeyEvent keyEvent) {
        if (keyEvent.getAction()==KeyEvent.ACTION_DOWN) {
            return true;
        }
        if (keyEvent.isAltPressed()) {
            AppLogger.logError("handleShortcutGotoLive");
            goToLive();
        } else {
            AppLogger.logError("handleShortcutNextFrame");
            goToNextFrame();
        }
        return true;
    }

    /**
     * Sets up the editor in dependency order: the project comes first, then the views bound to it,
     * the audio and playback controllers, the camera and gestures, and last the timer. A missing
     * project finishes with RESULT_CANCELED, and a failed reload with result code 100, the same
     * code closeEditor returns.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLogger.logError("onCreate FrameEditor.");

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getSupportActionBar().hide();

        setContentView(R.layout.activity_caframe_editor);

        project = (Project)SyncObjectRegistry.getInstance().get("CAProject");

        if (project == null) {
            AppLogger.logError("No project data found in intend.");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        try {
            project.reload();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError("CAFrameEditor-onCreate-185",e);
            AppLogger.logException(e);
            setResult(100,new Intent());
            finish();
            return;
        }

        explorerButton = findViewById(R.id.caframeeditor_explorerbutton);
        addMediaButton = findViewById(R.id.caframeeditor_addbutton);
        backwardButton = findViewById(R.id.caframeeditor_backwardbutton);
        forwardButton = findViewById(R.id.caframeeditor_forwardbutton);
        settingsButton = findViewById(R.id.caframeeditor_settingsbutton);
        cameraButton = findViewById(R.id.caframeeditor_camerabutton);
        captureButton = findViewById(R.id.cacaptureactivity_capturebutton);
        undoButton = findViewById(R.id.caframeeditor_undobutton);
        voiceOverButton = findViewById(R.id.caframeeditor_microphonebutton);
        helpButton = findViewById(R.id.caframeeditor_helpbutton);
        shareButton = findViewById(R.id.caframeeditor_sharebutton);
        backButton = findViewById(R.id.cacapture_back);
        // Only the tablet layout has the backward button, so its presence decides the layout mode
        // for the rest of the activity.
        isTablet = (backwardButton!=null);
        playheadText = findViewById(R.id.cacaptureactivity_textPlayhead);
        captureButton = findViewById(R.id.cacaptureactivity_capturebutton);
        // Disabled until the capture source is ready; DidInitCaptureSourceNotification triggers
        // updateMenuState, which enables it through captureView.isReady.
        captureButton.setEnabled(false);
        timerButton = findViewById(R.id.cacaptureactivity_timerbutton);
        captureControls = findViewById(R.id.caframeeditor_capturecontrols);
        cameraSettingsButton = findViewById(R.id.cacaptureactivity_camerasettingsbutton);

        // The phone shows its editor play button and hides the capture controls until capture
        // mode; the tablet keeps the capture controls on screen and uses the round play button
        // beside them.
        if (!isTablet) {
            playButton = findViewById(R.id.caframeeditor_playbutton);
            captureControls.setVisibility(View.GONE);
        } else {
            backButton.setVisibility(View.GONE);
            findViewById(R.id.cacaptureview_right).setBackground(null);
            playheadText.setVisibility(View.INVISIBLE);

            playButton = findViewById(R.id.cacaptureactivity_playbutton);
            playButton.setVisibility(View.VISIBLE);
            timerButton.setBackground(ContextCompat.getDrawable(this,R.drawable.caroundbutton_captureview_tablet));
            playButton.setBackground(ContextCompat.getDrawable(this,R.drawable.caroundbutton_captureview_tablet));
            cameraSettingsButton.setBackground(ContextCompat.getDrawable(this,R.drawable.caroundbutton_captureview_tablet));

            // convert to dp
            int sh = DeviceInfo.dpToPx(50);
            int ph = DeviceInfo.dpToPx(55);

            playButton.getLayoutParams().height = ph;
            timerButton.getLayoutParams().height = sh;
            cameraSettingsButton.getLayoutParams().height = sh;

            playButton.getLayoutParams().width = ph;
            timerButton.getLayoutParams().width = sh;
            cameraSettingsButton.getLayoutParams().width = sh;

        }

        // setup model
        frameImageProducer = new FrameImageProducer(project);

        previewView = findViewById(R.id.capreviewview);
        previewView.setProject(project);
        // Besides the preview itself, the chosen colour fills the live view where no camera
        // picture lies and, on the tablet, the area around the 16:9 preview.
        previewBackgroundColor = PreferenceStore.getInstance().readInt("defaultPreviewBackgroundColor", Color.BLACK);
        findViewById(R.id.cacaptureactivity_camera_preview).setBackgroundColor(previewBackgroundColor);
        if (isTablet) {
            findViewById(R.id.upperScreen).setBackgroundColor(previewBackgroundColor);
        }

        previewForegroundView = findViewById(R.id.capreviewview_foregroundview);
        previewForegroundView.setProject(project);

        fadeView = findViewById(R.id.capreviewview_fadeview);
        fadeView.setProject(project);

        maskView = findViewById(R.id.capreviewview_mask_view);
        maskView.setProject(project);

        animationGuideView = findViewById(R.id.cacaptureactivity_animationguidesview);
        animationGuideView.setProject(project);

        timelineView = findViewById(R.id.caframeeditor_timelineview);
        timelineView.setProject(project);

        frameByFrameView = findViewById(R.id.caframebyframeview);
        frameByFrameView.setProject(project);

        audioPlayer = new AudioController();
        audioPlayer.setup(project,this);

        playbackController = new FramePlayer();
        // The player steps the frame list and drives both the audio controller and the timeline,
        // so it is built after both.
        playbackController.setup(project,this,audioPlayer,timelineView);

        final View pview = findViewById(R.id.caframeditorlayoutRoot);
        // Posted so layoutViews runs after the first layout pass, when view sizes are no longer
        // zero.
        pview.post(this::layoutViews);

        // sound pool
        soundPool = new SoundEffectPlayer(1,this);
        trashSoundId = soundPool.load(this,R.raw.trash,1);

        captureView = findViewById(R.id.caframeeditor_captureview);
        captureView.initializeCamera();
        // Each captured bitmap goes to addCapturedFrame, which inserts it before the camera frame.
        captureView.setCACaptureViewListener((b)->addCapturedFrame(b));

        // focus rect
        FrameLayout focusRect = findViewById(R.id.cacaptureactivity_focusrectouter);

        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.focusrect_animation);
        // Fill-after keeps the last animation state until the end listener hides the rectangle.
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                focusAnimating = true;
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                focusAnimating = false;
                focusRect.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) { }
        });


        ScaleGestureDetector.SimpleOnScaleGestureListener pg =
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector)
                    {
                        float scaleFactor = detector.getScaleFactor();
                        captureView.applyZoom(scaleFactor);
                        return true;
                    } };

        scaleDetector = new ScaleGestureDetector(getContext(), pg);

        FrameLayout focusView = findViewById(R.id.cacaptureactivity_focusview);

        // Tap-to-focus with pinch zoom: a down notifies the camera, a pinch in progress only
        // zooms, multi-touch is consumed, and only a single-finger up at least 500 ms after the
        // last pinch focuses.
        focusView.setOnTouchListener((v, event) ->
        {
            int action = event.getAction();

            if(action == MotionEvent.ACTION_DOWN)  {
                captureView.onTouchDown();
            }

            boolean wasScaling = scaleDetector.onTouchEvent(event);
            if (scaleDetector.isInProgress()) {
                lastTouchTime = System.currentTimeMillis();
                return wasScaling;
            }

            if (event.getPointerCount()> 1) return true;

            if (action != MotionEvent.ACTION_UP) return true;

            if ((System.currentTimeMillis()-lastTouchTime)<500) {
                return true;
            }
            if (!focusAnimating) {
                // The focus point is the tap relative to the view, 0..1 on each axis: a tap at
                // (300, 200) on a 1200x800 view gives (0.25, 0.25).
                float xf = event.getX()/focusView.getWidth();
                float yf = event.getY()/focusView.getHeight();
                FocusPoint focusPoint = new FocusPoint(xf, yf);
                boolean started = captureView.focusAt(focusPoint);
                if (started) {
                    focusRect.setVisibility(View.VISIBLE);
                    ImageView imageview = findViewById(R.id.cacaptureactivity_focusrect);
                    // The rectangle is centred on the tap by subtracting half the inner image's
                    // size.
                    focusRect.setX(event.getX()-(imageview.getWidth()/2.0f));
                    focusRect.setY(event.getY()-(imageview.getHeight()/2.0f));

                    imageview.startAnimation(animation);
                }
            }
            return true;
        });

        // Setup capture button
        captureButton.setOnCaptureButtonListener(new CACaptureButton.CaptureButtonListener() {
            @Override
            public void onLongPress()
            {
                startMultipleCapture();
            }

            @Override
            public void onClick()
            {
                startCapture();
            }
        });

        // setup onionskin controller
        onionskinController = findViewById(R.id.cacaptureactivity_overlaycontrol);
        onionskinController.setPreviewView(previewView);
        onionskinController.setViewGuides(animationGuideView);
        onionskinController.setViewLive(captureView);
        onionskinController.setOnionskinChangeListener(new CAOnionskinController.OnionskinListener()
        {
            // Asking whether the overlay is editable opens the animation guide editor and answers
            // yes.
            @Override
            public boolean isOverlayEditable()
            {
                openAnimationGuides();
                return true;
            }

            @Override
            public void onOverlayValueChanged(float value)
            {
                // With only the camera frame there is nothing to blend, so the live view is kept
                // fully opaque.
                if (project.getFrameList().getFrameCount()==1) {
                    captureView.setAlpha(1);
                }
            }
        });
        onionskinController.restoreOverlaySetting();

        // The multiple-capture count goes back to 1 on each launch, so a count set in an earlier
        // session does not carry over.
        PreferenceStore.getInstance().writeInt("CaptureMultipleCount",1);
        updateMultipleCaptureButton();

        // The phone editor starts with the overlay at 1.0; the stored value is kept in
        // overlayValue and restored when capture mode opens.
        if (!isTablet) {
            overlayValue = onionskinController.getValue();
            onionskinController.setValue(1.0f);
            animationGuideView.setVisibility(View.INVISIBLE);
        }

        Frame playhead = project.getFrameList().getPlayhead();
        frameByFrameView.scrollToFrame(playhead,false);

        // Undo history from an earlier session is dropped here, which also deletes leftover files
        // of frames deleted then.
        refreshUndoState();
        BaseRenderer.clearCache();

        if (isTablet) {
            captureView.setKeepScreenOn(true);
        }

        showHelpTips();
        startPlayheadTimer();
    }

    /**
     * The help panel appears only when it says it should; a failure is logged and the editor
     * carries on without it.
     */
    private void showHelpTips() {
        try {
            LinearLayout configurationViewContainer = findViewById(R.id.caframeeditor_configurationview);
            final HelpManagerView hmView = new HelpManagerView(this, null, configurationViewContainer);
            if (hmView.shouldShow()) {
                hmView.setHelpManagerListener(() -> onHelpClosed());
                hmView.show();
            }
        } catch (Exception e) {
            AppLogger.logException(e);
            AnalyticsTracker.getInstance().logError("CAFrameEditor",e);
        }
    }

    private void onHelpClosed() {
        updateMenuState(true);
    }

    @Override
    protected void finalize() throws Throwable {
        AppLogger.logError("Activity will be finalized.");
        super.finalize();
    }

    /**
     * The result is only broadcast, for whichever component asked for the permission; super is not
     * called.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        BroadcastHelper.sendBroadcast(this,"NotificationRequestPermissionsResult");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        AppLogger.logError("Activity will be killed");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Observers added here are removed in onStop, so the editor reacts to broadcasts only
        // while started.
        registerNotifications();
    }

    @Override
    protected void onStop() {
        super.onStop();
        BroadcastHelper.removeObservers(this, this);
        // Whatever background task is current is cancelled when the editor stops; results arriving
        // later find no task to finish.
        AsyncTask task = this.currentTask;
        if (task != null) {
            try {
                task.cancel(true);
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }
        this.currentTask = null;
    }

    /**
     * Tears down in order: the timer stops first so no countdown tick runs on released views, the
     * overlay value is saved, and sound, observers and preview views are released. Undo history is
     * dropped, deleting its files, before the project is unloaded.
     */
    @Override
    protected void onDestroy() {
        AppLogger.logError("Activity will be destroyed.");
        stopPlayheadTimer();
        if (onionskinController != null) {
            if (isTablet) {
                // On the tablet the live value is saved; on the phone the value kept aside when
                // leaving capture mode, since the editor forces 1.0 there.
                overlayValue = onionskinController.getValue();
            }
            PreferenceStore.getInstance().writeFloat("overlaySetting", overlayValue);
        }
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        BroadcastHelper.removeObservers(this, this);
        if (animationGuideView != null) {
            animationGuideView.release();
        }
        if (previewView != null) {
            previewView.release();
        }
        if (previewForegroundView != null) {
            previewForegroundView.release();
        }
        if (maskView != null) {
            maskView.release();
        }
        if (fadeView != null) {
            fadeView.release();
        }
        if (captureView != null) {
            captureView.stopPreview();
            captureView.setKeepScreenOn(false);
        }
        refreshUndoState();
        if (project != null) {
            project.unload();
        }
        super.onDestroy();
    }

    /**
     * Maps broadcasts from the strip, timeline, player, undo manager and camera onto editor
     * actions; the double-tap and selection handlers get frames, rects and selection ranges out of
     * a Hashtable under "USER_DATA".
     */
    private void registerNotifications() {
        BroadcastHelper.addObserver(this, this, "NotificationTimelineViewDoubleTapped", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Double-tapping either view swaps them, except during playback, when the timeline
                // must stay in front.
                if (!playing) {
                    toggleTimelineView();
                }
            }
        });
        BroadcastHelper.addObserver(this, this, "NotificationFrameByFrameViewDoubleTapped", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!playing) {
                    toggleTimelineView();
                }
            }
        });
        BroadcastHelper.addObserver(this, this, "NotificationDidSelectFrame", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Hashtable userData = (Hashtable) intent.getSerializableExtra("USER_DATA");
                if (userData == null) {
                    AppLogger.logError("No user data!");
                    return;
                }
                Frame frame = (Frame) userData.get("FRAME");
                if (frame != null) {
                    Rect frameRect = (Rect) userData.get("VIEWRECT");
                    FrameRange selectionRange = (FrameRange) userData.get("SELECTION");
                    showFrameMenu(frame, frameRect, selectionRange);
                }
            }
        });
        BroadcastHelper.addObserver(this, this, "NotificationDidMovePlayhead", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Hashtable userData = (Hashtable) intent.getSerializableExtra("USER_DATA");
                if (userData == null) {
                    AppLogger.logError("No user data!");
                    return;
                }
                Frame frame = (Frame) userData.get("FRAME");
                // Buttons are refreshed on every playhead move, even without frame data.
                updateMenuState(true);
                if (frame == null) {
                    return;
                }
                if (frame.getType() == Frame.FrameType.FrameTypeCapture) {
                    // During playback the camera overlay is shown only when the player's ready
                    // flag, which playFrames sets from its atTheEnd argument, is on.
                    boolean playWithLive = playbackController.ready;
                    if (!playing || playWithLive) {
                        showCaptureOverlay();
                    }
                } else {
                    showFrameOverlay();
                }
            }
        });
        BroadcastHelper.addObserver(this, this, "NotificationDidStopPlaying", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopPlaying();
            }
        });
        BroadcastHelper.addObserver(this, this, "CAUndoManagerWillCloseUndoGroupNotification", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                undoButton.setEnabled(UndoManager.getInstance().canUndo());
            }
        });
        BroadcastHelper.addObserver(this, this, "CAUndoManagerDidUndoChangeNotification", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                undoButton.setEnabled(UndoManager.getInstance().canUndo());
            }
        });
        BroadcastHelper.addObserver(this, getContext(), "DidInitCaptureSourceNotification", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateMenuState(true);
            }
        });
    }

    /**
     * Leaves the phone's capture mode: the overlay value is kept and the editor's 1.0 restored,
     * the countdown and playback are stopped, the margins from capture mode are cleared, the side
     * buttons and strip come back, and the play button reference returns to the editor's play
     * button.
     */
    public void onBackFromCaptureButtonClick(View view) {
        captureModeActive = false;
        captureView.setKeepScreenOn(false);


        overlayValue = onionskinController.getValue();
        animationGuideView.setVisibility(View.GONE);

        stopCapture();
        stopPlaying();

        onionskinController.setValue(1.0f);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParams.setMargins(0,0,0,0);

        ((LinearLayout)findViewById(R.id.upperScreen)).setLayoutParams(layoutParams);

        FrameLayout bottom = findViewById(R.id.lowerScreen);
        LinearLayout left  = findViewById(R.id.leftButtons);
        LinearLayout right =  findViewById(R.id.rightButtons);

        captureControls.setVisibility(View.GONE);
        left.setVisibility(View.VISIBLE);
        right.setVisibility(View.VISIBLE);
        bottom.setVisibility(View.VISIBLE);
        findViewById(R.id.mainScreen).setBackground(null);
        layoutViews();

        playButton = findViewById(R.id.caframeeditor_playbutton);
        updateMenuState(true);
    }

    /**
     * Enters the phone's capture mode: side buttons and strip are hidden, the upper area fills the
     * main screen, and a 16:9 preview is fitted and centred with margins before jumping to the
     * live frame.
     */
    public void onAddCaptureButtonOnClick(View v) {

        captureModeActive = true;
        captureView.setKeepScreenOn(true);
        updateFrameCounter();

        Boolean showOverlay = onionskinController.isGuidesVisible();
        animationGuideView.setVisibility((showOverlay ? View.VISIBLE : View.GONE));

        LinearLayout mainScreenView = findViewById(R.id.mainScreen);
        LinearLayout upperScreenView = findViewById(R.id.upperScreen);
        FrameLayout lowerScreenView = findViewById(R.id.lowerScreen);
        FrameLayout previewScreenView = findViewById(R.id.previewScreen);
        LinearLayout leftButtons =findViewById(R.id.leftButtons);
        LinearLayout rightButtons =findViewById(R.id.rightButtons);

        leftButtons.setVisibility(View.GONE);
        rightButtons.setVisibility(View.GONE);
        lowerScreenView.setVisibility(View.GONE);
        // The main screen is all preview area now: the chosen colour shows around the 16:9 preview.
        mainScreenView.setBackgroundColor(previewBackgroundColor);

        upperScreenView.getLayoutParams().height=mainScreenView.getHeight();
        upperScreenView.getLayoutParams().width =mainScreenView.getWidth();

        // 16:9 is 1.77
        int sh = mainScreenView.getHeight();
        // On a 2000x1000 screen the width is (int)1777.8 = 1777, which fits, so the left margin
        // becomes 111 and the top margin 0.
        int sw = (int)(sh * 16.0 / 9.0);
        // Too wide: on a 1000x1000 screen the width drops to 1000, the height to 562, and the top
        // margin is (1000 − 562)/2 = 219.
        if (sw>mainScreenView.getWidth()) {
            sw = mainScreenView.getWidth();
            sh = (int)(sw * 9.0 / 16.0);
        }

        previewScreenView.getLayoutParams().width=sw;
        previewScreenView.getLayoutParams().height=sh;


        ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        float heightFactor = (mainScreenView.getHeight()-sh)*0.5f;

        layoutParams.setMargins((int)((mainScreenView.getWidth()-sw)*0.5f),(int)(heightFactor),0,0);
        upperScreenView.setLayoutParams(layoutParams);


        captureControls.setVisibility(View.VISIBLE);

        // jump to the live frame
        goToLiveFrame();

        // setup overlay transition
        if (overlayValue==0) overlayValue=1.0f;

        onionskinController.setValue(overlayValue);
        // From now on playback state is shown on the capture controls' play button, since
        // stopPlaying and playFrames update whichever button this field holds.
        playButton = findViewById(R.id.cacaptureactivity_playbutton);
    }

    private void goToLiveFrame() {
        frameByFrameView.scrollToFrame(project.getFrameList().getFrame(project.getFrameList().getCaptureIndex()), false);
    }

    /**
     * Onion-skin value held aside while the phone editor forces 1.0; written to preferences in
     * onDestroy.
     */
    float overlayValue;

    /**
     * Onion-skin value before playback forced it to 0; stopPlaying restores it unless it was 0 or
     * 1.
     */
    float savedOverlayValue;

    @Override
    public void onBackPressed() {
        if (captureModeActive) {
            onBackFromCaptureButtonClick(null);
            return;
        }
        closeEditor();
    }

    public void onBackButtonOnClick(View v) {
        closeEditor();
    }

    /**
     * Builds an image frame from the capture, with the multiple-capture count as its duration,
     * inserts it at the camera's index so it lands just before the camera, then scrolls to the
     * camera frame, which has moved one on: a camera at 7 ends at 8.
     */
    private void addCapturedFrame(Bitmap capturedFrame) {
        try {
            if (capturedFrame!=null) {
                Frame frame = new Frame(Frame.FrameType.FrameTypeImage);
                frameImageProducer.renderAllTypes(capturedFrame,0,frame);
                frame.setDuration(PreferenceStore.getInstance().readInt("CaptureMultipleCount", 1));

                int insertIndex = project.getFrameList().getCaptureIndex();
                insertFrames(Collections.singletonList(frame),insertIndex);

                insertIndex = project.getFrameList().getCaptureIndex();
                frameByFrameView.scrollToFrame(project.getFrameList().getFrame(insertIndex),true);
            }

            // With a timer set the next countdown starts right away, so timed captures repeat
            // until cancelled; this also runs when the capture delivered no bitmap.
            if (timerSeconds>0 && isActionAllowed("timer")) {
                startCountdown();
            }

        } catch (Exception ioe) {
            reportError(ioe,2923);
        }

    }

    private void pickVideo() {

        // The required store product is checked first; without it the store view opens instead of
        // the picker.
        if (!StoreManager.getInstance().isProductPurchased("stopmotion_rotoscoping")) {
            StoreView.startStore(this, "stopmotion_rotoscoping");
            return;
        }

        // Opens the picker for video, and only the first selected video is imported.
        ImagePickerView imagePickerView = new ImagePickerView(this,null,Boolean.FALSE,Boolean.TRUE);
        imagePickerView.setImagePickerListener(new ImagePickerView.ImagePickerListener() {
            @Override
            public void onSelected (ArrayList < Uri > uris) {
                imagePickerView.dismiss();
                if (uris != null && uris.size() != 0) {
                    importVideo(uris.get(0));
                    return;
                }
                AppLogger.logError("No video selected!");
            }

            @Override
            public void onCancel() {
                imagePickerView.dismiss();
            }

        });
        imagePickerView.show();

    }

    private void  openFilePicker() {
        if (!StoreManager.getInstance().isProductPurchased("stopmotion_import")) {
            StoreView.startStore(this, "stopmotion_import");
            return;
        }
        // The system picker accepts any type and several files; the result returns under request
        // code 7126 and is sorted by MIME type in handlePickedMedia.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");//allows any file type
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);
        startActivityForResult(Intent.createChooser(intent, Localizer.translate("Import File")), 7126);
    }

    /**
     * Answers whether an action may run now, in order: nothing while a configuration panel is
     * open, back otherwise always, nothing without a project, and only play while playing. The
     * switch then checks each action's own rule; unknown names are refused.
     */
    private boolean isActionAllowed(String action)
    {
        if (((LinearLayout)findViewById(R.id.caframeeditor_configurationview)).getVisibility()!=View.GONE)  {
            return false;
        }

        if (action.compareToIgnoreCase("back")==0)  {
            return true;
        }

        if (project == null || project.getFrameList() == null)
        {
            return false;
        }

        if (playing) {
            if (action.compareToIgnoreCase("play")!=0) {
                return false;
            }
        }

        FrameRange range;
        switch (action) {
            case "add_file":
            case "next_frame":
            case "select":
            case "toggle":
            case "go_to_live":
            case "grid":
            case "help":
            case "timer":
            case "go_to_beginning":
            case "project_settings":
            case "previous_frame":
            case "add_media":
            case "add_theme":
            case "add_video":
            case "camera_settings":
            case "onionskin_settings":
            case "capture_mode":
            case "onionskin":
            case "add_images":
                return true;
            case "delete":
            case "cut":
                range = frameByFrameView.getSelection();
                // Delete and cut need the playhead to pass isNonCaptureFrame or a selection of
                // more than one frame; copy and hold test other Frame predicates, as written.
                return project.getFrameList().getPlayhead().isNonCaptureFrame() || range.getLength() > 1;
            case "voiceover":
                return project.getFrameList().getPlayhead().getType() != Frame.FrameType.FrameTypeCapture;
            case "copy":
                range = frameByFrameView.getSelection();
                return project.getFrameList().getPlayhead().isNotCapture() || range.getLength() > 1;
            case "hold":
                range = frameByFrameView.getSelection();
                return project.getFrameList().getPlayhead().isNotCaptureType() || range.getLength() > 1;
            case "play":
                // Playback needs at least three frames, the camera frame included, though
                // playFrames itself only refuses fewer than two.
                return project.getFrameList().getFrameCount() >= 3;
            case "undo":
                return UndoManager.getInstance().canUndo();
            case "audio":
                if (project.getFrameList().getPlayhead().getAudio() == null) {
                    return false;
                }
                return frameByFrameView.getSelection().getLength() == 1;
            case "erase":
            case "paint":
            case "add_audio":
                if (project.getFrameList().getPlayhead().getType() == Frame.FrameType.FrameTypeCapture) {
                    return false;
                }
                return frameByFrameView.getSelection().getLength() == 1;
            case "merge":
            case "reverse":
                return frameByFrameView.getSelection().getLength() > 1;
            case "paste":
                // The pasteboard is queried through a new instance, so the count reflects whatever
                // copyFrames stored earlier.
                FramePasteboard pasteboard = new FramePasteboard();
                return pasteboard.getPasteboardFrameCount() > 0;
            case "share":
                return project.getFrameList().getFrameCount() > 1;
            case "insert_capture_here":
                if (project.getFrameList().getFrameCount()==1) {
                    return false;
                }
                return frameByFrameView.getSelection().getLength() == 1;
            case "capture":
                return captureView.isReady();
            case "help_tips":
                return !countdownRunning;
            default:
                return false;
        }
    }

    /**
     * The count is read before copying so frames that could not be copied can be detected. The
     * copy runs in the background; onStart opens the progress dialog, and onFinish inserts the
     * frames with undo and warns when fewer came back.
     */
    private void pasteFramesAt(final int insertIndex) {
        FramePasteboard pasteboard = new FramePasteboard();
        final int count = pasteboard.getPasteboardFrameCount();

        currentTask = pasteboard.copyFramesInBackground(project, new FramePasteboard.CopyListener() {

            private Dialog progressDialog;

            @Override
            public void onFinish(List<Frame> frames) {
                insertFrames(frames, insertIndex);
                progressDialog.dismiss();
                if (count!=frames.size()) {
                    AppUtils.showAlertDialog(CAFrameEditorActivity.this,
                            Localizer.translate("One or more of the items may have been deleted or are no longer available."));
                }
            }

            @Override
            public void onProgress(float progress) {
                final int progressIntValue = (int)(progress*100);
                BroadcastHelper.sendBroadcastWithData(AppContextHolder.getInstance().getContext(),"NotificationProgress",new Hashtable<String,Object>() {{
                    put("progress",progressIntValue); }});

            }

            @Override
            public void onStart() {
                progressDialog = DialogHelper.showProgress(CAFrameEditorActivity.this, Localizer.translate("Importing..."),null);
            }

        });
    }

    public void onForwardButton(View sender) {
        goToLive();
    }

    /**
     * Frame that toggleCapturePreview returns to when leaving the live frame; null until first
     * set.
     */
    private Frame savedFrame;

    /**
     * Opens the voice-over recorder at the playhead. Stale audio is rebuilt first behind a
     * progress dialog, after which this method runs again; the recorder then drives the frame
     * player so recording and playback stay in step.
     */
    public void onAddVoiceOverClick(View sender)
    {
        Frame playhead = project.getFrameList().getPlayhead();

        if (audioPlayer.isStale())
        {
            final Dialog dialog = DialogHelper.showProgress(CAFrameEditorActivity.this, Localizer.translate("Working…"), null);

            audioPlayer.setListener(new AudioController.UpdateListener()
            {
                @Override
                public void onFinished()
                {
                    dialog.dismiss();
                    timelineView.reload();
                    onAddVoiceOverClick(null);
                }

                @Override
                public void onCancelled()
                {
                    dialog.dismiss();
                }
            });
            currentTask = audioPlayer.startUpdateTask();
            return;
        }

        LinearLayout configurationViewContainer = findViewById(R.id.caframeeditor_configurationview);
        final ConfigurationView configurationView = new ConfigurationView(this, null, configurationViewContainer);

        // Start offset in ms is the playhead's index among expanded frames, holds counted, times
        // one frame's length: index 24 at 12 fps gives 24 × 83.33 = 2000 ms.
        int soundstart = (int) (project.getFrameList().getExpandedFrames().indexOf(playhead) * (1.0 / project.getFps() * 1000.0));
        AudioRecorderView recorderView = new AudioRecorderView(this, null, soundstart);
        configurationView.setConfigurationContentView(recorderView);
        updateMenuState(false);
        configurationView.setConfigurationViewListener(()->onVoiceOverDone(playhead,configurationView, recorderView));

        // The player follows the recorder while it is open, without looping; onVoiceOverDone hands
        // it back to the audio controller.
        this.playbackController.setPlayer(recorderView);
        playbackController.loop = false;
        playbackController.ready = false;
        // The recorder scrolls the timeline, so a deferred reload is done first.
        if (timelineDirty) {
            timelineDirty = false;
            timelineView.reload();
        }

        final Frame topFrame = playhead;
        recorderView.setCAAudioRecorderListener(new AudioEditorPanel.AudioEditorListener()
        {

            @Override
            public void onPlaybackStopped()
            {
                playbackController.stop();
                timelineView.scrollToFrame(topFrame, false);
            }

            @Override
            public void onOffsetChanged(int offset)
            {
                timelineView.scrollToOffset(offset, false);
            }

            @Override
            public void onPlaybackStarted()
            {
                playbackController.play(-1,-1);
            }
        });
    }

    /**
     * Hands playback back to the audio controller and, unless the panel was dismissed, attaches
     * the recorded file; addAudioFile accepts it directly since it is a file URI, and it must
     * carry the .m4a extension.
     */
    private void onVoiceOverDone(Frame playhead, ConfigurationView configurationView, AudioRecorderView recorderView) {
        updateMenuState(true);
        timelineView.scrollToFrame(playhead, false);
        playbackController.setPlayer(audioPlayer);

        if (!configurationView.dismissed) {

            File recordedAudioFile = recorderView.getRecordedAudioFile();
            if (recordedAudioFile!=null) {
                try {
                    addAudioFile(Uri.fromFile(recordedAudioFile), AudioClip.ClipType.Recording);
                } catch (Exception e) {
                    AnalyticsTracker.getInstance().logError("CAFrameEditor onAddVoiceOverClick",e);
                    AppUtils.showErrorDialog(CAFrameEditorActivity.this,e,"CAFrameEditor",3101);
                }
            }

        }
        frameByFrameView.scrollToFrame(playhead, false);
    }

    /**
     * Compares the snapshot taken when the editor opened with the frame's clip now: a removed clip
     * refreshes that frame; changed start, stop or volume marks audio stale and saves.
     */
    private void onAudioEditDone(Frame playhead,ConfigurationView configurationView, AudioClip audioClip) {
        updateMenuState(true);
        timelineView.scrollToFrame(playhead, false);
        playbackController.setPlayer(audioPlayer);
        if (!configurationView.dismissed) {
            // check if audioclip was removed
            AudioClip current = playhead.getAudio();
            if (current == null) {
                // audio was removed
                frameByFrameView.onFrameChanged(playhead);
                refreshEditor();
                return;
            }
            // check if audio was changed
            if ((audioClip.getStart() != current.getStart()) ||
                    (audioClip.getStop() != current.getStop()) ||
                    (audioClip.getVolume() != current.getVolume())) {

                audioPlayer.markStale();
                refreshEditor();
            }

        }
        frameByFrameView.scrollToFrame(playhead, false);
    }

    public void onClickFrameEditorShareBtn(View v) {
        shareProject(project);
    }

    /**
     * Toggles the help tooltips; the tablet and the phone point at different buttons, since some
     * exist only in one layout.
     */
    public void onClickFrameEditorHelpBtn(View v) {
        final ImageButton iButton = findViewById(R.id.caframeeditor_helpbutton);

        final ToolTipLayout tipContainer = findViewById(R.id.tooltip_container);
        final View tooltipMoreFrame  = findViewById(R.id.tooltip_more);

        if (helpTooltip==null) {
            helpTooltip = new ToolTipHelper(this, tipContainer);
        }
        if (helpTooltip.isShowing()) {
            helpTooltip.hide();
            tooltipMoreFrame.setVisibility(View.GONE);
        } else {
            tooltipMoreFrame.setVisibility(View.VISIBLE);
            iButton.setSelected(true);
            helpTooltip.show(playButton,Localizer.translate("Play"),Gravity.START);
            if (isTablet) {
                View playheadUI = findViewById(R.id.frame_by_frame_view_textPlayhead);
                helpTooltip.show(playheadUI,Localizer.translate("Frame-by-Frame view. Tap to scroll. Double-tap for timeline. Tap and hold to for more options."),Gravity.END);
                helpTooltip.show(settingsButton,Localizer.translate("Settings"),Gravity.TOP);
                helpTooltip.show(explorerButton,Localizer.translate("Back"),Gravity.TOP);
                helpTooltip.show(addMediaButton,Localizer.translate("Add background music."),Gravity.BOTTOM);
                helpTooltip.show(timerButton,Localizer.translate("Timer"),Gravity.START);
                helpTooltip.show(onionskinController,Localizer.translate("Overlay or Onion Skin setting."),Gravity.END);
                helpTooltip.show(captureButton,Localizer.translate("Capture"),Gravity.START);
                helpTooltip.show(cameraSettingsButton,Localizer.translate("Show Camera Settings"),Gravity.START);
                helpTooltip.show(voiceOverButton,Localizer.translate("Voice Over"),Gravity.TOP);
                helpTooltip.show(undoButton,Localizer.translate("Undo"),Gravity.START);
            } else {
                View playheadUI = findViewById(R.id.frame_by_frame_view_textPlayhead);
                helpTooltip.show(playheadUI,Localizer.translate("Frame-by-Frame view. Tap to scroll. Double-tap for timeline. Tap and hold to for more options."),Gravity.TOP);
                helpTooltip.show(settingsButton,Localizer.translate("Settings"),Gravity.END);
                helpTooltip.show(explorerButton,Localizer.translate("Back"),Gravity.END);
                helpTooltip.show(addMediaButton,Localizer.translate("Add background music."),Gravity.END);
                helpTooltip.show(cameraButton,Localizer.translate("Capture"),Gravity.START);
                helpTooltip.show(voiceOverButton,Localizer.translate("Voice Over"),Gravity.END);
                helpTooltip.show(undoButton,Localizer.translate("Undo"),Gravity.START);
            }
        }

        final TextView tv = findViewById(R.id.tooltip_openmanualtext);
        tv.setText(Localizer.translate("Open manual for more information."));
        final TextView td = findViewById(R.id.tooltip_openmanual);
        td.setText(Localizer.translate("Open Manual"));
        td.setOnClickListener(v1->openHelpManual(v1));

        // However the tooltips close, the help button is unselected and the manual link hidden.
        helpTooltip.setOnDismissListener(()->resetHelpButton(iButton,tooltipMoreFrame));
    }

    private static void resetHelpButton(ImageButton iButton,View tooltipMoreFrame) {
        iButton.setSelected(false);
        tooltipMoreFrame.setVisibility(View.GONE);
    }

    private void openHelpManual(View v) {
        AppLogger.logError("Show more help!");
        AnalyticsTracker.getInstance().trackScreen("open_help");
        FeedbackHelper feedbackHelper = new FeedbackHelper();
        feedbackHelper.openDefaultHelp(this);
    }

    /**
     * The painter gets the frame's index; request code 4321 makes onActivityResult reload the
     * strip and preview when it returns, whatever its result.
     */
    private void openPainter(Frame frame) {
        AppLogger.logDebugf("Open painter for frame:%s",frame.getFrameId());

        Intent painterActivityIntent = new Intent(this, CAProjectPainterActivity.class);
        painterActivityIntent.putExtra("FRAME_INDEX",project.getFrameList().indexOf(frame));
        painterActivityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        startActivityForResult(painterActivityIntent, 4321);
    }

    private void openEraserPainter(Frame frame) {

        // Either the paint or the rotoscoping purchase unlocks the eraser; otherwise the store
        // opens.
        if (!StoreManager.getInstance().isProductPurchased("stopmotion_paint") && !StoreManager.getInstance().isProductPurchased("stopmotion_rotoscoping")) {
            StoreView.startStore(this, "stopmotion_paint");
            return;
        }

        AppLogger.logDebugf("Open painter for frame:%s",frame.getFrameId());

        Intent painterActivityIntent = new Intent(this, CAProjectPainterActivity.class);
        painterActivityIntent.putExtra("FRAME_INDEX",project.getFrameList().indexOf(frame));
        painterActivityIntent.putExtra("MAGIC_ERASER",true);
        painterActivityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        startActivityForResult(painterActivityIntent, 4321);
    }

    /**
     * Asks for confirmation naming the action; only the dialog's undo button runs it.
     */
    public void onUndoButtonClick(View sender) {
        if (UndoManager.getInstance().canUndo()) {
            String undoName = UndoManager.getInstance().getUndoActionName();
            String text = String.format(Locale.US, Localizer.translate("Undo '%@'"), undoName);
            AlertDialogBuilder builder = new AlertDialogBuilder(this);
            builder.setType(AlertDialogBuilder.AlertType.CAAlertViewTypeCaution);
            builder.setMessage(text);
            builder.setPositiveButton(Localizer.translate("Undo"), (dialog, which)->onUndoConfirmed(dialog,which));
            builder.setNegativeButton(Localizer.translate("Cancel"), (dialog, which)->onUndoCancelled(dialog,which));
            builder.show();
        }
    }

    public void onAddMediaButtonOnClick(View sender) {
        List<PopoverMenuItem> popoverMenuItemList = new ArrayList<PopoverMenuItem>();

        popoverMenuItemList.add(new PopoverMenuItem(Localizer.translate("Add Images"),R.drawable.ic_ios_images,()-> addImages()));
        popoverMenuItemList.add(new PopoverMenuItem(Localizer.translate("Title and Credits"),R.drawable.ic_movie_theme,()-> addTheme()));
        PopoverMenuItem audioMenu =new PopoverMenuItem(Localizer.translate("Audio"),R.drawable.ic_ios_musical_notes,()-> addAudioFromPicker());
        // Only the audio item is enabled from isActionAllowed here; the other items check their
        // own action when chosen.
        audioMenu.setEnabled(isActionAllowed("add_audio"));
        popoverMenuItemList.add(audioMenu);
        popoverMenuItemList.add(new PopoverMenuItem(Localizer.translate("Video"),R.drawable.ic_video,()-> addVideo()));
        popoverMenuItemList.add(new PopoverMenuItem(Localizer.translate("File"),R.drawable.ic_file,()-> addFileFromPicker()));

        RelativeLayout root = findViewById(R.id.caframeditorlayoutRoot);
        PopoverMenu popoverMenu = new PopoverMenu(this,popoverMenuItemList);
        Point size = popoverMenu.getContentSizeForViewInPopover();

        // The menu's own content size is set back on it before it is shown.
        popoverMenu.setContentSizeForViewInPopover(size);
        popoverMenu.show(root, Popover.getAnchorRect(sender), isTablet ? Popover.ARROW_DOWN : Popover.ARROW_ANY,true);

        Popover.PopoverDelegate delegate = new Popover.PopoverDelegate() {
            @Override
            public void onShown(Popover popover) { }

            @Override
            public void onDismissed(Popover popover) {
                addMediaButton.setSelected(false);

            }

            @Override
            public void onWillShow(Popover popover) { }

            @Override
            public void onWillDismiss(Popover popover) { }
        };

        popoverMenu.setDelegate(delegate);
        addMediaButton.setSelected(true);
    }

    /**
     * Folder for one group of undo originals inside the undo cache; created only when asked, and a
     * failed create is only logged.
     */
    private File getUndoCacheDir(String section, boolean create) {
        File folder = MediaFileManager.getInstance().getCacheSubdir("undocache");
        File csection = new File(folder, section );
        if (create && !csection.exists() ) {
            AppLogger.logDebugf("Create directory for undo cache:%s",csection.getAbsolutePath());
            boolean didCreate = csection.mkdirs();
            if (!didCreate) {
                AppLogger.logError("Error creating undo cache folder.");
            }
        }
        return csection;
    }

    /**
     * Restores frame images from the undo cache, reading each frame's original by its id and
     * re-rendering it, then saves without marking audio stale. The finally block refreshes the
     * strip, preview and buttons even when a restore failed.
     */
    private void reloadFrames(List<Frame> frames, String section) {
        try {
            File undoCacheDir = getUndoCacheDir(section,false);
            for (Frame frame : frames) {
                File cacheFile = new File(undoCacheDir, frame.getFrameId());
                Bitmap image = MediaFileManager.getInstance().decodeFileBitmap(cacheFile);
                frameImageProducer.renderAllTypes(image,0, frame);
            }
            saveAndRefresh(false);
        } catch (Exception ioe) {
            reportError(ioe,3997);
        } finally {
            frameByFrameView.onFramesChanged(frames);
            previewView.showFrame(project.getFrameList().getPlayhead());
            updateMenuState(true);
        }
    }

    /**
     * Blends each frame in the range with the faint previous two frames, after saving each
     * original to an undo cache folder named by a fresh UUID; undo restores those originals.
     */
    private void mergeFrames(FrameRange range) throws Exception {
        if (!StoreManager.getInstance().isProductPurchased("stopmotion_paint")) {
            StoreView.startStore(this, "stopmotion_paint");
            return;
        }

        FrameImageProducer producer = new FrameImageProducer(project);

        // Create undo cache
        String cacheSection = AppUtils.generateUuid();
        List<Frame> changedFrames = new ArrayList<>();

        for (int offset=0;offset<range.getLength();offset++) {

            int pos = range.getStart()+offset;
            Frame frame = project.getFrameList().getFrame(pos);

            // The camera frame is skipped, and a camera frame among the previous two is not
            // blended in.
            if (frame.getType()==Frame.FrameType.FrameTypeCapture) continue;

            Bitmap main = producer.produce(frame, FrameImageProducer.ImageProducerType.ImageProducerTypeFrame,null);
            Frame f2 = project.getFrameList().getPreviousFrame(frame);
            Bitmap ol1 = (f2!=null) && f2.getType()!=Frame.FrameType.FrameTypeCapture ? producer.produce(f2, FrameImageProducer.ImageProducerType.ImageProducerTypeFrame,null) : null;
            Frame f3 = (f2!=null) ? project.getFrameList().getPreviousFrame(f2) : null;
            Bitmap ol2 = (f3!=null) && f3.getType()!=Frame.FrameType.FrameTypeCapture  ? producer.produce(f3, FrameImageProducer.ImageProducerType.ImageProducerTypeFrame,null) : null;

            // create image
            Bitmap bitmapResult = Bitmap.createBitmap(main.getWidth(),main.getHeight(),main.getConfig());
            Canvas canvas = new Canvas(bitmapResult);
            Paint p = new Paint();
            canvas.drawBitmap(main, 0, 0, p);
            // Alpha is out of 255: the previous frame is drawn at 51, about 20 %, and the one
            // before it at 25, about 10 %, over the frame at full strength.
            p.setAlpha(51);
            if (ol1!=null) {
                canvas.drawBitmap(ol1, 0, 0, p);
            }
            p.setAlpha(25);
            if (ol2!=null) {
                canvas.drawBitmap(ol2, 0, 0, p);
            }

            // keep the original image for undo
            File cacheDir = getUndoCacheDir(cacheSection,true);
            File cacheFile = new File(cacheDir,frame.getFrameId());
            // The unblended image is saved as PNG under the frame's id, which reloadFrames looks
            // up on undo.
            MediaFileManager.getInstance().saveBitmapToFile( main, Bitmap.CompressFormat.PNG, new Size2(main.getWidth(),main.getHeight()), 0.0, 0.0f , cacheFile);
            changedFrames.add(frame);

            producer.renderAllTypes(bitmapResult,0, frame);
        }

        UndoManager.getInstance().registerUndo(Localizer.translate("Merge"),()->restoreFramesFromCache(changedFrames, cacheSection));

        frameByFrameView.onFramesChanged(project.getFrameList().getFrameRange(range));
        updateMenuState(true);
        previewView.showFrame(project.getFrameList().getPlayhead());

        // Merging changes only images, so audio is not marked stale.
        saveAndRefresh(false);

        Toast.makeText(this,"Frames merged",Toast.LENGTH_SHORT).show();

    }

    private void restoreFramesFromCache(List<Frame> frames, String section) {
        reloadFrames(frames,section);
    }

    private void showAudioEditorForSelection() {
        if (!isActionAllowed("audio")) return;

        try {
            Frame playhead = project.getFrameList().getPlayhead();
            showAudioEditor(playhead);
        } catch (Exception ioe) {
            reportError(ioe,2682);
        }

    }

    /**
     * Opens the audio editor for a frame's clip. Stale audio is rebuilt first and this method runs
     * again; the clip is then test-converted to PCM, and a clip that cannot be converted gets an
     * error dialog instead of the editor.
     */
    private void showAudioEditor(final Frame frame) {
        if (audioPlayer.isStale())
        {
            final Dialog dialog = DialogHelper.showProgress(CAFrameEditorActivity.this, Localizer.translate("Working…"), null);

            audioPlayer.setListener(new AudioController.UpdateListener()
            {
                @Override
                public void onFinished()
                {
                    dialog.dismiss();
                    timelineView.reload();
                    showAudioEditor(frame);
                }

                @Override
                public void onCancelled()
                {
                    dialog.dismiss();
                }
            });
            currentTask = audioPlayer.startUpdateTask();
            return;
        }

        // check if we can transcode
        AudioMuxer audioMuxer = new AudioMuxer();
        audioMuxer.setProject(project);
        try {
            audioMuxer.convertToPcm(frame.getAudio());
        } catch (Exception e) {
            AppUtils.showDetailedMessageDialog(this,Localizer.lookup("Cannot read the file. The file is either corrupt or not supported."), "CAFrameeditor",3232, AlertDialogBuilder.AlertType.CAAlertViewTypeError);
            return;
        }

        // A copy made from the clip's bundle, kept for onAudioEditDone to compare with the edited
        // clip.
        AudioClip msClip = new AudioClip(frame.getAudio().toBundle());

        LinearLayout configurationViewContainer = findViewById(R.id.caframeeditor_configurationview);
        final ConfigurationView configurationView = new ConfigurationView(this, null, configurationViewContainer);

        AudioEditorPanel audioEditorPanel = new AudioEditorPanel(this, null, frame, project);

        configurationView.setConfigurationContentView(audioEditorPanel);

        updateMenuState(false);

        configurationView.setConfigurationViewListener(()->onAudioEditDone(frame,configurationView,msClip));
        // The panel drives the frame player while open, as the voice-over recorder does.
        playbackController.setPlayer(audioEditorPanel);

        playbackController.loop = false;
        playbackController.ready = false;
        if (timelineDirty) {
            timelineDirty = false;
            timelineView.reload();
        }

        audioEditorPanel.setAudioEditorListener(new AudioEditorPanel.AudioEditorListener()
        {
            @Override
            public void onOffsetChanged(int offset)
            {
                timelineView.scrollToOffset(offset, false);
            }

            @Override
            public void onPlaybackStopped()
            {
                playbackController.stop();
            }

            @Override
            public void onPlaybackStarted()
            {
                playbackController.play(-1,-1);
            }
        });
    }

    /**
     * Only file URIs with the .m4a extension are attached directly; other schemes go through
     * ImportAudioTask, which converts or copies them and calls back here with a file URI. The file
     * is added to the project and a bundle copy of the clip set on the playhead.
     */
    private void addAudioFile(Uri clipUri, AudioClip.ClipType clipType) throws Exception
    {
        // A URI without scheme or path is rejected before the scheme is compared.
        if ((clipUri.getScheme() == null) || (clipUri.getPath() == null)) {
            throw new Exception("Media format not supported.");
        }

        if (!clipUri.getScheme().equals("file")) {
            ImportAudioTask task = new ImportAudioTask(CAFrameEditorActivity.this);
            currentTask=task.execute(clipUri);
            return;
        }

        File fileUri = new File(clipUri.getPath());
        String originUriFileName = fileUri.getName();

        if (!MediaFileManager.getExtension(originUriFileName).equals("m4a")) {
            throw new Exception("Media format not supported.");
        }

        AudioClip msClip = new AudioClip(null,originUriFileName,0L,clipType);
        msClip.setPath(clipUri.getPath());

        File audioFile = new File(msClip.getPath());
        // A clip without a name takes the file's base name, and one without a file entry takes the
        // file name.
        if (msClip.getName() == null) {
            msClip.setName(MediaFileManager.getBaseName(audioFile.getName()));
        }

        if (msClip.getFile()==null) {
            msClip.setFile(audioFile.getName());
        }

        project.addFile(new File(msClip.getPath()),msClip.getFile());

        Frame playhead = project.getFrameList().getPlayhead();
        // On the camera frame the file is still added to the project, but no frame gets the clip.
        if (playhead.getType() != Frame.FrameType.FrameTypeCapture) {
            // add audio clip to frame
            playhead.setAudio(new AudioClip(msClip.toBundle()));
            frameByFrameView.onFrameChanged(playhead);
            refreshEditor();
        }
    }

    private void showAudioChooser() {

        AudioSelectionView audioChooser = new AudioSelectionView(this,null, project);
        audioChooser.setCCAAudioChooserListener(new AudioSelectionView.AudioSelectionListener()
        {
            @Override
            public void onItemSelected (AudioClip item)
            {
                audioChooser.dismiss();
                try {
                    // Chosen clips go through addAudioFile, so content URIs are imported in the
                    // background first.
                    addAudioFile(item.getUri(), AudioClip.ClipType.SoundEffect);
                } catch (Exception e) {
                    AnalyticsTracker.getInstance().logError("CAFrameEditor showAudioChooserForFrame", e);
                    AppUtils.showErrorDialog(CAFrameEditorActivity.this,e,"CAFrameEditor",2864);
                }
            }

            @Override
            public void onCancelled ()
            {
                audioChooser.dismiss();
            }

            @Override
            public void onPlayRequested (AudioClip item)
            {

            }
        });
        audioChooser.show();
    }

    private void copyFramesToClipboard(List<Frame> selectedFrames) {
        FramePasteboard pasteboard = new FramePasteboard();
        pasteboard.copyFrames(project,selectedFrames);
    }

    /**
     * Moves frames with undo: the inverse move is worked out from the direction. Moving [6, 2
     * frames] left to 2 records an undo moving [2, 2] to 8; moving [2, 2] right to 8 records
     * moving [6, 2] back to 2.
     */
    private void moveFrames(FrameRange range,Integer targetIndex) {

        Integer undoIndex;
        FrameRange undoRange;

        String undoName;
        // A one-frame move starting at the camera's index is named "Move Camera" in the undo menu.
        if ((range.getStart()==project.getFrameList().getCaptureIndex()) && range.getLength()==1) {
            undoName = Localizer.translate("Move Camera");
        } else {
            undoName = Localizer.translate((range.getLength()>1) ? "Move Frames" : "Move Frame");
        }

        if (targetIndex < range.getStart()) {
            undoRange = new FrameRange(targetIndex, range.getLength());
            undoIndex = range.getStart()+range.getLength();
            AppLogger.logDebugf("Move left undo range:[%d:%d] index:%d",undoRange.getStart(),undoRange.getLength(),undoIndex);

        } else {
            undoRange = new FrameRange(targetIndex-range.getLength(), range.getLength());
            undoIndex = range.getStart();
            AppLogger.logDebugf("Move right undo range:[%d:%d] index:%d",undoRange.getStart(),undoRange.getLength(),undoIndex);
        }

        // The undo runs moveFrames again, which registers the opposite move, so repeated undos
        // alternate.
        UndoManager.getInstance().registerUndo(undoName,()->undoMove(undoRange,undoIndex));
        project.getFrameList().moveFrames(range, targetIndex);
        // A move shifts many cells, so the whole strip is reloaded rather than updated by index.
        frameByFrameView.reloadAll();
        updateMenuState(true);
        previewView.showFrame(project.getFrameList().getPlayhead());
        refreshEditor();
    }

    private void undoMove(FrameRange range,Integer targetIndex) {
        moveFrames(range,targetIndex);
    }

    /**
     * After a confirmed hold change the strip is updated, the project saved and the undo history
     * dropped, so earlier edits cannot be undone after a hold change.
     */
    private void onHoldDone(ConfigurationView configurationView, List frames)
    {
        updateMenuState(true);
        if (!configurationView.dismissed) {
            frameByFrameView.onFramesChanged(frames);
            refreshEditor();
            refreshUndoState();
        }
    }

    private void showHoldConfig(List<Frame> frames) {
        LinearLayout configurationViewContainer = findViewById(R.id.caframeeditor_configurationview);
        final ConfigurationView configurationView = new ConfigurationView(this, null, configurationViewContainer);

        HoldConfiguration holdConfiguration = new HoldConfiguration(this,null, frames, project);
        configurationView.setConfigurationContentView(holdConfiguration);

        updateMenuState(false);
        configurationView.setConfigurationViewListener(()->onHoldDone(configurationView,frames));
    }

    private void reverseFramesUndo(FrameRange range) {
        reverseFrames(range);
    }

    /**
     * Reversing is its own inverse, so the undo reverses the same range again.
     */
    private void reverseFrames(FrameRange range) {
        UndoManager.getInstance().registerUndo(Localizer.translate("Reverse Frames"),()->reverseFramesUndo(range));
        project.getFrameList().reverseFrames(range);
        frameByFrameView.onFramesChanged(project.getFrameList().getFrameRange(range));
        updateMenuState(true);
        previewView.showFrame(project.getFrameList().getPlayhead());
        refreshEditor();
    }

    /**
     * Offers title themes built on the playhead frame's images; on the camera frame both are null.
     * A chosen theme becomes a three-second frame at the playhead, and a theme with a background
     * is saved as a canvas file named by the frame id and opened in the painter.
     */
    private void showThemeChooser() {
        Frame selectedFrame = project.getFrameList().getPlayhead();

        Bitmap thumbImage = null;
        Bitmap fullsizeImage =  null;

        if (selectedFrame.getType()!=Frame.FrameType.FrameTypeCapture) {
            thumbImage = frameImageProducer.produce(selectedFrame, FrameImageProducer.ImageProducerType.ImageProducerTypeThumb,null);
            fullsizeImage = frameImageProducer.produce(selectedFrame, FrameImageProducer.ImageProducerType.ImageProducerTypeOriginal,null);
        }

        ThemeSelectionView themeSelectionView = new ThemeSelectionView(this,null,fullsizeImage,thumbImage);
        themeSelectionView.setCAThemeCardChooserViewListener(new ThemeSelectionView.ThemeSelectionListener()
        {
            @Override
            public void onThemeSelected(Bitmap image, PropertyMap backgroundTheme)
            {
                themeSelectionView.dismiss();
                try {

                    Frame frame = new Frame(Frame.FrameType.FrameTypeImage);
                    frameImageProducer.renderAllTypes(image,0,frame);
                    // Duration is in frames: three times the fps is three seconds, so 36 at 12
                    // fps.
                    frame.setDuration(project.getFps()*3);
                    insertFramesAt(Collections.singletonList(frame));

                    if (backgroundTheme != null) {
                        // open painter for canvas
                        String themeName = String.format(Locale.US,"canvas-%s.cv2", frame.getFrameId());
                        project.saveDictionary(backgroundTheme, themeName);
                        openPainter(frame);
                    }
                } catch (Exception e) {
                    reportError(e,2455);
                }

            }

            @Override
            public void onCancel()
            {
                themeSelectionView.dismiss();
            }
        });

        themeSelectionView.show();

    }

    private void insertFramesAt(final List<Frame> frames) {
        int playheadIndex = project.getFrameList().indexOf(project.getFrameList().getPlayhead());
        insertFrames(frames,playheadIndex);
    }

    /**
     * Popover width: the root's width, but at most 575 dp.
     */
    private int getPopoverWidth() {
        RelativeLayout root = findViewById(R.id.caframeditorlayoutRoot);
        if (root!=null) {
            return Math.min(root.getWidth(),DeviceInfo.dpToPx(575));
        }
        return DeviceInfo.dpToPx(575);
    }

    /**
     * The frame rate before editing is kept so onProjectSettingsDone can tell whether holds need
     * rescaling.
     */
    private void openProjectSettings() {
        final int originalFps = project.getFps();

        LinearLayout configurationViewContainer = findViewById(R.id.caframeeditor_configurationview);
        final ConfigurationView configurationView = new ConfigurationView(this, null, configurationViewContainer);
        ProjectSettingsConfiguration settingsConfiguration = new ProjectSettingsConfiguration(this,null,project);
        configurationView.setConfigurationContentView(settingsConfiguration);
        updateMenuState(false);
        configurationView.setConfigurationViewListener(()->onProjectSettingsDone(configurationView,originalFps));
    }

    /**
     * On a confirmed change of frame rate, holds tied to audio are re-synced and other holds
     * rescaled; either change marks audio stale and reloads the strip. A confirmed panel then
     * saves and drops the undo history, even when the rate did not change.
     */
    private void onProjectSettingsDone(ConfigurationView configurationView,int originalFps) {
        updateMenuState(true);
        if (!configurationView.dismissed) {
            if (originalFps != project.getFps()) {
                Boolean holdsSynced = syncHoldFrames();
                Boolean holdsRescaled = rescaleHolds(originalFps, project.getFps());

                if (holdsRescaled || holdsSynced) {
                    audioPlayer.markStale();
                    // reload frames if the frames were resampled
                    frameByFrameView.reloadAll();
                }
            }
            refreshEditor();
            refreshUndoState();
        }
    }

    /**
     * Frames paused for audio get a duration equal to the audio's length in frames; a length of -1
     * clears the pause flag instead, leaving the duration as it was. Returns whether any duration
     * changed.
     */
    private Boolean syncHoldFrames() {

        boolean frameListChanged = false;

        Iterator<Frame> frameIterator = this.project.getFrameList().iterator();
        while (frameIterator.hasNext()) {
            Frame frame = frameIterator.next();
            if (frame.isPausedForAudio()) {
                int length = AudioFileUtils.getFrameCount(frame, project);
                if (length != -1) {
                    if (frame.getDuration() != length) {
                        frame.setDuration(length);
                        frameListChanged = true;
                    }
                } else {
                    frame.setPausedForAudio(Boolean.FALSE);
                }
            }
        }

        return  frameListChanged;
    }

    /**
     * Scales each hold longer than one frame to the new rate, rounding up: 6 frames at 12 fps
     * become ceil(6 × 25/12) = ceil(12.5) = 13 at 25 fps. Single frames and frames still paused
     * for audio keep their durations; any scaled hold counts as a change.
     */
    private boolean rescaleHolds(int originalFps, int newFps) {
        boolean frameListChanged = false;

        Iterator<Frame> frameIterator = this.project.getFrameList().iterator();
        while (frameIterator.hasNext()) {
            Frame frame = frameIterator.next();

            if (!frame.isPausedForAudio()) {
                if (frame.getDuration()>1) {
                    int newDuration = (int)Math.ceil(frame.getDuration()*((float)newFps/originalFps));
                    frame.setDuration(newDuration);
                    AppLogger.logError("Update hold for new fps.");
                    frameListChanged = true;
                }
            }
        }
        return frameListChanged;
    }

    private void importImages(List<Uri> uris) {
        try {
            if ((uris == null) || (uris.size() == 0)) {
                AppLogger.logError("No images selected!");
                return;
            }
            ImportImagesTask task = new ImportImagesTask(CAFrameEditorActivity.this);
            // The URIs go to the task as an array.
            currentTask = task.execute(uris.toArray(new Uri[0]));
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError("CAFrameEditor",e);
            AppLogger.logException(e);
            AppUtils.showErrorDialog(CAFrameEditorActivity.this,e,"CAFrameEditor",2065);
        }
    }

    private void  importVideo(Uri uri) {
        try {
            ImportVideoTask task = new ImportVideoTask(CAFrameEditorActivity.this);
            currentTask = task.execute(uri);
        } catch (Exception e) {
            AppLogger.logException(e);
            AnalyticsTracker.getInstance().logError("CAFrameEditor didSelectAddVideo", e);
            AppUtils.showErrorDialog(CAFrameEditorActivity.this,e,"CAFrameEditor",2157);
        }
    }

    /**
     * The first URI's MIME type decides the import: images import every URI whose own type is an
     * image, a video imports only the first URI, audio attaches the first URI, and an application
     * file imports a project only when its extension matches. Other application files are ignored,
     * and a null type returns at once.
     */
    private void handlePickedMedia(List<Uri> uris) {
        if (uris.size()==0) return;

        Uri firstUri = uris.get(0);
        String mimeType = getContentResolver().getType(firstUri);
        if (mimeType==null) {
            return;
        }

        AppLogger.logError(mimeType);
        if (mimeType.toLowerCase().startsWith("image")) {
            AppLogger.logError("It's an image");

            // Image and video imports are each gated by their store product here as well, since
            // this path bypasses the pickers that check it.
            if (!StoreManager.getInstance().isProductPurchased("stopmotion_import")) {
                StoreView.startStore(this, "stopmotion_import");
                return;
            }

            List<Uri> filteredUris = new ArrayList<>();
            Iterator<Uri> uriIterator = uris.iterator();
            while (uriIterator.hasNext()) {
                Uri uri = uriIterator.next();
                String uriType = getContentResolver().getType(uri);

                if (uriType==null) {
                    continue;
                }
                if (uriType.toLowerCase().startsWith("image")) {
                    filteredUris.add(uri);
                }
            }
            importImages(filteredUris);
        } else if (mimeType.toLowerCase().startsWith("video")) {
            AppLogger.logError("It's a movie");
            if (!StoreManager.getInstance().isProductPurchased("stopmotion_rotoscoping")) {
                StoreView.startStore(this, "stopmotion_rotoscoping");
                return;
            }
            importVideo(firstUri);
        } else if (mimeType.toLowerCase().startsWith("audio")) {
            AppLogger.logError("It's a audio");
            try {
                addAudioFile(firstUri, AudioClip.ClipType.Recording);
            } catch (Exception e) {
                AppLogger.logException(e);
                AnalyticsTracker.getInstance().logError("CAFrameEditor addAudioToFrame", e);
                AppUtils.showErrorDialog(this, e, "CAFrameEditor", 2896);
            }

        } else if (mimeType.toLowerCase().startsWith("application")) {
            ContentUriResolver resolver = ContentUriResolver.resolve(this,firstUri);
            String extension = MediaFileManager.getExtension(resolver.getDisplayName());

            // This is a stopmotion project, do import
            if ((extension != null) && (extension.compareToIgnoreCase("stopmotionstudiomobile")==0)) {
                ImportProjectTask importProjectTask = new ImportProjectTask(CAFrameEditorActivity.this);
                currentTask = importProjectTask.execute(firstUri);
            }
        } else {
            AppLogger.logError("unknown fiole format, not supported");
            AppUtils.showAlertDialog(this,Localizer.translate("The media format is unsupported."));
        }
    }

    private void openImagePicker() {
        if (!StoreManager.getInstance().isProductPurchased("stopmotion_import")) {
            StoreView.startStore(this, "stopmotion_import");
            return;
        }

        ImagePickerView imagePickerView = new ImagePickerView(this,null,Boolean.TRUE);
        imagePickerView.setImagePickerListener(new ImagePickerView.ImagePickerListener() {
            @Override
            public void onSelected (ArrayList < Uri > uris) {
                imagePickerView.dismiss();
                importImages(uris);
            }

            @Override
            public void onCancel() {
                imagePickerView.dismiss();
            }
        });
        imagePickerView.show();
    }

    /**
     * Builds the frame popover: editing actions on one side, selection and clipboard actions on
     * the other, each enabled from isActionAllowed. On the camera frame the first item reads "Send
     * Camera to End", since captureHere moves the camera to the end there.
     */
    private void showFrameMenu(Frame frame, Rect frameRect, FrameRange selectionRange)
    {
        List<PopoverMenuItem> menuItems = new ArrayList<>();

        String insertCameraTitle = Localizer.translate("Insert Camera");
        if (frame.getType()==Frame.FrameType.FrameTypeCapture) {
            insertCameraTitle = Localizer.translate("Send Camera to End");
        }

        PopoverMenuItem insertCamMenu = new PopoverMenuItem(insertCameraTitle,R.drawable.ic_camera,()-> insertCaptureHere());
        insertCamMenu.setEnabled(isActionAllowed("insert_capture_here"));
        menuItems.add(insertCamMenu);

        PopoverMenuItem holdMenu = new PopoverMenuItem(Localizer.translate("Hold"),R.drawable.ic_ios_pause,()-> holdFrames());
        holdMenu.setEnabled(isActionAllowed("hold"));
        menuItems.add(holdMenu);

        PopoverMenuItem audioMenu = new PopoverMenuItem(Localizer.translate("Audio"),R.drawable.ic_ios_musical_notes,()-> onAudioFrameAction(frame));
        audioMenu.setEnabled(isActionAllowed("add_audio"));
        menuItems.add(audioMenu);

        PopoverMenuItem editMenu = new PopoverMenuItem(Localizer.translate("Edit"),R.drawable.ic_brush,()-> editFrames());
        editMenu.setEnabled(isActionAllowed("paint"));
        menuItems.add(editMenu);

        PopoverMenuItem eraseMenu = new PopoverMenuItem(Localizer.translate("Erase"),R.drawable.icon_eraser,()-> eraseFrames());
        eraseMenu.setEnabled(isActionAllowed("erase"));
        menuItems.add(eraseMenu);

        PopoverMenuItem menu = new PopoverMenuItem(Localizer.translate("Merge"),R.drawable.ic_merge,()-> mergeAction());
        menu.setEnabled(isActionAllowed("merge"));
        menuItems.add(menu);

        List<PopoverMenuItem> rightSideItems = new ArrayList<>();

        String selectTitle = Localizer.translate("Deselect");
        // "Select" shows only for a single frame with no anchor; any other state offers
        // "Deselect", matching selectAction.
        if ((selectionRange.getLength()==1) && (frameByFrameView.selectionAnchor==-1)) {
            selectTitle = Localizer.translate("Select");
        }

        PopoverMenuItem selectMenu = new PopoverMenuItem(selectTitle,R.drawable.ic_select_frames,()-> selectAction());
        selectMenu.setEnabled(isActionAllowed("select"));
        rightSideItems.add(selectMenu);

        PopoverMenuItem cutMenu = new PopoverMenuItem(Localizer.translate("Cut"),R.drawable.ic_content_cut,()-> cutFrames());
        cutMenu.setEnabled(isActionAllowed("cut"));
        rightSideItems.add(cutMenu);

        PopoverMenuItem copyMenu = new PopoverMenuItem(Localizer.translate("Copy"),R.drawable.ic_content_copy,()-> copyFrames());
        copyMenu.setEnabled(isActionAllowed("copy"));
        rightSideItems.add(copyMenu);

        PopoverMenuItem pasteMenu = new PopoverMenuItem(Localizer.translate("Paste"),R.drawable.ic_content_paste,()-> pasteAction());
        pasteMenu.setEnabled(isActionAllowed("paste"));
        rightSideItems.add(pasteMenu);

        PopoverMenuItem reverseMenu = new PopoverMenuItem(Localizer.translate("Reverse"),R.drawable.ic_reverse,()-> reverseAction());
        reverseMenu.setEnabled(isActionAllowed("reverse"));
        rightSideItems.add(reverseMenu);

        PopoverMenuItem deleteMenu = new PopoverMenuItem(Localizer.translate("Delete"),R.drawable.ic_ios_trash,()-> deleteFrames());
        deleteMenu.setEnabled(isActionAllowed("delete"));
        rightSideItems.add(deleteMenu);

        // The anchor keeps only the lower half of the frame's rect: top 100 and bottom 300 become
        // top 200, so the arrow points into the thumbnail.
        frameRect.set(frameRect.left,frameRect.top+(frameRect.height()/2),frameRect.right,frameRect.bottom);
        RelativeLayout root = findViewById(R.id.caframeditorlayoutRoot);
        Popover popoverMenu = new FrameEditMenuView(CAFrameEditorActivity.this, R.layout.caframeeditmenuview,menuItems,rightSideItems);
        // Popover size: getPopoverWidth wide and 160 dp high.
        Point size = new Point(getPopoverWidth(), DeviceInfo.dpToPx(160));
        popoverMenu.setContentSizeForViewInPopover(size);
        popoverMenu.show(root, frameRect, Popover.ARROW_DOWN,true);
    }

    /**
     * A frame without audio offers adding audio; one with audio opens the editor, which also needs
     * a one-frame selection.
     */
    private void onAudioFrameAction(Frame frame) {
        if (frame.getAudio()==null) {
            addAudioFromPicker();
        } else {
            showAudioEditorForSelection();
        }
    }

    /**
     * Swaps timeline and frame strip with zoom animations, syncing the incoming view to the
     * playhead first. Each outgoing view is made invisible only when its animation ends, and the
     * incoming one is brought to the front then.
     */
    private void toggleTimelineView() {

        if (timelineVisible) {
            timelineVisible = false;
            // sync frame by frame to playhead
            frameByFrameView.scrollToFrame(project.getFrameList().getPlayhead(),false);

            // hide timeline view and bring frame by frame view to front
            Animation zoomoutAnimation = AnimationUtils.loadAnimation(this, R.anim.timeline_zoomout);
            zoomoutAnimation.setFillAfter(true);

            zoomoutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    // An invisible view keeps taking touches while an animation stays attached.
                    timelineView.clearAnimation();
                    timelineView.setVisibility(View.INVISIBLE);
                    frameByFrameView.bringToFront();
                }
            });
            timelineView.startAnimation(zoomoutAnimation);

            frameByFrameView.setVisibility(View.VISIBLE);
            Animation framebyframezoominAnimation = AnimationUtils.loadAnimation(this, R.anim.framebyframe_zoomin);
            framebyframezoominAnimation.setFillAfter(true);
            frameByFrameView.startAnimation(framebyframezoominAnimation);


        } else {
            // A deferred reload is done before the timeline appears.
            if (timelineDirty) {
                timelineView.reload();
            }
            timelineVisible = true;
            // sync timeline view
            timelineView.scrollToFrame(project.getFrameList().getPlayhead(),false);

            // show timeline view and bring it to front
            timelineView.setVisibility(View.VISIBLE);
            Animation zoominAnimation = AnimationUtils.loadAnimation(this, R.anim.timeline_zoomin);
            zoominAnimation.setFillAfter(true);
            timelineView.startAnimation(zoominAnimation);

            Animation framebyframeAnimation = AnimationUtils.loadAnimation(this, R.anim.framebyframe_zoomout);
            framebyframeAnimation.setFillAfter(true);
            framebyframeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    frameByFrameView.setVisibility(View.INVISIBLE);
                    timelineView.bringToFront();
                }
            });
            frameByFrameView.startAnimation(framebyframeAnimation);
        }

    }

    /**
     * Shows the camera position out of all frames, one-based: camera at index 9 of 10 frames reads
     * "10/10".
     */
    public void updateFrameCounter() {

        if (project==null || project.getFrameList()==null) {
            return;
        }

        int capturePosition = project.getFrameList().getCaptureIndex();
        playheadText.setText(String.format(Locale.US,"%d/%d",capturePosition+1, project.getFrameList().getFrameCount()));
    }

    public void onMultipleCaptureButtonClick(View view)
    {
        startMultipleCapture();
    }

    public void onTimerButtonClick(View view)
    {
        timerAction();
    }


    public void onBackwardButton(View sender) {
        goToBeginning();
    }

    public void onProjectSettingsButtonClick(View sender) {
        projectSettingsAction();
    }

    public void onCameraSettingsButtonClick(View sender) {
        openCameraSettings();
    }

    /**
     * Opens the guide editor over the live picture. The capture view's rect is converted to root
     * coordinates for the editor; controls are hidden and the strip dimmed until request code 4281
     * returns. The flag set here stops onPause from stopping the preview meanwhile.
     */
    private void openAnimationGuides() {
        AppLogger.logError("Open animation guides editor.");
        if (playing) return;

        updateMenuState(false);

        Rect previewFrameRect = new Rect();
        captureView.getDrawingRect(previewFrameRect);

        // convert rect coordinates to root layout coordinates
        final ViewGroup rootLayout = findViewById(R.id.caframeditorlayoutRoot);
        rootLayout.offsetDescendantRectToMyCoords(captureView, previewFrameRect);

        // hide capture controls
        captureControls.setVisibility(View.GONE);
        findViewById(R.id.lowerScreen).setAlpha(0.5f);

        animationGuidesShown = Boolean.TRUE;
        onionskinController.setGuidesEditing(true);

        Intent animationGuideEditorIntent = new Intent(this, CAAnimationGuideEditorActivity.class);
        animationGuideEditorIntent.putExtra("previewFrameRect", previewFrameRect);
        animationGuideEditorIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        animationGuideEditorIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(animationGuideEditorIntent, 4281);

    }

    @Override
    protected void onPause() {
        super.onPause();

         // Other components hear of the pause through a broadcast before playback and preview
         // stop.
         BroadcastHelper.sendBroadcast(this,"NotificationFrameEditorOnPause");

         // stop playing
         stopPlaying();

         if (captureView!=null) {
             // While the guide editor is open the preview keeps running.
             if (!animationGuidesShown) {
                 captureView.stopPreview();
             }
         }

        stopCapture();
    }

    @Override
    protected void onResume() {
        super.onResume();
        captureView.startPreview();
    }

    /**
     * The phone's capture-screen play: stopping returns to the live frame; starting plays up to 12
     * frames before the camera, once, with the timeline shown. Camera at 20 plays 8 to 20; camera
     * at 0 passes -1 for both ends.
     */
    private void playAction()
    {
        if (!isActionAllowed("play")) return;

        if (playing) {
            stopPlaying();
            goToLiveFrame();

        } else {
            int loopFrom = project.getFrameList().getCaptureIndex();
            int loopTo = -1;

            if (loopFrom>0) {
                loopTo = loopFrom;
                loopFrom = Math.max(loopFrom-12,0);
            } else {
                loopFrom = -1;
            }

            playFrames(loopFrom,loopTo,1f,false,true,true);
        }
    }

    /**
     * Editor playback from preferences: loop defaults on, and "last frames only" plays the 12
     * frames before the camera, as in playAction; with the camera at 0 the whole range is used.
     */
    private void startPlaying() {
        boolean playLastFramesOnly = PreferenceStore.getInstance().readBooleanOr("META_PLAY_LASTFRAMESONLY", false);
        boolean playAsLoop = PreferenceStore.getInstance().readBooleanOr("META_PLAY_ASLOOP", true);
        boolean playWithLive = PreferenceStore.getInstance().readBooleanOr("META_PLAY_WITH_LIVE", false);
        int loopFrom = -1;
        int loopTo = -1;
        if (playLastFramesOnly) {
           int captureIndex = project.getFrameList().getCaptureIndex();
           if (captureIndex>0) {
               loopFrom = Math.max(captureIndex - 12, 0);
               loopTo = captureIndex;
           }
        }
        playFrames(loopFrom,loopTo,1,playAsLoop,playWithLive,false);
    }

    /**
     * Reverses playFrames: clears the flag, re-enables buttons, swaps the timeline back to the
     * strip, resets the play button and stops the player. The overlay is restored unless its saved
     * value is 0 or 1.
     */
    private void stopPlaying() {
            if (playing) {
                AppLogger.logError("Stop playing.");
                playing = false;
                updateMenuState(true);
                toggleTimelineView();

                playButton.setImageResource(R.drawable.ic_play_white);
                playButton.setSelected(false);
                playbackController.stop();

                if ((savedOverlayValue!=0) && (savedOverlayValue!=1.0f)) {
                    onionskinController.setValue(savedOverlayValue);
                }
            }
    }

    /**
     * Refuses fewer than two frames. If audio is stale and playback is not running, audio is
     * rebuilt first, and this call then runs again with the same arguments. The overlay is set
     * to 0 during playback.
     */
    private void playFrames(int fromIndex, int toIndex, float playbackSpeed, boolean viaTimeline, boolean atTheEnd, boolean showTimeline) {
        if (project.getFrameList().getFrameCount()< 2) {
            AppLogger.logError("Not enough frames to play. ");
            return;
        }

        stopCapture();

        if (playing || (!audioPlayer.isStale()))
        {
            if (!playing) {
                AppLogger.logError("Start playing.");
                savedOverlayValue = onionskinController.getValue();
                onionskinController.setValue(0.0f);

                // The loop flag takes the viaTimeline argument, and the ready flag, which the
                // playhead handler reads to show the camera overlay, takes atTheEnd.
                playbackController.loop = viaTimeline;
                playbackController.ready = atTheEnd;
                playing = true;

                playButton.setImageResource(R.drawable.ic_ios_pause);
                playButton.setSelected(true);
                updateMenuState(false);

                // The timeline is forced to the front without animation; timelineVisible is set so
                // stopPlaying's toggle animates back to the strip.
                if (showTimeline) {
                    if (timelineDirty) {
                        timelineDirty = false;
                        timelineView.reload();
                    }
                    timelineView.setVisibility(View.VISIBLE);
                    frameByFrameView.setVisibility(View.INVISIBLE);
                    // stopPlaying toggles the timeline back to the strip.
                    timelineVisible = true;
                } else {
                    // Otherwise the timeline is brought in with the normal animation, unless it is
                    // already in front.
                    if (!timelineVisible) {
                        toggleTimelineView();
                    }
                }
                audioPlayer.setPlaybackSpeed(playbackSpeed);
                playbackController.play(fromIndex, toIndex);
            }
            return;
        }

        final Dialog dialog = DialogHelper.showProgress(CAFrameEditorActivity.this, Localizer.translate("Working…"), null);

        audioPlayer.setListener(new AudioController.UpdateListener()
        {
            @Override
            public void onFinished()
            {
                dialog.dismiss();
                playFrames(fromIndex, toIndex, playbackSpeed, viaTimeline, atTheEnd, showTimeline);
            }

            @Override
            public void onCancelled()
            {
                // The dialog may already be gone when the rebuild is cancelled, so failures to
                // dismiss are ignored.
                try {
                    dialog.dismiss();
                } catch (Exception e) {

                }
            }
        });
        currentTask = audioPlayer.startUpdateTask();
    }

    private void shareProject(Project project) {
        showShareDialog(project);
    }

    /**
     * Needs available storage first. The share dialog cannot be dismissed by tapping outside;
     * cancelling it cancels the share, and the view's listener closes it unless the activity is
     * finishing.
     */
    private void showShareDialog(Project project) {
        if (!MediaFileManager.checkStorageAvailable(this, true)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ShareView shareView = new ShareView(this, null, null, project);
        builder.setView(shareView);
        builder.setOnCancelListener(dialogInterface -> onShareDialogCancelled(shareView, dialogInterface));
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        shareView.setShareViewListener(() -> dismissShareDialog(dialog));
        AnalyticsTracker.getInstance().trackScreen("share");
    }

    private static void onShareDialogCancelled(ShareView shareView, DialogInterface dialogInterface) {
        shareView.cancelShare();
    }

    private void dismissShareDialog(AlertDialog dialog) {
        if (isFinishing()) {
            return;
        }
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void decreaseOnionskin() {
        onionskinController.decreaseValue();
    }

    private void increaseOnionskin() {
        onionskinController.increaseValue();
    }

    private void toggleShortcut() {
        if (!isActionAllowed("toggle")) return;

        toggleCapturePreview();
    }

    private void showFrameOverlay() {
        onionskinController.showFrameOverlay();
    }

    private void showCaptureOverlay() {
        onionskinController.showCaptureOverlay();
    }

    /**
     * Saves and closes the project, closes the camera, drops the undo history and its files,
     * deletes the import and undo cache folders, and finishes with result 100. Each close step
     * catches its own failure, so the editor still finishes.
     */
    public void closeEditor() {
        try {
            project.save();
            project.close();
        } catch (Exception e) {
            AppLogger.logException(e);
            AnalyticsTracker.getInstance().logError("CAFramEditor-close-2897",e);
        }
        try {
            if (captureView!=null) {
                captureView.close();
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }

        refreshUndoState();

        MediaFileManager.getInstance().deleteCacheFile("import");
        MediaFileManager.getInstance().deleteCacheFile("undocache");

        setResult(100, new Intent());
        finish();
    }

    /**
     * True while the animation guide editor is open; read in onPause and cleared when request 4281
     * returns.
     */
    private Boolean animationGuidesShown = Boolean.FALSE;

    /**
     * Handles returns by request code: 4321 painter, 7126 file picker, 4281 guide editor. The
     * result code is not checked, so a cancelled painter still reloads the strip.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
    {
        if (pendingResultCode != 0) {
            pendingResultCode = requestCode;
            pendingResultData = imageReturnedIntent;
        } else {
            pendingResultData = null;
        }
        pendingResultCode = 0;

        AppLogger.logDebugf("Back with code:%d and result:%d",requestCode,resultCode);

        if (requestCode == 4321) {
            try {
                frameByFrameView.reloadAll();
                updateMenuState(true);

                // refresh preview
                previewView.showFrame(project.getFrameList().getPlayhead());
                // The timeline is not reloaded now but marked for its next showing.
                timelineDirty = true;
            } catch (Exception ioe) {
                reportError(ioe,727);
            }
        }
        if (requestCode == 7126 && imageReturnedIntent != null) {
            try
            {
                ArrayList<Uri> uris = new ArrayList<>();

                // Several picked files arrive in ClipData; a single file may come only through
                // getData.
                final ClipData clipData  = imageReturnedIntent.getClipData();
                if (clipData != null) {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        uris.add(clipData.getItemAt(i).getUri());
                    }

                } else {
                    uris.add(imageReturnedIntent.getData());
                }
                if (uris.size()>0) {
                    handlePickedMedia(uris);
                }
            } catch (Exception ioe) {
                reportError(ioe,718);
            }
        }
        if (requestCode == 4281) {
            try
            {
                animationGuidesShown = Boolean.FALSE;
                updateMenuState(true);
                findViewById(R.id.lowerScreen).setAlpha(1.0f);
                captureControls.setVisibility(View.VISIBLE);
                onionskinController.setGuidesEditing(false);

                animationGuideView.reload();
            } catch (Exception ioe) {
                reportError(ioe,718);
            }
        }
    }

    /**
     * The number identifies the calling site in the error dialog.
     */
    private void reportError(Exception e, int lineNumber)
    {
        AppUtils.showErrorDialog(this,e,"CAFrameEditor", lineNumber);
    }

    private Context getContext() {
        return this;
    }

    /**
     * Opens the multiple-capture count panel, prefilled from preferences; applyMultipleCapture
     * stores the new count, which addCapturedFrame uses as each capture's duration.
     */
    private void showMultipleCaptureConfig() {

        LinearLayout configurationViewContainer = findViewById(R.id.caframeeditor_configurationview);
        final ConfigurationView configurationView = new ConfigurationView(this, null, configurationViewContainer);
        final int multipleCaptureCount = PreferenceStore.getInstance().readInt("CaptureMultipleCount",1);
        TimerConfiguration timerConfig = new TimerConfiguration(getContext(),null);
        timerConfig.frameCount = multipleCaptureCount;
        configurationView.setConfigurationContentView(timerConfig);

        updateMenuState(false);
        configurationView.setConfigurationViewListener(()->applyMultipleCapture(timerConfig));

    }

    private void applyMultipleCapture(TimerConfiguration timerConfiguration) {
        updateMenuState(true);
        int count = timerConfiguration.frameCount;
        PreferenceStore.getInstance().writeInt("CaptureMultipleCount",count);
        updateMultipleCaptureButton();
    }

    /**
     * The count badge is hidden at 1 and shows the number otherwise.
     */
    private void updateMultipleCaptureButton() {
        CATextButton multipleCaptureButton = findViewById(R.id.cacaptureactivity_multiplecapturebutton);
        int count = PreferenceStore.getInstance().readInt("CaptureMultipleCount",1);
        multipleCaptureButton.setText(String.format(Locale.US,"%d",count));
        multipleCaptureButton.setVisibility((count==1? View.GONE : View.VISIBLE));
        multipleCaptureButton.setSelected(true);
    }

    /**
     * Countdown length in seconds; 0 means captures happen at once.
     */
    private long timerSeconds = 0;

    /**
     * A running countdown is stopped before the panel opens; onTimerConfigured takes the new
     * length, and the timer button shows selected for any non-zero value.
     */
    public void startTimerConfig() {

        if (countdownRunning) stopCapture();

        LinearLayout configurationViewContainer = findViewById(R.id.caframeeditor_configurationview);
        final ConfigurationView configurationView = new ConfigurationView(this, null, configurationViewContainer);
        TimerConfig timerConfig = new TimerConfig(getContext(),null);
        timerConfig.seconds = (int)timerSeconds;
        configurationView.setConfigurationContentView(timerConfig);

        updateMenuState(false);
        configurationView.setConfigurationViewListener(()->onTimerConfigured(timerConfig));
    }

    private void onTimerConfigured(TimerConfig timerConfiguration) {
        updateMenuState(true);
        timerSeconds = timerConfiguration.seconds;
        timerButton.setSelected(timerSeconds != 0);
    }

    /**
     * Runs on the UI thread, posted by the playhead Timer every 100 ms. It does nothing unless
     * startCountdown has set countdownRunning and captureStartTime, and it stops once
     * stopPlayheadTimer has nulled the timer.
     */
    private void updateCountdown() {
        if (countdownRunning && playheadTimer != null && captureStartTime != null) {

            Date now = new Date();
            long time = now.getTime() - captureStartTime.getTime();
            // Progress is elapsed over total: 2.5 s into a 5 s timer gives 0.5.
            double progress = ((time/1000.0)/(double)timerSeconds);
            captureButton.setProgress(progress);

            // Adding 3 s to the elapsed whole seconds starts the beep early: with a 5 s timer, 3 +
            // 3 = 6 > 5 at 3000 ms. Timers under 3 s never beep.
            long currentTime = time/1000L+3;
            if (currentTime > timerSeconds && !beepPlayed && timerSeconds>=3) {
                beepPlayed = true;
                if (PreferenceStore.getInstance().readBooleanOr("isShutterSoundEnabled", true)) {
                    shutterStreamId = soundPool.play(beepSoundId, 1, 1, 1, 3, 1);
                }
            }
            // Past the full time the countdown stops and the picture is taken; addCapturedFrame
            // then starts the next countdown.
            if (time>timerSeconds*1000) {
                stopCapture();
                captureView.captureImage();
            }
        }
    }

    /**
     * A progress of 1.0 shows the button as fully filled, not mid-countdown.
     */
    private void resetCaptureButton() {
        captureButton.setSelected(false);
        captureButton.setProgress(1.0);
    }
}
