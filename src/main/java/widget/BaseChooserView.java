/*
 * Lays a full-screen view over the hosting activity's content: show() follows the context's
 * wrapper chain to the Activity, adds the view to android.R.id.content at match-parent size and
 * raises it above its siblings, and dismiss() detaches it again. Having a parent is the only
 * showing state, so isShowing, show and dismiss all read getParent().
 */
package widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Full-screen chooser: show() lays it over the activity's content, dismiss() takes it off again.
 * Subclasses inflate their layout into it.
 */
public class BaseChooserView extends FrameLayout {

    public BaseChooserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Being clickable, the view takes touches on its empty areas, so they do not reach the
        // content underneath.
        setClickable(true);
    }

    public void show() {
        // A second show() while attached returns early, since adding a view that already has a
        // parent throws.
        if (getParent() != null) {
            return;
        }
        Activity activity = activityOf(getContext());
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        bringToFront();
    }

    public void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    public boolean isShowing() {
        return getParent() != null;
    }

    protected static Activity activityOf(Context context) {
        // Unwraps ContextWrapper layers until an Activity turns up; a context that ends in no
        // Activity fails at the cast below.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }
}
