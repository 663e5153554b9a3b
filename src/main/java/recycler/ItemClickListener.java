package recycler;

import android.view.View;

/**
 * Taps on the items of a recycler view; a listener overrides the gestures it handles.
 */
public interface ItemClickListener {
    void onItemClick(View view, int position);

    default void onItemLongClick(View view, int position) {
    }

    default void onItemDoubleTap(View view, int position) {
    }
}
