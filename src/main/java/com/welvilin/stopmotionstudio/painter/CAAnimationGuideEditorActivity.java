/*
 * Edits one shared set of animation guides kept as a dictionary file in the shared "guides"
 * subdirectory. When the canvas layout is ready, the saved dictionary is loaded, or the bundled
 * raw default if none comes back, and passed to the painter base class. It is also stored as the
 * baseline for later comparison. On close, the canvas is rebuilt into a dictionary and written
 * back only if its checksum differs from that baseline; then the views are released and the
 * activity finishes with RESULT_OK. The add-layer button opens a chooser that sends image and
 * video choices to the import routines and builds every other layer type directly.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.frameeditor.CAAnimationGuideView;
import com.welvilin.stopmotionstudio.frameeditor.CAPreviewView;

import java.io.File;

import app.media.AppLogger;
import app.media.AppUtils;
import app.media.Localizer;
import app.media.MediaFileManager;
import properties.PropertyMap;

/**
 * CAAnimationGuideEditorActivity
 *
 * This class provides the editor for the global animation guides.
 */
public class CAAnimationGuideEditorActivity extends CAPainterActivity {

    final private String guidesFileName = "guides.dp3";

    private CAPreviewView previewView;
    private CAAnimationGuideView guideView;
    private View overlayView;

    @Override
    protected void closeCanvas() {
        // Save the guides if they are changed.
        try {
            // Check if the canvas data is changed.
            PropertyMap dict = buildCanvasData();
            // Equal checksums mean the built canvas matches the dictionary loaded in
            // onCanvasLayoutChanged, so the file is left untouched.
            if (dict.checksum().compareTo(this.canvasData.checksum()) == 0) {
                AppLogger.logError("No changes. Omit save.");
            } else {
                File storageDirectory = MediaFileManager.getInstance().getSharedSubdir("guides");
                // The same directory and file name are used for loading, so a saved edit is what
                // the next editor session reads.
                File saveFile = new File(storageDirectory, guidesFileName);
                MediaFileManager.getInstance().saveDictionary(dict, saveFile.getPath());
            }
        } catch (Exception e) {
            // The catch does not return, so a failed save still shows the error and then releases
            // the views and finishes the activity.
            AppUtils.showErrorDialog(this, e,"CAAnimationGuideEditorActivity", 92);
        }

        // Release the views.
        if (this.guideView != null) {
            this.guideView.release();
        }
        if (this.previewView != null) {
            this.previewView.release();
        }
        super.closeCanvas();
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
        // Passing 0 for both animations closes the editor without an exit transition.
        overridePendingTransition(0, 0);
    }

    /**
     * See superclass for details.
     */
    @Override
    protected void onCanvasLayoutChanged() {

        try {
            // Load the guides:
            File storageDirectory = MediaFileManager.getInstance().getSharedSubdir("guides");
            File loadFile = new File(storageDirectory, guidesFileName);
            PropertyMap dict = MediaFileManager.getInstance().loadDictionaryFile(loadFile);
            // A null result falls back to the bundled raw guides resource.
            if (dict == null) {
                // We need to load a default
                dict = MediaFileManager.getInstance().loadRawDictionary(R.raw.guides);
            }
            // Set canvas data.
            this.canvasData = dict;
            // Guides carry no background or canvas bitmap, hence the two nulls; canvasData stays
            // as the baseline that closeCanvas compares against.
            this.loadCanvasData(this.canvasData, null, null);
        } catch (Exception e) {
            AppUtils.showErrorDialog(this, e, "CAAnimationGuideEditorActivity", 77);
        }
    }

    /**
     * See superclass for details.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The mode is set before super.onCreate runs, so it is already in place during the
        // superclass setup.
        this.mode = PainterMode.Guide;

        super.onCreate(savedInstanceState);
        // Make the background transparent.
        int backgroundColor = Color.parseColor("#00000000");
        View layout = findViewById(R.id.capaint_layoutroot);
        layout.setBackgroundColor(backgroundColor);

        View content = findViewById(R.id.view_zoom);
        content.setBackgroundColor(backgroundColor);

        // Current frame data.
        Intent intent = getIntent();
        Rect previewFrameRect = intent.getParcelableExtra("previewFrameRect");
        // Without the preview rect the pad cannot be placed, so the activity cancels and returns
        // before any view lookup.
        if (previewFrameRect == null) {
            AppLogger.logError("No preview rect data found in intend.");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // Set the origin size and position of the drawing pad.
        View drawingPad = findViewById(R.id.capainter_zoomtouchview);
        // The pad takes the preview frame's size and offset; a rect from (40,20) to (680,380)
        // gives a 640 x 360 pad shifted 40 right and 20 down.
        drawingPad.getLayoutParams().width = previewFrameRect.width();
        drawingPad.getLayoutParams().height = previewFrameRect.height();
        drawingPad.setTranslationX(previewFrameRect.left);
        drawingPad.setTranslationY(previewFrameRect.top);

        // The preview view
        this.previewView = findViewById(R.id.capainter_previewview);
        // INVISIBLE hides these views but keeps their layout space, while the buttons below use
        // GONE and give up their space.
        this.previewView.setVisibility(View.INVISIBLE);

        // The grid view
        this.guideView = findViewById(R.id.capainter_gridview);
        this.guideView.setVisibility(View.INVISIBLE);

        // The overlay control
        this.overlayView = findViewById(R.id.capainter_overlaycontrol);
        this.overlayView.setVisibility(View.INVISIBLE);

        // The next frame button
        ImageButton next = findViewById(R.id.capainter_next);
        next.setVisibility(View.GONE);

        // The zoom button
        ImageButton zoom = findViewById(R.id.capainter_zoom);
        zoom.setVisibility(View.GONE);

        // The frame label
        Button label = findViewById(R.id.capainter_labelframe);
        label.setText(Localizer.lookup(Localizer.lookup("Guides")));

        ImageButton addlayer = findViewById(R.id.capainter_addlayer);
        addlayer.setOnClickListener(view -> {
            onAddLayerClicked(view);
        });
    }

    private void onAddLayerClicked(View view) {
        this.showAddGuidesChooser();
    }

    private void showAddGuidesChooser()
    {
        GuideChooserView chooserview = new GuideChooserView(this, null, this.getLayers());
        chooserview.setAAddGuidesChooserViewListener(new GuideChooserView.GuideChooserListener() {
            @Override
            public void onAdd(PainterLayer.PainterLayerType type) {
                // The chooser is dismissed before the selected action runs.
                chooserview.dismiss();

                switch (type) {
                    case GuideMediaImage:
                        importGuideImage();
                        break;
                    case GuideMediaVideo:
                        importVideo();
                        break;
                    // Any type other than guide image or guide video is created directly and added
                    // through addLayerChecked.
                    default:
                        PainterLayer layer = CAAnimationGuideEditorActivity.this.createLayer(type);
                        CAAnimationGuideEditorActivity.this.addLayerChecked(layer);
                        break;
                }
            }

            @Override
            public void onCancel() {
                chooserview.dismiss();
            }
        });
        chooserview.show();
    }
}
