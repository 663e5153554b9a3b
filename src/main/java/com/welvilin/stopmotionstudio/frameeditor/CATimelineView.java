/*
 * A horizontally scrolling strip of fifteen thumbnails sampling the project's expanded frames,
 * with an audio marker row and a time label. Scrolling maps the scroll offset to a frame index,
 * moves the project's playhead and broadcasts NotificationDidMovePlayhead with the frame, which
 * the preview view listens for. scrollToFrame and scrollToOffset go the other way, turning a frame
 * or a time into a scroll offset. setProject calls reload, which fills frames, thumbnails and
 * audio markers, and it must run before any scroll because the index mapping divides by the frame
 * count. A double tap anywhere on the strip is broadcast.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvilin.remotecamera.R;

import stopmotion.project.Frame;
import stopmotion.project.Project;

import app.audio.AudioClip;
import app.media.AppLogger;
import app.media.AppUtils;
import app.media.BroadcastHelper;
import app.media.DeviceInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CATimelineView extends LinearLayout {
    private TextView playheadText;
    private LinearLayout timelineLayout;
    private CATimelineAudioView audioView;

    private View startSpacer;
    private View endSpacer;
    private View audioPlaceholder;

    /**
     * Expanded frame list from the last reload; all index arithmetic runs against it.
     */
    private ArrayList<Frame> frames;

    private HorizontalScrollView scrollView;

    /**
     * Fixed thumbnail count, so the scrollable length is this times the thumbnail width, whatever
     * the number of frames.
     */
    private int thumbCount = 15;
    /**
     * Thumbnail width in dp. reload uses it unconverted for audio positions, and the audio view
     * converts them when it draws.
     */
    private static int thumbWidth = 44;

    private Context context;
    // The index the scroll position selects; the player clears it at each Play (FramePlayer.play).
    int currentIndex;

    private GestureDetector gestureDetector;

    private ArrayList<ImageView> thumbViews = new ArrayList<ImageView>();

    private class TimelineGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            AppLogger.logError("Double Tap.");
            BroadcastHelper.sendBroadcast(context,"NotificationTimelineViewDoubleTapped");
            return true;
        }
    }

    public CATimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        LayoutInflater.from(context).inflate(R.layout.catimelineview, this);
        gestureDetector = new GestureDetector(context, new TimelineGestureListener());

        this.playheadText = findViewById(R.id.catimeline_textPlayhead);
        this.timelineLayout = findViewById(R.id.catimeline_timeline);
        this.audioView = findViewById(R.id.catimeline_waveline);
        this.audioPlaceholder = findViewById(R.id.catimeline_waveline_placeholder);


        this.startSpacer = new ImageView(context);
        // A 100 px placeholder until onSizeChanged sets half the timeline's width.
        this.startSpacer.setLayoutParams(new LinearLayout.LayoutParams(100,100));
        timelineLayout.addView(startSpacer);

        // Shared by the spacers, thumbnails and audio rows, so a double tap is seen wherever it
        // lands on the strip.
        OnTouchListener onTouchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean handled = gestureDetector.onTouchEvent(motionEvent);
                return handled;
            }
        };

        this.startSpacer.setOnTouchListener(onTouchListener);

        for (int i=0; i<thumbCount; i++) {
            ImageView imageView = new ImageView(context);
            // The width is then replaced with thumbWidth in dp.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
            imageView.setLayoutParams(layoutParams);
            imageView.getLayoutParams().width = DeviceInfo.dpToPx(thumbWidth);
            imageView.setOnTouchListener(onTouchListener);
            timelineLayout.addView(imageView);
            thumbViews.add(imageView);
        }

        // Matches the total thumbnail width, so marker x positions line up with the thumbnails
        // above them.
        this.audioView.getLayoutParams().width = thumbViews.size() * DeviceInfo.dpToPx(thumbWidth);
        this.audioView.setOnTouchListener(onTouchListener);
        this.audioPlaceholder.setOnTouchListener(onTouchListener);

        this.endSpacer = new View(context);
        this.endSpacer.setLayoutParams(new LinearLayout.LayoutParams(100,100));
        timelineLayout.addView(endSpacer);
        this.endSpacer.setOnTouchListener(onTouchListener);

        scrollView = findViewById(R.id.catimeline_scrollview);
        // Every scroll change moves the playhead, and frames must already be set by setProject.
        // Example: 15 thumbs of 88 px give 1320 px; over 60 frames that is 22 px per frame, so
        // scrollX 110 selects frame 5.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                selectScrolledFrame();
            }
        });
    }

    private void selectScrolledFrame() {
        int scrollpos = scrollView.getScrollX();
        double step = 0;
        double total = (double) thumbViews.get(0).getWidth() * thumbViews.size();
        // Pixels of scroll per frame. With no frames the step is infinite, the index rounds to 0,
        // and selectFrame rejects it as out of range.
        step = total/frames.size();
        int index = (int) Math.round((double)scrollpos / step);
        selectFrame(index);
    }

    /**
     * Resize spacer of timeline. This runs whenever the timeline gets a new width, posted out of
     * the layout pass that gave it.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.post(new Runnable() {
            @Override
            public void run() {
                FrameLayout rootFrame = findViewById(R.id.catimelineview_rootlayout);
                int width = rootFrame.getWidth();
                // The spacers take half the root width each, so at scroll 0 the first thumbnail
                // starts at the middle and at full scroll the last one ends there.
                startSpacer.setLayoutParams(new LinearLayout.LayoutParams(width/2,100));
                endSpacer.setLayoutParams(new LinearLayout.LayoutParams(width/2,100));
                audioPlaceholder.setLayoutParams(new LinearLayout.LayoutParams(width/2,100));
            }
        });
    }

    private void selectFrame(int index) {
        // The label is updated before the range check, so it shows a time for any index. Example:
        // index 36 at 12 fps shows 3 seconds.
        this.playheadText.setText(AppUtils.formatDuration((double)index / (double) this.project.getFps()));

        // Repeated indexes from small scroll steps are dropped here, so the playhead and the
        // broadcast change only when the frame does.
        if( index==currentIndex || index < 0 || index >= this.frames.size()) return;

        currentIndex = index;
        final Frame frame = frames.get(currentIndex);
        // The playhead is set before the broadcast, so listeners that read the frame list see the
        // new frame.
        project.getFrameList().setPlayhead(frame);

        // Carries the frame plus its index in the expanded list and that list's size;
        // CAPreviewView reads only FRAME.
        BroadcastHelper.sendBroadcastWithData(context,"NotificationDidMovePlayhead", new Hashtable<String, Object>(){
        {
            put("FRAME", frame);
            put("EXPANDED_INDEX", index);
            put("EXPANDED_TOTAL_FRAMES", frames.size());
        }});
    }

    private Project project;
    private FrameImageProducer producer;

    public void setProject(Project project) {
        this.project = project;
        this.reload();
    }

    public void scrollToFrame(Frame frame, boolean animated) {
        int index = frames.indexOf(frame);
        // Frames not found in the expanded list are ignored.
        if (index<0) return;

        double thumbStep = 0;
        double total = (double) thumbViews.get(0).getWidth() * thumbViews.size();
        thumbStep = total/frames.size();

        // Example: 1320 px over 60 frames is 22 px per frame, so index 5 scrolls to 110. The
        // scroll listener then rounds 110 / 22 back to 5 and selects that frame.
        double pos = index * thumbStep;

        scrollView.scrollTo((int)pos, 0);
    }

    public void scrollToOffset(int milliseconds, boolean animated) {
        // Compute time in scroll view
        double frameDuration = 1.0 / (double) project.getFps();
        frameDuration *= 1000.0;

        int thumbWidth = thumbViews.get(0).getWidth();
        double totalTime = frameDuration * frames.size();
        // Pixels per millisecond. Example: 60 frames at 12 fps last 5000 ms, and 1320 px / 5000 =
        // 0.264, so 2500 ms scrolls to 660 px, which selectScrolledFrame maps to frame 30.
        double thumbTimeStep = (double) thumbWidth * thumbViews.size() / totalTime;

        double pos = (thumbTimeStep * (double) milliseconds);

        scrollView.scrollTo((int)pos, 0);
        // The scroll is reported by the next draw, which a hidden timeline doesn't ask for: while
        // the clip editor plays nothing else draws, so the frame is picked here.
        selectScrolledFrame();
    }

    public void reload() {
        if (producer==null) {
            producer = new FrameImageProducer(project);
        }

        if (project == null) {
            throw new NullPointerException("mProject is null.");
        }

        if (project.getFrameList() == null) {
            throw new NullPointerException("getFrameList is null.");
        }



        // Refresh timeline
        this.frames = project.getFrameList().getExpandedFrames();

        // Put thumbnails into thumb view
        double step = (double)this.frames.size() / (double)this.thumbViews.size();
        // Thumbnails sample evenly. 30 frames over 15 thumbs gives a step of 2, so frames 0, 2, 4
        // and so on. With 5 frames the step is about 0.33, so frames repeat. With no frames, no
        // index is in range and every thumb keeps its old image.
        double idx = 0;
        for( ImageView view : this.thumbViews) {
            // The min keeps a rounded index from passing the last frame. Example: with 5 frames
            // the last thumb's idx is about 4.67, which rounds to 5 and is capped at 4.
            int frameindex = Math.min((int) Math.round(idx), frames.size() - 1);
            if (frameindex>=0 && frameindex < frames.size()){
                Frame frame = frames.get(frameindex);
                Bitmap thumb = producer.thumbnail(frame);
                view.setImageBitmap(thumb);
            }
            idx+=step;
        }


        // Collect audio clips and their start times
        List<AudioClip> clips = new ArrayList<AudioClip>();
        int frameRate = project.getFps();
        // Walks the expanded frames in order, so each clip is placed at the first frame that
        // carries it, and contains skips the clip on later frames.
        for(int i=0; i<frames.size(); i++) {
            Frame f = frames.get(i);
            if (f.getAudio() != null) {
                AudioClip audioClip = f.getAudio();
                if( !clips.contains(audioClip)) {
                    // Start time in ms, floored to a multiple of 100. Example: frame 7 at 12 fps
                    // is 583 ms and is stored as 500.
                    int f2 = Math.round((1000.0f/((float)frameRate))*i);
                    f2 = Math.max(f2,0);
                    f2 /=100; f2 *=100;
                    // The start time is stored on the clip itself and read back below through
                    // getOrder.
                    audioClip.setOrder(f2);
                    clips.add(audioClip);
                }
            }

        }

        // Compute audio clip positions
        int thumbWidth = CATimelineView.thumbWidth;

        double frameDuration = 1.0 / (double) frameRate;
        frameDuration *= 1000.0;

        double totalTime = frameDuration * frames.size();

        // Uses the dp width rather than pixels, so positions come out in dp for the audio view.
        // Example: 60 frames at 12 fps take 5000 ms, and 660 dp / 5000 = 0.132 dp per ms, so a
        // clip at 500 ms sits at 66 dp. With no frames no clip is collected, so no position is
        // computed from the zero total time.
        double thumbTimeStep = (double) thumbWidth * thumbViews.size() / totalTime;


        List<Integer> positions = new ArrayList<Integer>();
        for (AudioClip clip: clips) {
            int x = (int) (thumbTimeStep * (double)clip.getOrder());
            positions.add(x);
        }

        this.audioView.setAudioPositions(positions);
        // A redraw is needed because setAudioPositions only stores the list.
        this.audioView.invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Touches on the timeline itself go to the same gesture detector as those on its children.
        return gestureDetector.onTouchEvent(event);
    }
}
