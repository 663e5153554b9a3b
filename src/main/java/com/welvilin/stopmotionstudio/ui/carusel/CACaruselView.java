/*
 * A horizontal RecyclerView that treats its scroll state as a float offset. The integer part is
 * the adapter position of the item under the view's centre, and the fraction is how far the centre
 * lies past that item's centre. setOffset either jumps through alignToOffset or asks
 * CACaruselLayoutManager to smooth-scroll, so that layout manager must be installed for the
 * animated path. onScrolled tracks the centre item in selectedPosition and reports changes to the
 * listener.
 */
package com.welvilin.stopmotionstudio.ui.carusel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.media.AppLogger;

public class CACaruselView extends RecyclerView {

    public CACaruselView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected CaruselViewListener caruselListener = null;

    private int selectedPosition = 0;
    private boolean continuousUpdate = true;

    /**
     * With animate false it jumps and makes no listener call, and negative offsets are rejected
     * only on the animated path. If the current offset already equals the target exactly, no
     * scroll is started, so the listener is told about selectedPosition directly.
     */
    public void setOffset(float offset, boolean animate) {
        if (animate == false) {
            alignToOffset(offset);
            return;
        }
        if (offset < 0) {
            AppLogger.logErrorf("Can't scroll to offset: %f", offset);
            return;
        }

        if (getOffset() == offset) {
            if (caruselListener != null) {
                caruselListener.onItemSelected(selectedPosition);
            }
            return;
        }
        int position = (int)offset;
        CACaruselLayoutManager layoutManager = (CACaruselLayoutManager) this.getLayoutManager();
        // Example: offset 3.4 gives position 3 and fraction 0.4. The fraction must reach the
        // layout manager before the scroll starts.
        layoutManager.updateOffset(offset - position);
        this.smoothScrollToPosition(position);

    }

    /**
     * Places the item so that its centre sits at the view centre minus the fraction times the item
     * width. The first attached child's width is used for every item. Example: view 1000, item
     * 200, offset 2.25 puts item 2's start edge at 500 - 100 - 50 = 350.
     */
    public void alignToOffset(float offset) {
        View view = getChildAt(0);
        if (view == null) {
            AppLogger.logError("Carusel is not ready yet. No layout.");
            return;
        }
        int itemWidth = view.getWidth();
        int position = (int)offset;
        int x = 0;
        x = this.getWidth()/2;
        x -= itemWidth/2;
        x = x - (int)(itemWidth * (offset - position));
        if (position == 0) {
            x = -1 * itemWidth/2 - (int)(itemWidth * (offset - position));
        }
        if (position == -1) {
            AppLogger.logError("XXX");
        }
        // selectedPosition is set here so that getSelectedItemPosition reflects the target at
        // once, and no listener call is made.
        selectedPosition = position;
        LinearLayoutManager layoutManager = (LinearLayoutManager) this.getLayoutManager();
        layoutManager.scrollToPositionWithOffset(position, x);
    }

    /**
     * Reverse of alignToOffset. It finds the child under the centre point and subtracts, in item
     * widths, how far that child's centre lies from the view centre. Example: child 4, width 200,
     * centre 40 px right of the view centre gives 4 - 40/200 = 3.8. It returns 0 when no child is
     * under the centre.
     */
    public float getOffset() {
        int x = this.getMeasuredWidth()/2;
        int y = this.getMeasuredHeight()/2;

        View view = this.findChildViewUnder(x, y);
        if (view == null) {
            return 0;
        }
        // Return the position as float
        float position = this.getChildAdapterPosition(view);
        float dx = view.getX() + (view.getWidth()/2) - x;
        position = position - (dx / view.getWidth());
        return position;
    }

    public int getSelectedItemPosition() {
        // A negative value is stored back as 0, so later reads also see 0.
        if (selectedPosition < 0) {
            AppLogger.logError("Selected item is out of range. Set back to 0 for now.");
            selectedPosition = 0;
        }
        return selectedPosition;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);

        int x = this.getMeasuredWidth()/2;
        int y = this.getMeasuredHeight()/2;
        View view = this.findChildViewUnder(x, y);
        int position = this.getChildAdapterPosition(view);
        // -1 is RecyclerView.NO_POSITION, and in that case selectedPosition keeps its old value.
        if (position == -1) {
            AppLogger.logError("XXX");
            return;
        }
        // selectedPosition follows the scroll while a child lies under the centre. The listener
        // fires only on a change and only while continuousUpdate is on.
        if (position != selectedPosition) {
            selectedPosition = position;

            if (continuousUpdate) {
                if (caruselListener != null) {
                    caruselListener.onItemSelected(position);
                }
            }

        }
    }

    public void setCaruselViewListener(CaruselViewListener listener) {
        caruselListener = listener;
    }

    /**
     * When this is off, onScrolled still updates selectedPosition but skips the listener. The
     * unchanged-offset case of setOffset calls the listener regardless.
     */
    public void setContinousUpdate(boolean c) {
        continuousUpdate = c;
    }

    public interface CaruselViewListener {
        void onItemSelected(int index);
    }

}
