/*
 * Robolectric tests of the project painter, opened the way the frame editor does it. setUp builds
 * a project with two image frames, rendered from solid red and solid blue bitmaps, saves it, and
 * places it in SyncObjectRegistry under "CAProject". The intent then carries only FRAME_INDEX and
 * MAGIC_ERASER. The tests drive the painter through its views, pop-up menus and synthetic touch
 * events. They then check its layers, undo state and frame label, and the per-frame "canvas-<frame
 * id>.cv2" dictionary that it writes on back or next. Some tools depend on a purchase; those tests
 * set it in TestPurchases and reset it in a finally block, so the next test starts unpurchased.
 */
package com.welvilin.stopmotionstudio.painter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.welvilin.stopmotionstudio.painter.PainterViews.find;
import static com.welvilin.stopmotionstudio.painter.PainterViews.idle;
import static com.welvilin.stopmotionstudio.painter.PainterViews.tapMenuItem;
import static com.welvilin.stopmotionstudio.painter.PainterViews.withText;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.frameeditor.EditorFixtures;
import com.welvilin.stopmotionstudio.frameeditor.FrameImageProducer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.media.SyncObjectRegistry;
import billing.TestPurchases;
import properties.CanvasArray;
import properties.CanvasValue;
import properties.PropertyMap;
import stopmotion.project.Frame;
import stopmotion.project.Project;

/** The painter as the frame editor opens it: the project in the registry and a frame index. */
@RunWith(RobolectricTestRunner.class)
public class CAProjectPainterActivityTest {

    private Project project;
    private Frame first;
    private Frame second;

    @Before
    public void setUp() throws Exception {
        project = new Project(null);
        project.create();
        first = new Frame(Frame.FrameType.FrameTypeImage);
        second = new Frame(Frame.FrameType.FrameTypeImage);
        // Both frames go in with one call: the two lists pair the first frame with position 0 and
        // the second frame with position 1.
        project.getFrameList().insertFramesAt(Arrays.asList(first, second), Arrays.asList(0, 1));
        FrameImageProducer producer = new FrameImageProducer(project);
        // Gives each frame images drawn from a distinct colour: red for the first frame and blue
        // for the second.
        producer.renderAllTypes(filled(Color.RED), 0, first);
        producer.renderAllTypes(filled(Color.BLUE), 0, second);
        // Saved before any test runs, so the frame's files already exist;
        // openingAndClosingWithoutAChangeLeavesTheFrameAsItWas compares them byte for byte.
        project.save();
        // The painter finds the project through this registry key, because the intent carries no
        // project.
        SyncObjectRegistry.getInstance().put("CAProject", project);
    }

    private static Bitmap filled(int color) {
        // 64 x 36 keeps a 16:9 shape.
        Bitmap bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * frameIndex counts from 0, and the label counts from 1 and also counts the capture frame. For
     * example, index 1 is the blue second frame and shows "2 / 3".
     */
    private CAProjectPainterActivity open(int frameIndex, boolean magicEraser) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CAProjectPainterActivity.class)
                .putExtra("FRAME_INDEX", frameIndex)
                .putExtra("MAGIC_ERASER", magicEraser);
        CAProjectPainterActivity activity = Robolectric.buildActivity(CAProjectPainterActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * The add-layer button opens a menu, and the "Text" item in it creates the layer.
     */
    private static void addTextLayer(Activity activity) {
        activity.findViewById(R.id.capainter_addlayer).performClick();
        tapMenuItem(activity, "Text");
    }

    @Test
    public void aTextLayerAddedToAFrameIsSavedWhenThePainterCloses() throws Exception {
        CAProjectPainterActivity activity = open(1, false);
        assertEquals("the frame itself is the first layer", 1, activity.getLayers().size());

        addTextLayer(activity);
        assertTrue(activity.getLayers().get(1) instanceof TextLayer);

        // Back writes the canvas of the frame and finishes the activity with RESULT_OK.
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The canvas file is named after the frame id. Layer 0 is the frame image and layer 1 is
        // the new text layer, so the count is 2.
        PropertyMap canvas = project.readDictionary(String.format("canvas-%s.cv2", second.getFrameId()));
        CanvasArray layers = (CanvasArray) ((PropertyMap) canvas.get("data")).get("layer");
        assertEquals(2, layers.count());
        assertEquals(PainterLayer.PainterLayerType.Text.ordinal(),
                ((CanvasValue) ((PropertyMap) layers.get(1)).get("layer-type")).intValue());

        // Opened again, the frame shows the saved layers.
        CAProjectPainterActivity again = open(1, false);
        assertEquals(2, again.getLayers().size());
        assertTrue(again.getLayers().get(1) instanceof TextLayer);
    }

    @Test
    public void openingAndClosingWithoutAChangeLeavesTheFrameAsItWas() throws Exception {
        // Takes a snapshot of every file of the second frame, so the check after close can prove
        // that none was rewritten.
        List<String> names = project.listFiles(second.getFrameId());
        List<byte[]> before = new ArrayList<>();
        for (String name : names) {
            before.add(Files.readAllBytes(project.getFile(name).toPath()));
        }

        open(1, false).onBackPressed();

        // readDictionary gives null here, meaning no canvas was written for an unchanged frame.
        assertNull(project.readDictionary(String.format("canvas-%s.cv2", second.getFrameId())));
        for (int i = 0; i < names.size(); i++) {
            // The file name is the message of the assertion, so a failure names the file that
            // changed.
            assertArrayEquals(names.get(i), before.get(i), Files.readAllBytes(project.getFile(names.get(i)).toPath()));
        }
    }

    @Test
    public void addingAndRemovingLayersUndoAndRedo() {
        CAProjectPainterActivity activity = open(1, false);
        View undo = activity.findViewById(R.id.capainter_undo);

        addTextLayer(activity);
        PainterLayer text = activity.getLayers().get(1);
        assertTrue(undo.isEnabled());

        undo.performClick();
        assertEquals(1, activity.getLayers().size());
        // Redo is called on the activity directly, with the undo view passed in as the view
        // argument.
        activity.onActionRedo(undo);
        // assertSame checks identity: redo puts back the very layer that was added, not a copy of
        // it.
        assertSame(text, activity.getLayers().get(1));

        // A tap on the selected layer in the list opens its menu.
        idle();
        GridView layerList = activity.findViewById(R.id.capainter_layergrid);
        layerList.performItemClick(layerList.getChildAt(0), 0, 0);
        tapMenuItem(activity, "Delete");
        assertEquals(1, activity.getLayers().size());

        // Undoing the delete also restores the same instance at position 1.
        undo.performClick();
        assertSame(text, activity.getLayers().get(1));
    }

    @Test
    public void layerListRowsKeepTheirHeight() {
        CAProjectPainterActivity activity = open(1, false);
        GridView layerList = activity.findViewById(R.id.capainter_layergrid);
        float density = activity.getResources().getDisplayMetrics().density;
        // Rows are 54 dp high; for example, a density of 2.0 gives 108 px.
        assertEquals(Math.round(54 * density), layerList.getChildAt(0).getHeight());
    }

    /**
     * Sends two down and up pairs, 150 ms apart, at (200, 100). Each up comes 50 ms after its
     * down, and the events go straight to the view rather than through a window.
     */
    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        for (long down : new long[] {t, t + 150}) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, 100, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 200, 100, 0));
        }
        idle();
    }

    @Test
    public void aDoubleTapEditsTheTextOnceTheThemesArePurchased() {
        CAProjectPainterActivity activity = open(1, false);
        addTextLayer(activity);
        TextLayer text = (TextLayer) activity.getLayers().get(1);
        String before = text.getText();

        // Before the purchase, the double tap leaves the text as it was.
        doubleTap(text);
        assertEquals("without the purchase the store answers", before, text.getText());

        // The purchase is reset in the finally block, so a failure here cannot leave the themes
        // bought for later tests.
        TestPurchases.setPurchased("stopmotion_moviethemes", true);
        try {
            doubleTap(text);
            // The text editor is found as the latest dialog, and its field is found by the current
            // text of the layer.
            AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText field = (EditText) find(editor.getWindow().getDecorView(), withText(before));
            field.setText("Hello there");
            // Only the positive button applies the new text to the layer.
            editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals("Hello there", text.getText());
        } finally {
            TestPurchases.setPurchased("stopmotion_moviethemes", false);
        }
    }

    /**
     * Sends a down at the start, four moves at each quarter of the way, and an up at the end. The
     * coordinates are floats: 100, 50 to 160, 80 moves through (115, 57.5), (130, 65), (145, 72.5)
     * and (160, 80).
     */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 4, fromY + (toY - fromY) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
    }

    /** x of the first point of the first stroke, as a share of the canvas width. */
    private static double firstStrokeX(DrawLayer drawing) {
        // The path through the map is "strokes", then the first stroke, then "points", then the
        // first point, then its first element, which is x.
        PropertyMap stroke = (PropertyMap) ((CanvasArray) drawing.toMap().get("strokes")).get(0);
        CanvasArray point = (CanvasArray) ((CanvasArray) stroke.get("points")).get(0);
        return ((CanvasValue) point.get(0)).doubleValue();
    }

    @Test
    public void strokesDrawnOnADrawingLayerMoveWithTheMoveToolAsOneUndoStep() {
        // The drawing layer is added only with the paint purchase, which the finally block removes
        // again.
        TestPurchases.setPurchased("stopmotion_paint", true);
        try {
            CAProjectPainterActivity activity = open(1, false);
            activity.findViewById(R.id.capainter_addlayer).performClick();
            tapMenuItem(activity, "Add Drawing");
            DrawLayer drawing = (DrawLayer) activity.getLayers().get(1);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.capainter_draw_tools).getVisibility());

            drag(drawing, 100, 50, 160, 80);
            double drawnX = firstStrokeX(drawing);
            // A stroke that starts at 100 px is stored as 100 divided by the width of the layer.
            assertEquals(100.0 / drawing.getWidth(), drawnX, 1e-6);

            // With the move tool on, a drag of 32 px to the right shifts the stroke by 32 / width,
            // and y stays the same.
            activity.findViewById(R.id.capainter_btnmove).performClick();
            drag(drawing, 200, 100, 232, 100);
            assertEquals(drawnX + 32.0 / drawing.getWidth(), firstStrokeX(drawing), 1e-6);

            // A single undo brings the stroke back to where it was drawn, even though the move was
            // made of four move events.
            activity.findViewById(R.id.capainter_undo).performClick();
            assertEquals(drawnX, firstStrokeX(drawing), 1e-6);
        } finally {
            TestPurchases.setPurchased("stopmotion_paint", false);
        }
    }

    @Test
    public void cancelInTheFormatPanelPutsTheLayerBackAndDoneKeepsTheChange() {
        CAProjectPainterActivity activity = open(1, false);
        addTextLayer(activity);
        TextLayer text = (TextLayer) activity.getLayers().get(1);

        activity.findViewById(R.id.capainter_btnformat).performClick();
        idle();
        ViewGroup panel = activity.findViewById(R.id.capainter_currentSettingsView);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The colour is changed on the layer itself while the panel is open. Cancel must then put
        // back the starting white.
        text.setTextColor("#00ff00");
        panel.findViewById(R.id.configurationview_cancelbtn).performClick();
        idle();
        // Colours are compared as parsed ints, so how the colour string is written does not
        // matter.
        assertEquals(Color.WHITE, Color.parseColor(text.getTextColor()));

        activity.findViewById(R.id.capainter_btnformat).performClick();
        idle();
        text.setTextColor("#00ff00");
        // Done keeps the green that was set while the panel was open.
        panel.findViewById(R.id.configurationview_donebtn).performClick();
        idle();
        assertEquals(Color.GREEN, Color.parseColor(text.getTextColor()));
    }

    /** Opens Format on its vertical alignment tab. */
    private static ViewGroup openVerticalAlignment(Activity activity) {
        activity.findViewById(R.id.capainter_btnformat).performClick();
        idle();
        ViewGroup panel = activity.findViewById(R.id.capainter_currentSettingsView);
        ((TabLayout) panel.findViewById(R.id.tab_layout)).getTabAt(3).select();
        idle();
        return panel;
    }

    @Test
    public void verticalAlignmentMovesTheTextToTheChosenEdgeAndIsSavedWithTheFrame() {
        CAProjectPainterActivity activity = open(1, false);
        addTextLayer(activity);
        // A top padding above 0 shows that the text view is centred vertically.
        TextView text = (TextView) find(activity.getLayers().get(1), v -> v instanceof TextView);
        assertTrue("centred at first", text.getTotalPaddingTop() > 0);

        ViewGroup panel = openVerticalAlignment(activity);
        EditorFixtures.tapItem(panel, 2); // Align Top
        // Aligning to the top removes all of the top padding.
        assertEquals(0, text.getTotalPaddingTop());
        panel.findViewById(R.id.configurationview_cancelbtn).performClick();
        idle();
        assertTrue("Cancel centres it again", text.getTotalPaddingTop() > 0);

        EditorFixtures.tapItem(openVerticalAlignment(activity), 3); // Align Bottom
        // The panel is found by the same id and reused. Done and then back save the frame, so the
        // next open can read the alignment.
        panel.findViewById(R.id.configurationview_donebtn).performClick();
        activity.onBackPressed();

        // A new painter on the same frame shows the layer loaded from the saved canvas, aligned to
        // the bottom.
        text = (TextView) find(open(1, false).getLayers().get(1), v -> v instanceof TextView);
        assertEquals(0, text.getTotalPaddingBottom());
    }

    @Test
    public void nextFrameSavesTheFrameAndKeepsTheUndoButtonFollowing() throws Exception {
        CAProjectPainterActivity activity = open(0, false);
        addTextLayer(activity);

        // Next saves the canvas of frame 0, as the file check below shows, and moves the painter
        // to index 1.
        activity.findViewById(R.id.capainter_next).performClick();
        idle();

        assertEquals("2 / 3", ((TextView) activity.findViewById(R.id.capainter_labelframe)).getText().toString());
        assertTrue(project.getFile(String.format("canvas-%s.cv2", first.getFrameId())).exists());
        // Index 1 is the last image. The frame after it is the capture frame, so next is disabled.
        assertFalse("the frame after the last image is the capture frame", activity.findViewById(R.id.capainter_next).isEnabled());

        View undo = activity.findViewById(R.id.capainter_undo);
        // After the move, undo starts disabled even though a layer was added on the previous
        // frame. It is enabled again only by a change to this frame.
        assertFalse(undo.isEnabled());
        addTextLayer(activity);
        assertTrue(undo.isEnabled());
    }

    /** Picks the frame at this position in the frame chooser panel and closes it with done. */
    private static void chooseFrame(Activity activity, int position) {
        // Measured and laid out by hand at 1000 x 200, because a RecyclerView that has never been
        // laid out has no view holders, and findViewHolderForAdapterPosition would give null.
        ViewGroup panel = activity.findViewById(R.id.capainter_currentSettingsView);
        RecyclerView frames = (RecyclerView) find(panel, v -> v instanceof RecyclerView);
        frames.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        frames.layout(0, 0, 1000, 200);
        frames.findViewHolderForAdapterPosition(position).itemView.performClick();
        panel.findViewById(R.id.configurationview_donebtn).performClick();
        idle();
    }

    @Test
    public void theFrameLabelOpensAnotherFrameOfTheProject() {
        CAProjectPainterActivity activity = open(1, false);

        // A tap on the frame label opens the frame chooser in the settings panel.
        activity.findViewById(R.id.capainter_labelframe).performClick();
        idle();
        chooseFrame(activity, 0);

        // Choosing position 0 moves the painter to the first frame, and next works again.
        assertEquals("1 / 3", ((TextView) activity.findViewById(R.id.capainter_labelframe)).getText().toString());
        assertTrue(activity.findViewById(R.id.capainter_next).isEnabled());
    }

    @Test
    public void theCleanSlateMasksWithTheChosenFrame() {
        // With the magic eraser on, layer 0 is an ImageLayer that serves as the clean slate.
        CAProjectPainterActivity activity = open(1, true);
        ImageLayer slate = (ImageLayer) activity.getLayers().get(0);
        // The old bitmap is kept so that its replacement can be checked by identity.
        Bitmap previous = slate.image;

        activity.findViewById(R.id.capainter_btncleanslate).performClick();
        idle();
        chooseFrame(activity, 0);

        assertTrue("the chosen frame was drawn into the clean slate", slate.image != previous);
        // The painter stays on the second frame; the chosen frame is used only as the mask.
        assertEquals("2 / 3", ((TextView) activity.findViewById(R.id.capainter_labelframe)).getText().toString());
    }

    @Test
    public void theMagicEraserMasksTheFrameWithThePreviousOneAndWritesNoLayers() throws Exception {
        CAProjectPainterActivity activity = open(1, true);

        // The frame image plus a drawing layer; the layer menu is hidden and the clean slate
        // button is shown.
        assertEquals(2, activity.getLayers().size());
        assertTrue(activity.getLayers().get(1) instanceof DrawLayer);
        assertEquals(View.GONE, activity.findViewById(R.id.capainter_layermenu).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.capainter_btncleanslate).getVisibility());

        // The frame's images are rendered again from the canvas.
        for (String name : project.listFiles(second.getFrameId())) {
            // Each delete must succeed, so that the check after back proves the files were written
            // again.
            assertTrue(project.getFile(name).delete());
        }
        activity.onBackPressed();

        // Back renders the frame's files again but writes no canvas dictionary.
        assertFalse(project.listFiles(second.getFrameId()).isEmpty());
        assertNull(project.readDictionary(String.format("canvas-%s.cv2", second.getFrameId())));
    }
}
