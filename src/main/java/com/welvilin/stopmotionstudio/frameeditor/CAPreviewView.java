/*
 * Shows the frame at the playhead as a large preview with up to four translucent onion-skin layers
 * of earlier frames. setProject wires up a FrameImageProducer and two broadcasts: playhead moves
 * call requestFrame, and effect changes swap the producer's filter and redraw. A frame is first
 * drawn at the chosen playback quality. A one-second timer then redraws the same frame at full
 * frame quality once the preview has rested for more than 500 ms. All drawing goes through
 * showFrame, which records currentFrame, the quality and the time of the draw for the timer to
 * read, and release stops both the timer and the broadcasts.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvilin.remotecamera.R;

import stopmotion.project.Frame;
import stopmotion.project.FrameList;
import stopmotion.project.Project;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.media.AppLogger;
import app.media.BroadcastHelper;
import app.media.PreferenceStore;
import app.media.Size2;

public class CAPreviewView  extends LinearLayout {

    Project project;
    FrameList frameList;
    FrameImageProducer producer;
    /**
     * The frame last drawn; the timer, refreshIfCurrent and the same-frame check compare against
     * it by identity.
     */
    Frame currentFrame;
    ImageView previewImage;

    /**
     * Wall-clock milliseconds of the last showFrame, which the timer compares with its own clock
     * to measure how long the preview has rested.
     */
    long lastUpdateTime;
    /**
     * True once the shown image is at full frame quality, which stops the timer from redrawing it
     * again.
     */
    boolean isFrameQuality = false;
    boolean isUpdating = false;

    /**
     * Runs on the Timer's own thread, so it only posts message 1 to handler, which does the
     * drawing. Example: a frame drawn 100 ms before a tick is skipped at that tick (100 ms
     * elapsed) and upgraded at the next one (1100 ms).
     */
    private class PreviewRefreshTask extends TimerTask {

        @Override
        public void run() {

            // Timer has been released
            if (timer == null) return;

            Date now = new Date();
            long time = now.getTime();
            long elapsed = time - lastUpdateTime;

            if (!isFrameQuality && elapsed > 500 && !isUpdating) {
                if (currentFrame != null) {
                    handler.obtainMessage(1).sendToTarget();
                }
            }
        }
    }

    private Timer timer = new Timer();


    /**
     * After this, showFrame returns early because previewImage is null, and a tick that is already
     * running stops at its timer check.
     */
    public void release() {
        BroadcastHelper.unregisterObserver(this,getContext());

        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        previewImage = null;
    }


    /**
     * Four layers built in the constructor; layer i holds the frame i+1 steps back.
     */
    private final List<ImageView> onionViews = new ArrayList<ImageView>();

    /**
     * Number of onion layers in use, already lowered by one in setOnionSkinEchoFrames; 0 turns
     * onion skins off.
     */
    private int onionEchoFrames = 0;

    /**
     * Quality used by requestFrame and the public showFrame. The stored setting "2" selects full
     * frame images, and any other value keeps previews.
     */
    FrameImageProducer.ImageProducerType playbackProducerType = FrameImageProducer.ImageProducerType.ImageProducerTypePreview;

    /**
     * It is built without a Looper argument, so it handles messages on the thread that constructs
     * the view. Every message, whatever its code, redraws currentFrame at frame quality, forced so
     * that the same-frame check does not drop it.
     */
    private final Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            showFrame(currentFrame, FrameImageProducer.ImageProducerType.ImageProducerTypeFrame,true);
            return true;
        }
    });

    public CAPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.capreviewview, this);
        // The background colour chosen in the settings shows wherever no frame covers the preview.
        setBackgroundColor(PreferenceStore.getInstance().readInt("defaultPreviewBackgroundColor", Color.BLACK));

        previewImage = findViewById(R.id.capreviewview_imageview);
        final ViewGroup onionRootView = findViewById(R.id.capreviewview_onionRootView);

        String quality = PreferenceStore.getInstance().readString("defaultPreviewQuality", "0");
        if( quality.equals("2")) {
            playbackProducerType = FrameImageProducer.ImageProducerType.ImageProducerTypeFrame;
        }

        // Each layer gets half the alpha of the one before: 0.5, 0.25, 0.125 and 0.0625 for layers
        // 0 to 3.
        float alpha = 1;
        for (int i=0; i<4; i++) {
            ImageView v = new ImageView(getContext());
            onionViews.add(v);
            v.setScaleType(ImageView.ScaleType.CENTER_CROP);
            v.setAdjustViewBounds(true);
            onionRootView.addView(v);
            alpha *= 0.5;
            v.setAlpha(alpha);
        }

        // The first tick runs at once, then one every 1000 ms, until release cancels the timer.
        timer.schedule(new PreviewRefreshTask(), 0, 1000);
    }

    /**
     * Layer i shows the frame i+1 steps before currentFrame. The count is capped at 4 to match the
     * layers, and layers past the start of the list are cleared. Capture frames are skipped, so that
     * layer keeps its earlier image.
     */
    private void showOnionSkins(Frame currentFrame, FrameImageProducer.ImageProducerType type) {
        int echo = onionEchoFrames;
        if (echo < 1) return;
        if (echo >= 4) {
            echo = 4;
        }

        if (currentFrame == null) {
            AppLogger.logError("No frame!");
            return;
        }

        // Position of the shown frame; walking backward from it gives the earlier frames. Example:
        // with the shown frame at index 1 and echo 3, layer 0 shows index 0 and layers 1 and 2 are
        // cleared.
        int frames = frameList.indexOf(currentFrame);

        if (frames == -1) {
            AppLogger.logError("Frame not found!");
            return;
        }

        for (int i=0; i<echo; i++) {
            if (--frames < 0) {
                onionViews.get(i).setImageBitmap(null);
                continue;
            }

            Frame frame = frameList.getFrame(frames);
            if (frame.getType() == Frame.FrameType.FrameTypeCapture) continue;

            // Drawn at the view's current size through the shared producer. Thumbnail images come
            // back unfiltered, and preview images filtered.
            Bitmap bitmap = producer.produce(frame,type,new Size2(getWidth(),getHeight()));
            ImageView onionView = onionViews.get(i);
            onionView.setImageBitmap(bitmap);
        }
    }

    private void showFrame(Frame frame, FrameImageProducer.ImageProducerType type, boolean force) {

        // Nothing is drawn before setProject or after release.
        if (previewImage ==null || producer ==null || frameList ==null) return;
        if (frame == currentFrame && !force) {
            // Already shown
            AppLogger.logError("Ignore update. Frame is already shown.");
            return;
        }
        // Drops a call that arrives while another draw is under way.
        if (isUpdating) return;

        isUpdating = true;
        Bitmap bitmap = producer.produce(frame, type, new Size2(getWidth(), getHeight()));
        previewImage.setImageBitmap(bitmap);

        // Track current mode
        isFrameQuality = type == FrameImageProducer.ImageProducerType.ImageProducerTypeFrame;
        currentFrame = frame;

        // Update date of last refresh
        Date now = new Date();
        lastUpdateTime = now.getTime();

        isUpdating = false;

        FrameImageProducer.ImageProducerType onionRenderType;

        // Onion layers are drawn one quality step below the main image: previews under a full
        // frame, thumbnails under a preview.
        if (type == FrameImageProducer.ImageProducerType.ImageProducerTypeFrame) {
            onionRenderType = FrameImageProducer.ImageProducerType.ImageProducerTypePreview;
        } else {
            onionRenderType = FrameImageProducer.ImageProducerType.ImageProducerTypeThumb;
        }

        showOnionSkins(currentFrame, onionRenderType);
    }


    /**
     * Must be called before any frame can show. It registers two receivers, which stay until
     * release.
     */
    public void setProject(Project project) {
        this.project = project;
        this.producer = new FrameImageProducer(this.project);
        this.frameList = this.project.getFrameList();

        int effectIndex = this.project.getMovieFilter();
        this.producer.setFilter(effectIndex);

        BroadcastHelper.registerObserver(this, getContext(), "NotificationDidMovePlayhead", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                @SuppressWarnings("unchecked")
                Hashtable<String, Object> userInfo = (Hashtable<String, Object>) intent.getSerializableExtra("USER_DATA");
                if (userInfo==null) {
                    AppLogger.logError("Error: No user data.");
                    return;
                }

                Frame frame = (Frame) userInfo.get("FRAME");
                // Not forced, so a broadcast for the frame already shown is ignored.
                requestFrame(frame);
            }
        });

        BroadcastHelper.registerObserver(this, getContext(), "NotificationDidChangeMovieEffect", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                @SuppressWarnings("unchecked")
                Hashtable<String, Object> userInfo = (Hashtable<String, Object>) intent.getSerializableExtra("USER_DATA");
                if (userInfo==null || !userInfo.containsKey("EFFECT")) {
                    AppLogger.logError("Error: No user data.");
                    return;
                }

                Integer effectNumber = (Integer) userInfo.get("EFFECT");
                if (effectNumber == null) {
                    AppLogger.logError("Error: No user data.");
                    return;
                }


                // The new filter applies only to images produced from now on; the redraw below
                // shows it on the current frame if that frame is still the playhead.
                producer.setFilter(effectNumber);
                refreshIfCurrent(CAPreviewView.this.project.getFrameList().getPlayhead());
            }
        });



    }

    /**
     * Compares by identity and redraws at preview quality. This clears isFrameQuality, so the
     * timer later upgrades the frame again with the new filter.
     */
    public void refreshIfCurrent(Frame frame) {
        if (currentFrame == frame){
            showFrame(frame, FrameImageProducer.ImageProducerType.ImageProducerTypePreview,true);
        }
    }

    /**
     * Sets the alpha of the whole onion container, which multiplies with each layer's own halving
     * alpha.
     */
    public void setOnionSkinAlpha(float alpha) {
        ViewGroup onionRootView = findViewById(R.id.capreviewview_onionRootView);
        onionRootView.setAlpha(alpha);
    }

    /**
     * The count given includes the current frame, so 3 asks for 2 layers. Every layer is cleared
     * before the redraw, so lowering the count leaves no stale layer, and an unchanged count
     * returns early.
     */
    public void setOnionSkinEchoFrames(int echo){
        if (echo >0) echo--;
        if (echo == onionEchoFrames) return;
        onionEchoFrames = echo;
        for (ImageView v:onionViews){
            v.setImageBitmap(null);
        }
        showOnionSkins(currentFrame, FrameImageProducer.ImageProducerType.ImageProducerTypePreview);
    }

    /**
     * Forced: the frame is drawn again even when it is the one shown, since after a merge, paint
     * or reverse the frame object stays the same while its image changed.
     */
    public void showFrame(Frame frame) {
        showFrame(frame, playbackProducerType, true);
    }

    /**
     * Entry point for playhead broadcasts; it is not forced, so the same frame is not drawn twice.
     */
    public void requestFrame(Frame frame) {
        showFrame(frame, playbackProducerType,false);
    }
}
