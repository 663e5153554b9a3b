/*
 * Builds a tooltip view from a Builder: a LinearLayout that holds the caller's content view and an
 * ArrowView, with the arrow placed on the side given by the gravity. The constructor copies the
 * Builder's values, then builds the root layout once. The anchor and content are held through
 * WeakReference, so their getters return null once those views are collected. Offset, animated and
 * cancelable are only stored here, for whatever code positions and shows the root.
 */
package tooltip;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

public class Tooltip {

    private int size;
    private int gravity;
    private View root;
    private boolean animated;
    private boolean cancelable;
    private int offset;
    private int color;
    private ArrowView arrow;

    private WeakReference<View> anchor;

    /**
     * The setters must run before createLayout, which reads content, gravity, size and color.
     */
    private Tooltip(Builder builder) {
        setContent(builder.content);
        setGravity(builder.gravity);
        setOffset(builder.offset);
        this.color = builder.color;
        setSize(builder.size);
        setAnchor(builder.anchor);
        setRoot(createLayout(builder.context));

        setAnimated(builder.animated);
        setCancelable(builder.cancelable);
    }

    /**
     * With a horizontal gravity the arrow is size by 2*size and the row is horizontal; otherwise
     * it is 2*size by size and the column is vertical. For example, size 10 with LEFT gives a
     * 10x20 arrow after the content. With gravity 0, the else branch runs, but neither side check
     * adds the arrow.
     */
    public View createLayout(Context context) {

        LinearLayout layout = new LinearLayout(context);

        if (Gravity.isVertical(gravity)) {
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        arrow = new ArrowView(context, color, gravity);

        if (Gravity.isHorizontal(gravity)) {
            arrow.setLayoutParams(new ViewGroup.LayoutParams(size, size * 2));
            layout.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            arrow.setLayoutParams(new ViewGroup.LayoutParams(size * 2, size));
            layout.setOrientation(LinearLayout.VERTICAL);
        }

        // For RIGHT or BOTTOM the arrow goes first, to the left of or above the content, with its
        // tip pointing away from the content.
        if ((gravity & Gravity.RIGHT) == Gravity.RIGHT || (gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            layout.addView(arrow);
        }

        // Content must be set before build(), since addView rejects a null child. It keeps its own
        // width (a vertical bubble's default would match the arrow's), with the arrow at its middle.
        layout.setGravity(Gravity.CENTER);
        layout.addView(content.get(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if ((gravity & Gravity.LEFT) == Gravity.LEFT || (gravity & Gravity.TOP) == Gravity.TOP) {
            layout.addView(arrow);
        }

        return layout;
    }
    /**
     * Returns null if the anchor was never set, was null, or has been collected.
     */
    public View getAnchor() {
        return anchor != null ? anchor.get() : null;
    }

    public View getContent() {
        return content != null ? content.get() : null;
    }

    public boolean isAnimated() {
        return animated;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setAnchor(View anchor) {
        this.anchor = new WeakReference<>(anchor);
    }

    private WeakReference<View> content;

    /**
     * Built once by the constructor; changing gravity, size or content later does not rebuild it.
     */
    public View getRoot() {
        return root;
    }


    public void setOffset(int offset) {
        this.offset = offset;
    }

    /** Distance between the arrow tip and the anchor. */
    public int getOffset() {
        return offset;
    }

    public void setContent(View content) {
        this.content = new WeakReference<View>(content);
    }

    public int getGravity() {
        return gravity;
    }

    /**
     * Only changes the field; the existing root and arrow keep the layout they were built with.
     */
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setRoot(View root) {
        this.root = root;
    }

    public ArrowView getArrow() {
        return arrow;
    }

    /**
     * Each build creates a new Tooltip and a new layout around the same content view. Since a view
     * can have only one parent, one content view can serve only one built tooltip.
     */
    public static class Builder {

        private Context context;
        private View content;
        private int size;
        private int offset;
        private int color;
        /**
         * 0 means no side; see createLayout for how that is handled.
         */
        private int gravity = 0;
        private View anchor;
        private boolean animated = false;
        private boolean cancelable;

        public Builder(Context context) {

            this.context = context;
        }

        public Builder content(View v) {
            this.content = v;
            return this;
        }

        public Builder size(int size) {
            this.size = size;
            return this;
        }

        public Builder offset(int offset) {
            this.offset = offset;
            return this;
        }

        /** Colour of the arrow; the content draws its own background. */
        public Builder color(int color) {
            this.color = color;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder anchor(View v) {
            this.anchor = v;
            return this;
        }

        public Tooltip build() {

            return new Tooltip(this);
        }
    }
}
