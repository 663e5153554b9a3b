/*
 * Tests for the guide editor, launched the way the frame editor opens it, with a previewFrameRect
 * extra of 320 x 180. The guides live in one shared file under the "guides" subdirectory of
 * MediaFileManager, holding a root map whose "data" map has a "layer" array. The first test writes
 * a 5 x 5 grid into that file, opens the editor, hides the guide through its menu, presses back
 * and reads the file again to check what was saved. The other tests delete the file first and
 * check the empty start, the label and the zoom toggle.
 */
package com.welvilin.stopmotionstudio.painter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.welvilin.stopmotionstudio.painter.PainterViews.idle;
import static com.welvilin.stopmotionstudio.painter.PainterViews.tapMenuItem;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.welvilin.remotecamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.media.MediaFileManager;
import app.media.Size2;
import properties.CanvasArray;
import properties.CanvasValue;
import properties.PropertyMap;

/** The guide editor as the frame editor opens it: over the preview's rectangle. */
@RunWith(RobolectricTestRunner.class)
public class CAAnimationGuideEditorActivityTest {

    /**
     * The same shared file is used by every test; a test that needs no saved guides deletes it
     * before opening the editor.
     */
    private final File guidesFile = new File(MediaFileManager.getInstance().getSharedSubdir("guides"), "guides.dp3");

    /**
     * Builds the activity with setup(), which runs it through create and resume, then idles so
     * that pending work on the main thread finishes before the test looks at the views.
     */
    private static CAAnimationGuideEditorActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CAAnimationGuideEditorActivity.class)
                .putExtra("previewFrameRect", new Rect(0, 0, 320, 180));
        CAAnimationGuideEditorActivity activity = Robolectric.buildActivity(CAAnimationGuideEditorActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Walks from root to "data", then "layer", then the element at this index. If the file has any
     * other shape, a cast fails with ClassCastException, or a missing key fails with a
     * NullPointerException.
     */
    private static PropertyMap guide(File file, int index) throws Exception {
        PropertyMap root = MediaFileManager.getInstance().loadDictionaryFile(file);
        return (PropertyMap) ((CanvasArray) ((PropertyMap) root.get("data")).get("layer")).get(index);
    }

    @Test
    public void aGuideHiddenInTheEditorIsSavedToTheSharedGuides() throws Exception {
        // A 5 x 5 grid saved earlier.
        GridGuideLayer grid = new GridGuideLayer(RuntimeEnvironment.getApplication(), new Size2(960.0, 540.0));
        grid.setRowsAndColumns(5);
        // The structure built here, root to "data" to a one-element "layer" array, is the same
        // path that guide() reads back.
        CanvasArray layers = new CanvasArray(1);
        layers.set(0, grid.toMap());
        PropertyMap data = new PropertyMap();
        data.put("layer", layers);
        PropertyMap root = new PropertyMap();
        root.put("data", data);
        MediaFileManager.getInstance().saveDictionary(root, guidesFile.getPath());

        CAAnimationGuideEditorActivity activity = open();
        // The editor loaded exactly the one saved guide, and kept its 5 rows and columns.
        assertEquals(1, activity.getLayers().size());
        assertEquals(5, ((GridGuideLayer) activity.getLayers().get(0)).getRowsAndColumns());

        // A tap on the selected guide in the list opens its menu; guides offer hide and delete.
        GridView list = activity.findViewById(R.id.capainter_layergrid);
        list.performItemClick(list.getChildAt(0), 0, 0);
        tapMenuItem(activity, "Hide");

        // Back saves the guides and finishes the activity with RESULT_OK, as the checks below
        // expect.
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        PropertyMap saved = guide(guidesFile, 0);
        // The layer type is stored as the ordinal of the enum, not as its name.
        assertEquals(PainterLayer.PainterLayerType.GuideGrid.ordinal(), ((CanvasValue) saved.get("layer-type")).intValue());
        assertEquals(5, ((CanvasValue) saved.get("grid-rows")).intValue());
        assertTrue(((CanvasValue) saved.get("hidden")).boolValue());
    }

    @Test
    public void withNoSavedGuidesTheBundledDefaultIsShown() {
        // The result of delete is ignored, so the test runs the same way whether or not an earlier
        // test left a file.
        guidesFile.delete();
        CAAnimationGuideEditorActivity activity = open();
        assertEquals(0, activity.getLayers().size());
        // With no guides loaded, the frame label reads "Guides".
        assertEquals("Guides", ((TextView) activity.findViewById(R.id.capainter_labelframe)).getText().toString());
    }

    @Test
    public void zoomTurnsOnWithNoGuideSelected() {
        guidesFile.delete();
        CAAnimationGuideEditorActivity activity = open();
        View zoom = activity.findViewById(R.id.capainter_zoom);
        // The zoom button switches to selected even though no guide is selected.
        zoom.performClick();
        assertTrue(zoom.isSelected());
    }
}
