/*
 * Adds a set of selected item positions to a RecyclerView adapter. The set is kept in a
 * SparseBooleanArray that holds only the positions currently selected, so its size is the selected
 * count. Toggling a position redraws that item through notifyItemChanged.
 */
package app.imagepicker;

import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private SparseBooleanArray selectedItems;

    public SelectableAdapter() {
        selectedItems = new SparseBooleanArray();
    }

    /**
     * Keys come back in ascending order, because SparseBooleanArray keeps them sorted.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    public void toggleSelection(int pos) {
        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
        } else {
            selectedItems.put(pos, true);
        }
        notifyItemChanged(pos);
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    public boolean isSelected(int pos) {
        // Builds the whole position list on each call, so the cost grows with the size of the
        // selection.
        List<Integer> items = getSelectedPositions();
        return (items.contains(pos));
    }

}
