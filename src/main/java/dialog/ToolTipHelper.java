/*
 * Wraps a ToolTipLayout to show help bubbles. show styles a TextView, wraps it in a Tooltip
 * anchored to the view and adds it to the layout, and hide dismisses every tooltip at once. The
 * layout's dismiss callback is installed once, in the constructor, and forwards to whichever
 * listener is set at that moment.
 */
package dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ryanharter.android.tooltips.ToolTipLayout;

import tooltip.Tooltip;

/**
 * Help tips: show() puts a text bubble with an arrow beside an anchor view in the tooltip layout.
 * Gravity START, END, TOP or BOTTOM is the side of the anchor the bubble sits on.
 */
public class ToolTipHelper {

    public interface OnDismissListener {
        void onDismiss();
    }

    /**
     * The bubble background and the arrow use the same colour, so they read as one shape.
     */
    private static final int TIP_COLOR = 0xff333333;

    private final Activity activity;
    private final ToolTipLayout layout;
    private OnDismissListener dismissListener;

    public ToolTipHelper(Activity activity, ToolTipLayout layout) {
        this.activity = activity;
        this.layout = layout;
        // The listener field is read only when the layout fires, so it may be set or replaced
        // after construction; with none set, the dismissal is ignored.
        layout.setOnDismissListener(() -> {
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
        });
    }

    public boolean isShowing() {
        return layout.hasTooltips();
    }

    public void hide() {
        layout.dismissAll();
    }

    public void setOnDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
    }

    public void show(View anchor, String text, int gravity) {
        // Nothing is shown for a missing anchor, or for one that is invisible or gone.
        if (anchor == null || anchor.getVisibility() != View.VISIBLE) {
            return;
        }
        // START and END become LEFT or RIGHT according to the layout's direction; in a
        // right-to-left layout START becomes RIGHT.
        int absolute = Gravity.getAbsoluteGravity(gravity, layout.getLayoutDirection());
        TextView content = new TextView(activity);
        content.setText(text);
        content.setTextColor(Color.WHITE);
        content.setMaxWidth(dp(220));
        int pad = dp(8);
        content.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(TIP_COLOR);
        background.setCornerRadius(dp(6));
        content.setBackground(background);
        Tooltip tooltip = new Tooltip.Builder(activity)
                .anchor(anchor)
                .content(content)
                .gravity(absolute)
                .size(dp(8))
                .color(TIP_COLOR)
                .offset(dp(2))
                .build();
        layout.addTooltip(tooltip);
    }

    /**
     * Converts dp to pixels and truncates the result; at density 2, dp(8) gives 16.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
    }
}
