/*
 * Stand-in for com.ryanharter.android.tooltips.ToolTipLayout, which no repository here serves.
 * Written from the app's callers: an overlay that places tooltip.Tooltip views beside their
 * anchors; while tips show, a tap on it dismisses them all.
 */
package com.ryanharter.android.tooltips;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import tooltip.Tooltip;

public class ToolTipLayout extends RelativeLayout {

    public interface OnDismissListener {
        void onDismiss();
    }

    private final List<Tooltip> tooltips = new ArrayList<>();
    private OnDismissListener dismissListener;

    public ToolTipLayout(Context context) {
        super(context);
    }

    public ToolTipLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
    }

    public List<Tooltip> getTooltips() {
        return tooltips;
    }

    public boolean hasTooltips() {
        return !tooltips.isEmpty();
    }

    /** Shows the tooltip on the side of its anchor that its gravity names. */
    public void addTooltip(Tooltip tooltip) {
        View view = tooltip.getRoot();
        tooltips.add(tooltip);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        place(tooltip, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    private void place(Tooltip tooltip, int w, int h) {
        View anchor = tooltip.getAnchor();
        if (anchor == null) {
            return;
        }
        int[] own = new int[2];
        int[] at = new int[2];
        getLocationInWindow(own);
        anchor.getLocationInWindow(at);
        int left = at[0] - own[0];
        int top = at[1] - own[1];
        int cx = left + anchor.getWidth() / 2;
        int cy = top + anchor.getHeight() / 2;
        int gravity = tooltip.getGravity();
        int offset = tooltip.getOffset();
        float x;
        float y;
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
            x = cx - w / 2f;
            y = top - h - offset;
        } else if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            x = cx - w / 2f;
            y = top + anchor.getHeight() + offset;
        } else if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            x = left - w - offset;
            y = cy - h / 2f;
        } else {
            x = left + anchor.getWidth() + offset;
            y = cy - h / 2f;
        }
        if (getWidth() > 0) {
            x = Math.max(0, Math.min(x, getWidth() - w));
        }
        if (getHeight() > 0) {
            y = Math.max(0, Math.min(y, getHeight() - h));
        }
        tooltip.getRoot().setX(x);
        tooltip.getRoot().setY(y);
    }

    /** Removes every tooltip; the dismiss listener hears of it once. */
    public void dismissAll() {
        if (tooltips.isEmpty()) {
            return;
        }
        for (Tooltip tooltip : tooltips) {
            removeView(tooltip.getRoot());
        }
        tooltips.clear();
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (tooltips.isEmpty()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            dismissAll();
        }
        return true;
    }
}
