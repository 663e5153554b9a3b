/*
 * Tests CaseSelectionView through Picker, a small subclass that ties the view to the feature id
 * "stopmotion_paint" and records the title of each item it applies. show() builds an activity,
 * makes the picker its content and fills it with one ConfigurationItem per title. The tests then
 * idle the main looper so the gallery lays out before items are tapped by adapter position. A last
 * test checks that the gallery offset of CaseSliderSelectionView follows setValue at both ends of
 * its range.
 */
package com.welvilin.stopmotionstudio.ui.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welvilin.remotecamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CaseSelectionViewTest {

    static class Picker extends CaseSelectionView {
        /**
         * A title is added only when the view applies a selection, so a refused tap leaves this
         * list unchanged.
         */
        final List<String> selected = new ArrayList<>();

        Picker(AppCompatActivity activity) {
            super(activity, null);
        }

        @Override
        protected String getFeatureID() {
            return "stopmotion_paint";
        }

        @Override
        protected void onItemSelected(ConfigurationItem item) {
            selected.add(item.getTitle());
        }

        void tap(int position) {
            // findViewHolderForAdapterPosition returns null until the gallery has laid out that
            // position, so callers idle first. The idle after the click runs any work the click
            // posted.
            gallery.findViewHolderForAdapterPosition(position).itemView.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A picker shown in an activity, with an item for each title. */
    private static Picker show(String... titles) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Picker picker = new Picker(activity);
        activity.setContentView(picker);
        List<ConfigurationItem> items = new ArrayList<>();
        for (String title : titles) {
            // The cast selects the Object constructor, so each item's data is its own title.
            ConfigurationItem item = new ConfigurationItem((Object) title);
            item.setTitle(title);
            items.add(item);
        }
        picker.setSelectionItems(items);
        return picker;
    }

    @Test
    public void aLockedItemOpensTheStoreAndTheSelectionGoesBack() {
        Picker picker = show("None", "Free", "Paid");
        shadowOf(Looper.getMainLooper()).idle();

        View lock = picker.gallery.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.lockbtn);
        // Only the lock button at position 2 is checked to be visible.
        assertEquals(View.VISIBLE, lock.getVisibility());

        picker.tap(1);
        assertEquals("the item at index 1 needs no purchase", 1, picker.selected.size());
        assertEquals("Free", ((TextView) picker.findViewById(R.id.caselectionview_itemlabel)).getText().toString());

        // Tapping the locked item opens a store dialog instead of applying the item. The label and
        // the selection then fall back to the first item, None, not to the earlier Free.
        picker.tap(2);
        assertEquals("not applied", 1, picker.selected.size());
        AlertDialog store = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(store.isShowing());
        assertEquals("None", ((TextView) picker.findViewById(R.id.caselectionview_itemlabel)).getText().toString());
        assertEquals("None", picker.getSelectedItem().getTitle());
    }
    @Test
    public void removingTheSelectedLastItemSelectsTheNewLastItem() {
        Picker picker = show("None", "Free", "Last");
        picker.setSelectedIndex(2);
        shadowOf(Looper.getMainLooper()).idle();

        // Removing the selected last item moves the selection to the new last item, at index 1.
        picker.removeItem(picker.items.get(2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Free", picker.getSelectedItem().getTitle());
    }
    @Test
    public void aSliderBringsItsFirstAndLastValuesUnderTheMarker() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CaseSliderSelectionView slider = new CaseSliderSelectionView(activity, null);
        activity.setContentView(slider);
        // A range of 0 to 4 in steps of 1 gives five values. rebuildItems runs after these fields
        // are set so the items match them.
        slider.minValue = 0;
        slider.maxValue = 4;
        slider.step = 1;
        slider.rebuildItems();
        // Checking the last value first and then the first makes the offset move in both
        // directions. Each time, the offset must match the value to within 0.05.
        for (float value : new float[]{4, 0}) {
            slider.setValue(value, false);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(value, slider.gallery.getOffset(), 0.05f);
        }
    }
}
