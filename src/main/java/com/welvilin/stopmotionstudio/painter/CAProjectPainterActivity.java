package com.welvilin.stopmotionstudio.painter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.capture.CAOnionskinController;
import com.welvilin.stopmotionstudio.frameeditor.CAAnimationGuideView;
import com.welvilin.stopmotionstudio.frameeditor.CAPreviewView;
import com.welvilin.stopmotionstudio.frameeditor.FrameImageProducer;
import com.welvilin.stopmotionstudio.ui.CAImageButton;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationView;

import stopmotion.project.Frame;
import stopmotion.project.Project;

import java.util.Locale;

import properties.PropertyMap;
import app.media.AppLogger;
import app.media.AppUtils;
import app.media.Localizer;
import app.media.ResolutionPresets;
import app.media.Size2;
import app.media.SyncObjectRegistry;

/**
 * CAProjectPainterActivity
 *
 * This class provides the editor for the individual frames.
 */
public class CAProjectPainterActivity extends CAPainterActivity {

    // Data
    private Project project;
    /**
     * This is the frame being edited. switchToFrame compares it by identity.
     */
    private Frame currentFrame;

    // Views
    private CAPreviewView previewView;
    private CAAnimationGuideView guideView;
    private FrameLayout drawingPad2;
    private CAOnionskinController onionskinController;

    /**
     * Save the canvas if we did changes to the current frame.
     *
     * @param frame The frame to save to.
     */
    private void saveCanvasIfChanged(Frame frame) throws Exception {

        // If we are in paint mode, check if we have a change and save.
        boolean isMarkedModififed = false;
        // In Paint mode the layer data is saved only when its checksum changed. Other modes always
        // re-render, because the canvas bitmap itself is the edit.
        if (this.mode == PainterMode.Paint) {

            PropertyMap dict = this.buildCanvasData();
            if (dict.checksum().compareTo(this.canvasData.checksum()) == 0) {
                AppLogger.logError("No changes. Omit save.");
            } else {
                // Save the canvas.
                String filename = String.format("canvas-%s.cv2", frame.getFrameId());
                this.project.saveDictionary(dict, filename);
                isMarkedModififed = true;
            }
        } else {
            isMarkedModififed = true;
        }
        if (isMarkedModififed) {
            FrameImageProducer producer = new FrameImageProducer(this.project);
            // The live canvas is captured and rendered into all frame image types. The frame is
            // then flagged modified, and the project is saved with a new modification date so
            // exports render again.
            Bitmap frameBitmap = this.captureCanvas();
            frameBitmap.setDensity(72);
            producer.renderAllTypes(frameBitmap, 0.0f, frame);
            // The capture is recycled right after rendering and must not be used afterwards.
            frameBitmap.recycle();
            frame.setModified(true);
            this.project.markDirty();
        }
    }

    /**
     * Update the navigation
     */
    private void updateNavigation() {
        ImageButton nextButton = findViewById(R.id.capainter_next);
        Frame next = this.project.getFrameList().getNextFrame(this.currentFrame);
        // Next is disabled on the last frame and when the following frame is a capture frame.
        nextButton.setEnabled((next == null || next.getType() == Frame.FrameType.FrameTypeCapture) ? false : true);

        // Set label.
        updateFrameLabel();
    }

    /**
     * Show the clean slate settings
     */
    private void showCleanSlateSettings() {
        CAImageButton cleanSlateButton = findViewById(R.id.capainter_btncleanslate);
        cleanSlateButton.setSelected(true);

        LinearLayout container = findViewById(R.id.capainter_currentSettingsView);
        ConfigurationView view = new ConfigurationView(this, null, container);

        FrameLayout zoomlayer = findViewById(R.id.view_zoom);

        // Select the frame.
        FrameChooserView container2 = new FrameChooserView(this, null, this.project, this.currentFrame, this.onionskinController, Localizer.translate("Select Masking Frame"), R.drawable.ic_cleanslate);
        view.setConfigurationContentView(container2);
        view.setConfigurationViewListener(() -> onCleanSlateSettingsClosed(view, cleanSlateButton));
    }

    /**
     * Show the frame settings.
     */
    private void showFrameLabelSettings() {
        Button labelButton = findViewById(R.id.capainter_labelframe);
        labelButton.setSelected(true);

        LinearLayout container = findViewById(R.id.capainter_currentSettingsView);
        ConfigurationView view = new ConfigurationView(this, null, container);

        FrameLayout zoomlayer = findViewById(R.id.view_zoom);

        // Select the frame.
        FrameChooserView container2 = new FrameChooserView(this, null, this.project, this.currentFrame, this.onionskinController, Localizer.translate("Select Frame to Edit"), R.drawable.ic_edit);
        view.setConfigurationContentView(container2);
        view.setConfigurationViewListener(() -> onFrameSettingsClosed(view, labelButton));
    }

    /**
     * Switch to a different frame.
     *
     * Save the current frame and load the new frame.
     *
     * @param frame The frame to switch to.
     */
    private void switchToFrame(Frame frame) throws Exception {

        // Check if we already on the needed frame.
        if (this.currentFrame == frame) {
            // Staying on the same frame skips the save and reload.
            AppLogger.logError("We are already on this frame. Do nothing.");
            return;
        }
        // Save current frame.
        this.saveCanvasIfChanged(currentFrame);

        // Close canvas.
        super.closeCanvas();

        // Switch frame.
        this.currentFrame = frame;

        // Load the frame.
        this.loadFrameBitmaps(this.currentFrame);

        // Update navigation.
        this.updateNavigation();
    }

    /**
     * Clean slate screen closed.
     *
     * @param configurationView The configuration view.
     */
    private void onCleanSlateSettingsClosed(ConfigurationView configurationView, CAImageButton cleanSlateButton) {
        // Load the selected frame if we have to go back.
        if (!configurationView.dismissed) {
            // User changed something.
            try {
                FrameImageProducer producer = new FrameImageProducer(project);
                Frame clearFrame = this.project.getFrameList().getPlayhead();
                // Picking a different frame replaces the image of layer 0, which is assumed to be
                // a ColoredImageLayer. Picking the current frame leaves it unchanged.
                if (clearFrame != this.currentFrame) {
                    Bitmap backgroundImage = producer.produce(clearFrame, FrameImageProducer.ImageProducerType.ImageProducerTypeFrame, ResolutionPresets.fullHd());
                    ((ImageLayer) this.getLayers().get(0)).setImage(backgroundImage);
                }
            } catch (Exception e) {
                AppUtils.showErrorDialog(this, e, "CAProjectPainter", 353);
            }
        }
        // Set back to current frame
        project.getFrameList().setPlayhead(this.currentFrame);
        cleanSlateButton.setSelected(false);
    }

    /**
     * Frame selection screen closed.
     *
     * @param configurationView The configuration view.
     */
    private void onFrameSettingsClosed(ConfigurationView configurationView, Button frameLabelButton) {
        // Load the selected frame if we have to go back.
        if (!configurationView.dismissed) {
            // User changed something.
            try {
                // Switching saves the current frame first. An error leaves the painter on the old
                // frame or partly switched, and the error is shown.
                switchToFrame(project.getFrameList().getPlayhead());
            } catch (Exception e) {
                AppUtils.showErrorDialog(this, e, "CAProjectPainter", 303);
            }
        }
        frameLabelButton.setSelected(false);
    }

    /**
     * Switch the next frame.
     *
     * @param v The rootview.
     */
    private void onNextClicked(View v) {
        try {
            goToNextFrame();
        } catch (Exception e) {
            AppUtils.showErrorDialog(this, e, "CAProjectPainter", 61);
        }
    }

    /**
     * Show frame selection screen
     *
     * @param v The rootview.
     */
    private void onLabelFrameClicked(View v) {
        try {
            showFrameLabelSettings();
        } catch (Exception e) {
            AppUtils.showErrorDialog(this, e, "CAProjectPainter", 76);
        }
    }

    /**
     * Show clean slate screen
     *
     * @param v The rootview.
     */
    private void onCleanSlateClicked(View v) {
        try {
            showCleanSlateSettings();
        } catch (Exception e) {
            AppUtils.showErrorDialog(this, e, "CAProjectPainter", 98);
        }
    }

    /**
     * Load the needed bitmaps for the current frame.
     *
     * @param frame The frame.
     */
    private void loadFrameBitmaps(Frame frame) throws Exception {

        FrameImageProducer producer = new FrameImageProducer(this.project);
        Frame previousFrame = this.project.getFrameList().getPreviousFrame(frame);

        // Load the previous frame.
        Bitmap backgroundBitmap = producer.produce(previousFrame, FrameImageProducer.ImageProducerType.ImageProducerTypeFrame, ResolutionPresets.fullHd());
        this.previewView.requestFrame(previousFrame);

        // In Mask mode the rendered frame itself becomes the canvas image, and no layer data is
        // loaded.
        if (this.mode == PainterMode.Mask) {
            // For mask mode: use the rendered frame as canvas image.
            Bitmap maskBitmap = producer.produce(frame, FrameImageProducer.ImageProducerType.ImageProducerTypeFrame, ResolutionPresets.fullHd());
            this.loadCanvasData(null, backgroundBitmap, maskBitmap);
        } else {
            // For paint mode.
            // Load the scene file.
            Bitmap canvasBitmap;

            // The canvas image is cached as "canvas-<id>.jpg". It is rendered and written only on
            // the first visit, and later visits load the file.
            String frameJpgFile = String.format("canvas-%s.jpg", frame.getFrameId());
            Bitmap frameBitmap = this.project.loadBitmap(frameJpgFile);
            if (frameBitmap == null) {
                // Render frame.
                canvasBitmap = producer.produce(frame, FrameImageProducer.ImageProducerType.ImageProducerTypeFrame, ResolutionPresets.fullHd());
                // Save a jpg.
                Size2 originalFrameSize = new Size2(canvasBitmap.getWidth(), canvasBitmap.getHeight());
                this.project.saveJpegBitmap(canvasBitmap, originalFrameSize, 0.7, 0.0f, frameJpgFile);
            } else {
                canvasBitmap = frameBitmap;
            }
            String frameFilename = String.format("canvas-%s.cv2", frame.getFrameId());
            PropertyMap dict = this.project.readDictionary(frameFilename);
            this.loadCanvasData(dict, backgroundBitmap, canvasBitmap);
        }
    }


    /**
     * See superclass for details.
     */
    @Override
    protected void closeCanvas() {
        // The views are released first. Saving uses the canvas capture, not the preview.
        if (this.guideView != null) {
            this.guideView.release();
        }
        if (this.previewView != null) {
            this.previewView.release();
        }
        try {
            saveCanvasIfChanged(this.currentFrame);
        } catch (Exception e) {
            // A failed save is reported, but the canvas still closes and the activity finishes.
            AppUtils.showErrorDialog(this, e, "CAProjectPainter", 205);
        }

        super.closeCanvas();
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Update the frame label.
     */
    void updateFrameLabel() {
        Button label = findViewById(R.id.capainter_labelframe);
        int position = this.project.getFrameList().indexOf(this.currentFrame);
        int total = this.project.getFrameList().getFrameCount();

        // Locale.US keeps the digits ASCII. The index is zero-based, so index 0 of 12 frames shows
        // "1 / 12".
        String labelString = String.format(Locale.US, "%d / %d", position + 1, total);
        label.setText(labelString);
    }

    /**
     * See superclass for details.
     */
    @Override
    protected void onCanvasLayoutChanged() {
        try {
            // Frame bitmaps are loaded only once the canvas layout is known, and again whenever it
            // changes.
            this.loadFrameBitmaps(this.currentFrame);
        } catch (Exception e) {
            AppUtils.showErrorDialog(this, e,"CAProjectPainter", 82);
        }
    }

    /**
     * See superclass for details.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Current frame data.
        Intent intent = getIntent();
        // -1 marks a missing extra, so a valid index is never -1.
        int frameIndex = intent.getIntExtra("FRAME_INDEX", -1);
        if (frameIndex == -1) {
            AppLogger.logError("No frame index found in intend.");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Get the project. It should be available somewhere in the registry.
        this.project = (Project) SyncObjectRegistry.getInstance().get("CAProject");
        if (this.project == null) {
            AppLogger.logError("No project found.");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            // If the reload fails, the activity is cancelled before any frame is read.
            this.project.reload();
        } catch (Exception e) {
            AppLogger.logError("Project load error.");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // Set current frame.
        this.currentFrame = this.project.getFrameList().getFrame(frameIndex);

        // The preview view
        this.previewView = findViewById(R.id.capainter_previewview);
        this.previewView.setProject(this.project);

        // The grid view
        this.guideView = findViewById(R.id.capainter_gridview);
        this.drawingPad2 = findViewById(R.id.view_drawing_pad);

        // The overlay control
        this.onionskinController = findViewById(R.id.capainter_overlaycontrol);
        this.onionskinController.setPreviewView(this.previewView);
        this.onionskinController.setViewGuides(this.guideView);
        this.onionskinController.setViewLive(this.drawingPad2);
        // The overlay is shown for reference only and reports itself as not editable here.
        this.onionskinController.setOnionskinChangeListener(new CAOnionskinController.OnionskinListener() {
            @Override
            public void onOverlayValueChanged(float newValue) {
            }

            @Override
            public boolean isOverlayEditable() {
                return false;
            }
        });
        // The saved overlay setting is restored only after the preview, guide and live views are
        // wired in.
        this.onionskinController.restoreOverlaySetting();

        // The next frame button
        ImageButton next = findViewById(R.id.capainter_next);
        next.setOnClickListener(v -> onNextClicked(v));

        // The frame label
        Button label = findViewById(R.id.capainter_labelframe);
        label.setOnClickListener(v -> onLabelFrameClicked(v));

        CAImageButton cleanSlate = findViewById(R.id.capainter_btncleanslate);
        cleanSlate.setOnClickListener(v -> onCleanSlateClicked(v));

        // The button state and the label are set for the starting frame.
        updateNavigation();
    }

    /**
     * Switch to next frame.
     *
     * Save the current frame and load the new frame.
     *
     * @throws Exception IO-Error.
     */
    private void goToNextFrame() throws Exception {
        Frame nextFrame = this.project.getFrameList().getNextFrame(this.currentFrame);
        this.switchToFrame(nextFrame);
    }
}
