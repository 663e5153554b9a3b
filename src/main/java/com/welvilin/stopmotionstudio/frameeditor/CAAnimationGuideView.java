/*
 * Shows read-only guide layers over the frame editor and keeps any video guide in step with the
 * playhead. reload clears the layer container and rebuilds it from a property map. That map comes
 * from the shared guides file or, failing that, a bundled default. Each layer is created through
 * createLayer and disabled, and drawing layers are replaced by image layers of their thumbnail.
 * setProject stores the project, subscribes to playhead broadcasts and reloads, and
 * onPlayheadMoved turns the frame index into a time for the video layer. onLayout keeps the
 * container at 16:9, scaling a fixed 960x540 container once the view is wider than 960 pixels.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.painter.GuideLevelLayer;
import com.welvilin.stopmotionstudio.painter.GuideImageLayer;
import com.welvilin.stopmotionstudio.painter.BackgroundLayer;
import com.welvilin.stopmotionstudio.painter.VideoGuideLayer;
import com.welvilin.stopmotionstudio.painter.TvSafeGuideLayer;
import com.welvilin.stopmotionstudio.painter.ImageLayer;
import com.welvilin.stopmotionstudio.painter.FaceLayer;
import com.welvilin.stopmotionstudio.painter.DrawLayer;
import com.welvilin.stopmotionstudio.painter.PainterLayer;
import com.welvilin.stopmotionstudio.painter.CameraInfoLayer;
import com.welvilin.stopmotionstudio.painter.CurveGuideLayer;
import com.welvilin.stopmotionstudio.painter.ShapeLayer;
import com.welvilin.stopmotionstudio.painter.GridGuideLayer;
import com.welvilin.stopmotionstudio.painter.TextLayer;

import stopmotion.project.Frame;
import stopmotion.project.Project;

import java.io.File;
import java.util.Hashtable;

import app.media.AppLogger;
import app.media.CodedException;
import app.media.MediaFileManager;
import app.media.BroadcastHelper;
import app.media.Size2;

import properties.PropertyMap;
import properties.CanvasArray;
import properties.CanvasValue;

/**
 * This view displays the guides for the current animation.
 */
public class CAAnimationGuideView extends RelativeLayout {

    /**
     * Parent of every guide layer in creation order, and FrameLayout draws later children on top.
     * It is created in the constructor, and its size is rewritten on each changed layout.
     */
    private FrameLayout layerContainer;

    /**
     * Set by setProject and read by onPlayheadMoved for the frame list and fps; null until
     * setProject runs.
     */
    Project animation;

    public CAAnimationGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The container must exist before reload, createLayer or findLayer run, since all of them
        // use it without a null check.
        setupContainer();
    }

    private PainterLayer createLayer(PainterLayer.PainterLayerType type) {
        PainterLayer layer;

        Context context = getContext();
        // Every layer gets the same 960x540 canvas, the size onLayout gives the container before
        // scaling it, so layer content is laid out in that fixed space.
        Size2 canvasSize = new Size2(960.0, 540.0);

        // Types with no case here reach the default branch, which logs, adds nothing and returns
        // null; reload skips such entries.
        switch (type) {
            case Text:
                layer = new TextLayer(context, canvasSize);
                break;

            case Shape:
                layer = new ShapeLayer(context, canvasSize);
                break;

            case Image:
                layer = new ImageLayer(context, canvasSize);
                break;

            case Background:
                layer = new BackgroundLayer(context, canvasSize);
                break;

            case Drawing:
                layer = new DrawLayer(context, canvasSize);
                break;

            case Face3D:
                layer = new FaceLayer(context, canvasSize);
                break;

            case GuideGrid:
                layer =  new GridGuideLayer(context, canvasSize);
                break;

            case GuideCurve:
                layer = new CurveGuideLayer(context, canvasSize);
                break;

            case GuideTVSafe:
                layer = new TvSafeGuideLayer(context, canvasSize);
                break;

            case GuideMediaImage:
                layer = new GuideImageLayer(context, canvasSize);
                break;

            case GuideMediaVideo:
                layer = new VideoGuideLayer(context, canvasSize);
                break;

            case CameraInfo:
                layer = new CameraInfoLayer(context, canvasSize);
                break;

            case GuideLevel:
                layer = new GuideLevelLayer(context, canvasSize);
                break;

            default:
                AppLogger.logError("Layer not supported.");
                return null;
        }

        // Add the layer
        layerContainer.addView(layer);
        // The layer was just appended as the container's last child, so it draws above every layer
        // created before it. The caller gets the same instance to configure.
        return layer;
    }

    /**
     * Playback updates carry EXPANDED_INDEX, a position in the frame list with holds expanded;
     * other senders pass only FRAME, whose expanded position is looked up. The index is converted
     * to milliseconds at the project's fps: index 12 at 24 fps gives 12 / 24 * 1000 = 500 ms.
     */
    private void onPlayheadMoved(Hashtable<String,Object> userData) {
        // A hidden view skips both the lookup and the seek.
        if (getVisibility() != VISIBLE) {
            return;
        }

        VideoGuideLayer layer = (VideoGuideLayer) findLayer(PainterLayer.PainterLayerType.GuideMediaVideo);
        if (layer != null) {
            int frameIndex = -1;
            if (userData.containsKey("EXPANDED_INDEX")) {
                Integer fIndex = (Integer) userData.get("EXPANDED_INDEX");
                if (fIndex != null) {
                    frameIndex = fIndex;
                }
            }
            if (frameIndex == -1) {
                // Calculate the expanded index
                Frame selectedFrame = (Frame) userData.get("FRAME");
                // A frame held over several positions appears several times in the expanded list,
                // and lastIndexOf picks its last position. A frame not in the list yields -1,
                // which ends the method below.
                frameIndex = animation.getFrameList().getExpandedFrames().lastIndexOf(selectedFrame);
            }
            if (frameIndex == -1) {
                return;
            }
            // The cast truncates toward zero: index 1 at 30 fps is 33.33 ms and seeks to 33.
            int msFrameDuration = (int)(frameIndex / (double)animation.getFps() * 1000);
            layer.setFramePosition(msFrameDuration);
        }
    }

    private void setupContainer() {
        layerContainer = new FrameLayout(getContext());
        // MATCH_PARENT is only the starting size. onLayout overwrites width and height, and the
        // centering rule keeps the resized container in the middle of this view.
        RelativeLayout.LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );
        layerContainer.setLayoutParams(params);
        ((LayoutParams) layerContainer.getLayoutParams()).addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
        addView(layerContainer);
    }

    /**
     * Scans the container's children in draw order and returns the first layer of the given type.
     * It returns null when there is none, for example before reload has run.
     */
    public PainterLayer findLayer(PainterLayer.PainterLayerType type) {
        for (int i = 0; i < layerContainer.getChildCount(); i++) {
            View view = layerContainer.getChildAt(i);
            if (view instanceof PainterLayer) {
                PainterLayer layer = (PainterLayer) view;
                if (layer.getPainterLayerType() == type) {
                    return layer;
                }
            }
        }
        return null;
    }

    /**
     * Clearing first keeps repeated reloads from stacking duplicate layers. On any early return
     * below, the container stays empty.
     */
    public void reload() {
        layerContainer.removeAllViews();

        // Load the guides.
        File dataDir = MediaFileManager.getInstance().getSharedSubdir("guides");
        File filename = new File(dataDir, "guides.dp3");

        // First load guides generated by the application (in the folder guides)
        PropertyMap root = null;
        try {
            // A CodedException from the loader is logged and treated like a missing file, so the
            // bundled default is tried next.
            root = MediaFileManager.getInstance().loadDictionaryFile(filename);
        } catch (CodedException e) {
            AppLogger.logError("File not found.");
            root = null;
        }

        if (root == null)   {
            // Nothing to restore. Just use the default.
            root = MediaFileManager.getInstance().loadRawDictionary(R.raw.guides);
        }

        if (root == null) {
            AppLogger.logError("No canvas file found.");
            return;
        }

        // The map must nest as root, then "data", then a "layer" array. A missing level logs and
        // returns with no guides shown.
        PropertyMap data = (PropertyMap)root.get("data");
        if (data == null) {
            AppLogger.logError("No data found in canvas file found.");
            return;
        }

        CanvasArray layerArray = (CanvasArray)data.get("layer");
        if (layerArray == null) {
            AppLogger.logError("No data found in canvas file found.");
            return;
        }

        // Enumerate over each layer.
        for (int i=0; i < layerArray.count();i++) {
            PropertyMap layerDescription = (PropertyMap)layerArray.objectAtIndex(i);

            // Get the type of the current layer
            CanvasValue layerTypeValue = (CanvasValue)layerDescription.objectForKey("layer-type");
            // The stored number is the ordinal of PainterLayerType, so saved files depend on the
            // enum's declaration order. A number outside that range throws.
            PainterLayer.PainterLayerType layerType = PainterLayer.PainterLayerType.values()[layerTypeValue.intValue()];

            // Create the new layer view.
            PainterLayer layer = createLayer(layerType);
            if (layer == null) continue; // No layer created. Ignore.

            // Restore layer from dictionary.
            layer.fromMap(layerDescription);
            // Guides are for display only, so every restored layer is disabled before it is shown.
            layer.setEnabled(false); // Always disable painters here.

            // Check if the loaded layer is a drawing layer.
            // The drawing layer has to be replaced by a image layer holding the
            // drawing content as an image.
            // The user should not be able to edit the drawing.
            if (layer.getPainterLayerType() == PainterLayer.PainterLayerType.Drawing) {
                // Get the bitmap from the drawing layer
                Bitmap bmp = layer.getThumbnail();

                // Create the new layer and add the bitmap
                // from the drawing.
                ImageLayer imgLayer = (ImageLayer)createLayer(PainterLayer.PainterLayerType.Image);
                // createLayer appended the image layer right after the drawing layer. Once the
                // drawing is removed below, the image takes its place in the stacking order.
                if (imgLayer != null) {
                    imgLayer.setImage(bmp);
                    // Alpha and visibility carry over, so the flattened drawing looks as the
                    // drawing layer did.
                    imgLayer.setAlpha(layer.getAlpha());
                    imgLayer.setVisibility(layer.getVisibility());
                }

                // Remove the drawing layer
                layerContainer.removeView(layer);
            }

            if (layer.getPainterLayerType() == PainterLayer.PainterLayerType.CameraInfo) {
                CameraInfoLayer cameraLayer = (CameraInfoLayer)layer;
                // Camera info layers are started here, after fromMap has restored them.
                cameraLayer.startListening();
            }
        }
    }

    /**
     * The animation must be set before playhead broadcasts arrive, since onPlayheadMoved reads its
     * frame list and fps. Each call registers the observer and reloads the guides; release undoes
     * the registration.
     */
    public void setProject(Project animation)
    {
        this.animation = animation;

        // Register for additional notifications
        BroadcastHelper.registerObserver(this, getContext(), "NotificationDidMovePlayhead", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The payload is the serialized Hashtable under USER_DATA. onPlayheadMoved reads
                // its keys without a null check, so senders must include it.
                Hashtable<String, Object> userData = (Hashtable<String, Object>)intent.getSerializableExtra("USER_DATA");
                onPlayheadMoved(userData);
            }
        });

        // Load guides.
        reload();
    }

    @Override
    protected void onLayout( boolean isChanged, int left, int top, int right, int bottom )
    {
        super.onLayout( isChanged, left, top, right, bottom );
        // Sizes are recomputed only when the bounds changed.
        if (!isChanged) return;

        int width = this.getWidth();

        // Container is allways 16:9. The content will be visible and
        // if needed scaled with an Aspect-fit algorithm.
        int height = (int) Math.ceil(width * 0.5625);

        // When the view is wider than 960 pixels, the container stays at 960x540 and is scaled:
        // width 1280 gives factor 1280 / 960 = 1.333, showing 1280x720. Otherwise it is sized
        // directly with the height rounded up: width 800 gives 800x450, and width 801 gives
        // ceil(450.56) = 451.
        if (width > 960) {
            // Scale the contenti container instead
            float scaleFactor = width / 960.0f;
            layerContainer.getLayoutParams().width = (int)960.0;
            layerContainer.getLayoutParams().height = (int)540.0;
            layerContainer.setScaleX(scaleFactor);
            layerContainer.setScaleY(scaleFactor);
        } else {
            layerContainer.getLayoutParams().width = width;
            layerContainer.getLayoutParams().height = height;
            layerContainer.setScaleX(1.0f);
            layerContainer.setScaleY(1.0f);
        }
    }

    /**
     * Removes the playhead observer registered in setProject.
     */
    public void release() {
        BroadcastHelper.unregisterObserver(this, getContext());
    }
}
