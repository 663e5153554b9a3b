/*
 * Robolectric tests that build the frame editor's pieces on a real activity and a project of three
 * colored image frames. The strip and the preview are given the same project, so scrolling the
 * strip moves that project's playhead and the preview reads it from there. Playback is driven by a
 * fake audio clock that the test moves by hand, while the edit menu, the pasteboard and the image
 * producer are each tried on their own. After each step the tests call idle() so that posted work
 * has run before any state is checked.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import static com.welvilin.stopmotionstudio.frameeditor.EditorFixtures.addFrame;
import static com.welvilin.stopmotionstudio.frameeditor.EditorFixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welvilin.remotecamera.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.media.BroadcastHelper;
import editmenu.FrameEditMenuView;
import menu.PopoverMenuItem;
import popover.Popover;
import app.media.FrameRange;
import app.media.Size2;
import playback.AudioPlaybackPanel;
import stopmotion.project.Frame;
import stopmotion.project.Project;

/**
 * The frame strip, the preview, playback and the pasteboard, each built as the frame editor
 * builds it, on a project of three image frames and the capture frame.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameEditorPartsTest {

    /**
     * Runs EditorFixtures.forgetAssetDir after every test; JUnit sets no order between this method
     * and tearDown, so neither may rely on the other having run.
     */
    @org.junit.After
    public void forgetAssets() throws Exception {
        com.welvilin.stopmotionstudio.frameeditor.EditorFixtures.forgetAssetDir();
    }

    private AppCompatActivity activity;
    private Project project;
    /**
     * Holds the added image frames in insertion order (red, green, blue); JUnit makes a new
     * instance for each test, so the list starts empty every time.
     */
    private final List<Frame> frames = new ArrayList<>();
    private CAFrameByFrameView strip;
    private CAPreviewView preview;

    @Before
    public void setUp() throws Exception {
        activity = EditorFixtures.activity();
        project = EditorFixtures.project();
        for (int color : new int[] {Color.RED, Color.GREEN, Color.BLUE}) {
            frames.add(addFrame(project, color));
        }
        strip = new CAFrameByFrameView(activity, null);
        preview = new CAPreviewView(activity, null);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Fixed pixel sizes give the preview and the strip explicit layout sizes inside the
        // vertical root.
        root.addView(preview, 640, 360);
        root.addView(strip, 1280, 200);
        activity.setContentView(root);
        // Both views take the same project, so they share one frame list and one playhead.
        preview.setProject(project);
        strip.setProject(project);
        // Lets work posted by setContentView and setProject run before a test reads any view
        // state.
        idle();
    }

    @After
    public void tearDown() {
        preview.release();
    }

    @Test
    public void scrubbingTheStripMovesThePlayheadAndThePreviewFollows() {
        strip.scrollToFrame(frames.get(1), false);
        idle();

        assertSame(frames.get(1), project.getFrameList().getPlayhead());
        assertSame(frames.get(1), preview.currentFrame);
        TextView label = strip.findViewById(R.id.frame_by_frame_view_textPlayhead);
        // frames.get(1) is at one-based position 2, and the total is 4: three image frames plus
        // the capture frame.
        assertEquals("2/4", label.getText().toString());
    }

    @Test
    public void aRangeRunsFromTheAnchorToThePlayheadEitherWay() {
        strip.scrollToFrame(frames.get(2), false);
        idle();
        // Marks frame index 2 as the anchor; the playhead is then moved back to index 0, below the
        // anchor.
        strip.selectFrame(frames.get(2));
        strip.scrollToFrame(frames.get(0), false);
        idle();

        // The range spans from the lower index to the higher, whichever end is the anchor: start =
        // min(0, 2) = 0, length = 2 - 0 + 1 = 3.
        FrameRange range = strip.getSelection();
        assertEquals(0, range.getStart());
        assertEquals(3, range.getLength());
        strip.clearSelection();
        // Clearing leaves a one-frame selection rather than an empty one.
        assertEquals(1, strip.getSelection().getLength());
    }

    /** An audio panel whose clock the test sets. */
    static class Clock implements AudioPlaybackPanel {
        /**
         * Volatile because the player may read and write these fields off the test thread while
         * the test is sleeping.
         */
        volatile int time;
        volatile boolean playing;
        public void play() { playing = true; }
        public void stop() { playing = false; }
        public void setCurrentTimeIndex(int timeIndex) { time = timeIndex; }
        public int getCurrentTimeIndex() { return time; }
    }

    @Test
    public void playbackStopsAtTheEndOfTheRangeUnlessItLoops() throws Exception {
        CATimelineView timeline = new CATimelineView(activity, null);
        timeline.setProject(project);
        FramePlayer player = new FramePlayer();
        player.setup(project, activity, null, timeline);
        Clock clock = new Clock();
        player.setPlayer(clock);
        // A one-element array lets the anonymous receiver increment a count captured from this
        // method.
        final int[] stops = {0};
        // Registered under this test as the key, which is what unregisterObserver is given at the
        // end.
        BroadcastHelper.registerObserver(this, activity, "NotificationDidStopPlaying", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stops[0]++;
            }
        });
        project.getFrameList().setPlayhead(frames.get(0));
        project.setFps(12);

        // Frames 0 to 1 at 12 fps end at 2 * 83.3 ms = 166 ms.
        player.loop = true;
        player.play(0, 1);
        assertTrue(clock.playing);
        // Setting the clock to 1000 ms puts it past the 166 ms end. A looping player must send it
        // back inside the range and post no stop notification.
        clock.time = 1000;
        Thread.sleep(150);
        idle();
        assertEquals(0, stops[0]);
        assertTrue(clock.time < 166);

        player.stop();
        idle();
        player.loop = false;
        player.play(0, 1);
        clock.time = 1000;
        Thread.sleep(150);
        idle();
        assertFalse(clock.playing);
        // Two stops: one from the explicit stop() call, and one from running past the end once
        // looping is off.
        assertEquals(2, stops[0]);
        BroadcastHelper.unregisterObserver(this, activity);
    }

    @Test
    public void everyTimelineThumbShowsAFrameOfAShortProject() {
        CATimelineView timeline = new CATimelineView(activity, null);
        timeline.setProject(project);
        LinearLayout thumbs = timeline.findViewById(R.id.catimeline_timeline);
        // The start spacer comes first, the end spacer last.
        for (int i = 1; i < thumbs.getChildCount() - 1; i++) {
            // Every thumb between the two spacers must have been given an image.
            assertNotNull("thumb " + i, ((ImageView) thumbs.getChildAt(i)).getDrawable());
        }
    }

    @Test
    public void theFrameMenuRunsTheTappedActionAndCloses() {
        final List<String> ran = new ArrayList<>();
        List<PopoverMenuItem> leftItems = Arrays.asList(new PopoverMenuItem("Hold", R.drawable.ic_ios_pause, () -> ran.add("Hold")));
        List<PopoverMenuItem> rightItems = Arrays.asList(new PopoverMenuItem("Copy", 0, () -> ran.add("Copy")),
                new PopoverMenuItem("Paste", 0, () -> ran.add("Paste")));
        Popover menu = new FrameEditMenuView(activity, R.layout.caframeeditmenuview, leftItems, rightItems);
        // Anchors the menu to the given rect inside the activity's content view.
        menu.show(activity.findViewById(android.R.id.content), new Rect(100, 400, 200, 500), 2, false);
        LinearLayout left = activity.findViewById(R.id.caframeeditmenu_left);
        LinearLayout right = activity.findViewById(R.id.caframeeditmenu_right);
        assertEquals(1, left.getChildCount());
        assertEquals(2, right.getChildCount());
        // Child 1 of the right column is the second right item, Paste, so only its action should
        // run.
        right.getChildAt(1).performClick();
        idle();
        assertEquals(Arrays.asList("Paste"), ran);
        // The menu's views are gone from the activity once an action has been tapped.
        assertEquals(null, activity.findViewById(R.id.caframeeditmenu_left));
    }

    @Test
    public void aPasteCopiesTheFrameFilesIntoTheOtherProject() throws Exception {
        Project other = EditorFixtures.project();
        FramePasteboard pasteboard = new FramePasteboard();
        // Copies the first and third frames; the count and containsFrame check what the pasteboard
        // holds before the paste.
        pasteboard.copyFrames(project, new ArrayList<>(Arrays.asList(frames.get(0), frames.get(2))));
        assertEquals(2, pasteboard.getPasteboardFrameCount());
        assertTrue(pasteboard.containsFrame(frames.get(2)));

        final List<Frame> pasted = new ArrayList<>();
        pasteboard.copyFramesInBackground(other, new FramePasteboard.CopyListener() {
            public void onStart() { }
            public void onFinish(List<Frame> copiedFrames) { pasted.addAll(copiedFrames); }
            public void onProgress(float progress) { }
        }).get(5, TimeUnit.SECONDS);
        idle();

        assertEquals(2, pasted.size());
        for (Frame frame : pasted) {
            // Each pasted frame gets a new id; this checks it against the first source frame's id.
            assertNotEquals(frames.get(0).getFrameId(), frame.getFrameId());
            for (String kind : new String[] {"frame", "thumb", "preview"}) {
                // Each pasted frame needs its own full, thumb and preview JPEG named kind-id.jpg
                // in the other project's folder.
                assertTrue(kind, new File(other.getPath(), kind + "-" + frame.getFrameId() + ".jpg").isFile());
            }
        }
    }

    @Test
    public void fadesLastTwoSecondsAtMostAThirdOfTheMovie() {
        project.setThemeFadeIn(true);
        project.setThemeFadeOut(true);
        FrameImageProducer producer = new FrameImageProducer(project);
        int fps = project.getFps();
        // The expected values imply a fade of 2*fps frames when the movie is long enough. At frame
        // fps of 120 the fade-in is fps / (2*fps) = 0.5.
        assertEquals(0.5f, producer.computeFade(fps, 120), 0.001f);
        // Frame 110 is 10 frames before the end of 120, so the fade-out is 1 - 10 / (2*fps).
        assertEquals(1f - 10f / (2 * fps), producer.computeFade(110, 120), 0.001f);
        // In a 6-frame movie a third is 2 frames, which is shorter than two seconds, so frame 1 is
        // halfway through the fade: 0.5.
        assertEquals(0.5f, producer.computeFade(1, 6), 0.001f);

        // The result takes the target's exact size, 800x800, and not the 16:9 aspect of the
        // source.
        Bitmap fitted = FrameImageProducer.fitBitmap(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888), new Size2(800, 800));
        assertEquals(800, fitted.getWidth());
        assertEquals(800, fitted.getHeight());
    }
}
