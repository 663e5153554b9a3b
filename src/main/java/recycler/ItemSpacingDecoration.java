package recycler;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds horizontal and vertical space around each item of a carousel. The first and last items get
 * half the carousel's width outside them, so that either end can scroll to the centre (as
 * CACaruselView.alignToOffset places position 0).
 */
public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int horizontal;
    private final int vertical;

    public ItemSpacingDecoration(int horizontal, int vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int edge = parent.getWidth() / 2;
        // The adapter's count, not the state's: an insert's pre-layout still counts the old items.
        outRect.set(position == 0 ? edge : horizontal, vertical,
                position == parent.getAdapter().getItemCount() - 1 ? edge : horizontal, vertical);
    }
}
