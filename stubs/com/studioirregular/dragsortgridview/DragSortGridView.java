// Stand-in (stubs/): a small working replacement for the drag-sort grid library, which is not served.
package com.studioirregular.dragsortgridview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * Stand-in for the drag-sort grid library, which is not served here: a GridView whose items are
 * reordered by a long press and a drag. On release over another item the listener gets the display
 * positions the item moved from and to; the owner moves its data and refreshes the grid.
 */
public class DragSortGridView extends GridView {

    /** Told when a dragged item is dropped on another position. */
    public interface OnReorderingListener {
        void onReordering(int from, int to);
    }

    private OnReorderingListener reorderingListener;
    private int dragPosition = INVALID_POSITION;
    private View dragView;

    public DragSortGridView(Context context) {
        this(context, null);
    }

    public DragSortGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(this::startDrag);
    }

    public void setOnReorderingListener(OnReorderingListener listener) {
        this.reorderingListener = listener;
    }

    private boolean startDrag(AdapterView<?> parent, View view, int position, long id) {
        dragPosition = position;
        dragView = view;
        dragView.setAlpha(0.5f);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragPosition != INVALID_POSITION || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_UP: {
                int target = pointToPosition((int) ev.getX(), (int) ev.getY());
                int from = dragPosition;
                endDrag();
                if (target != INVALID_POSITION && target != from && reorderingListener != null) {
                    reorderingListener.onReordering(from, target);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
            default:
                break;
        }
        return true;
    }

    private void endDrag() {
        if (dragView != null) {
            dragView.setAlpha(1.0f);
        }
        dragView = null;
        dragPosition = INVALID_POSITION;
    }
}
