/*
 * Makes programmatic smooth scrolls in a horizontal RecyclerView stop with the target item
 * centred, then shifted back by a fraction of one item width. updateOffset must run before
 * smoothScrollToPosition. It records that fraction and the width of the first laid-out child in
 * two fields. The inner scroller reads those fields when it computes the distance to scroll.
 */
package com.welvilin.stopmotionstudio.ui.carusel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class CACaruselLayoutManager extends LinearLayoutManager {

    /**
     * Fraction of an item width that is subtracted from the centring distance. CACaruselView
     * passes the part after the decimal point of a non-negative offset, so from there it is at
     * least 0 and below 1.
     */
    float offsetFactor = 0.0f;
    /**
     * Width in pixels of the first attached child at the last updateOffset call. It is 0 until
     * then, which also makes the offset term 0.
     */
    int itemWidth = 0;

    private class CenterSmoothScroller extends LinearSmoothScroller {

        CenterSmoothScroller(Context context) { super(context); }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {

            int scrollVector = getHorizontalSnapPreference();
            // With no known direction the span is rebuilt back from its end edge. When scrolling
            // forward it is rebuilt from its start edge. In both cases the child centre is taken
            // over itemWidth pixels.
            if (scrollVector == 0) {
                viewStart = viewEnd - itemWidth;
            }
            if (scrollVector > 0) {
                if ((viewEnd - viewStart) != itemWidth) {
                    viewEnd = viewStart + itemWidth;
                }
            }
            int center = boxStart + (boxEnd - boxStart) / 2;
            int child = viewStart + (viewEnd - viewStart) / 2;
            // The cast truncates: a factor of 0.25 with width 201 gives 50, not 50.25.
            int offset = (int)(itemWidth * offsetFactor);
            return center - child - offset;
        }
    }

    public CACaruselLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CACaruselLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                       int position) {
        // A new scroller is made per call, and it reads itemWidth and offsetFactor when it
        // computes the distance.
        RecyclerView.SmoothScroller smoothScroller = new CenterSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    /**
     * Stores the fraction used by the next smooth scroll. If getChildAt(0) is null, neither itemWidth nor
     * offsetFactor changes, so the previous fraction stays.
     */
    public void updateOffset(float offset) {
        View view = getChildAt(0);
        if (view == null) {
            return;
        }

        itemWidth = view.getWidth();
        offsetFactor = offset;
    }

}
