package com.welvilin.stopmotionstudio.painter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.frameeditor.FrameImageProducer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.media.SyncObjectRegistry;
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
        project.getFrameList().insertFramesAt(Arrays.asList(first, second), Arrays.asList(0, 1));
        FrameImageProducer producer = new FrameImageProducer(project);
        producer.renderAllTypes(filled(Color.RED), 0, first);
        producer.renderAllTypes(filled(Color.BLUE), 0, second);
        project.save();
        SyncObjectRegistry.getInstance().put("CAProject", project);
    }

    private static Bitmap filled(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private CAProjectPainterActivity open(int frameIndex, boolean magicEraser) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CAProjectPainterActivity.class)
                .putExtra("FRAME_INDEX", frameIndex)
                .putExtra("MAGIC_ERASER", magicEraser);
        CAProjectPainterActivity activity = Robolectric.buildActivity(CAProjectPainterActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the item with this title in the popover menu that is open over the painter. */
    private static void tapMenuItem(Activity activity, String title) {
        ViewGroup root = activity.findViewById(R.id.capaint_layoutroot);
        View item = find(root.getChildAt(root.getChildCount() - 1), title);
        while (!item.isClickable()) {
            item = (View) item.getParent();
        }
        item.performClick();
        idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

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

        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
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
    public void addingAndRemovingLayersUndoAndRedo() {
        CAProjectPainterActivity activity = open(1, false);
        View undo = activity.findViewById(R.id.capainter_undo);

        addTextLayer(activity);
        PainterLayer text = activity.getLayers().get(1);
        assertTrue(undo.isEnabled());

        undo.performClick();
        assertEquals(1, activity.getLayers().size());
        activity.onActionRedo(undo);
        assertSame(text, activity.getLayers().get(1));

        // A tap on the selected layer in the list opens its menu.
        idle();
        GridView layerList = activity.findViewById(R.id.capainter_layergrid);
        layerList.performItemClick(layerList.getChildAt(0), 0, 0);
        tapMenuItem(activity, "Delete");
        assertEquals(1, activity.getLayers().size());

        undo.performClick();
        assertSame(text, activity.getLayers().get(1));
    }

    @Test
    public void nextFrameSavesTheFrameAndKeepsTheUndoButtonFollowing() throws Exception {
        CAProjectPainterActivity activity = open(0, false);
        addTextLayer(activity);

        activity.findViewById(R.id.capainter_next).performClick();
        idle();

        assertEquals("2 / 3", ((TextView) activity.findViewById(R.id.capainter_labelframe)).getText().toString());
        assertTrue(project.getFile(String.format("canvas-%s.cv2", first.getFrameId())).exists());
        assertFalse("the frame after the last image is the capture frame", activity.findViewById(R.id.capainter_next).isEnabled());

        View undo = activity.findViewById(R.id.capainter_undo);
        assertFalse(undo.isEnabled());
        addTextLayer(activity);
        assertTrue(undo.isEnabled());
    }

    @Test
    public void theMagicEraserMasksTheFrameWithThePreviousOneAndWritesNoLayers() throws Exception {
        CAProjectPainterActivity activity = open(1, true);

        assertEquals(2, activity.getLayers().size());
        assertTrue(activity.getLayers().get(1) instanceof DrawLayer);
        assertEquals(View.GONE, activity.findViewById(R.id.capainter_layermenu).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.capainter_btncleanslate).getVisibility());

        // The frame's images are rendered again from the canvas.
        for (String name : project.listFiles(second.getFrameId())) {
            assertTrue(project.getFile(name).delete());
        }
        activity.onBackPressed();

        assertFalse(project.listFiles(second.getFrameId()).isEmpty());
        assertNull(project.readDictionary(String.format("canvas-%s.cv2", second.getFrameId())));
    }
}
