package com.welvilin.stopmotionstudio.painter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvilin.remotecamera.R;

import java.util.function.Predicate;

/** What the painter tests do with the views: find them, tap popover menu items, run the looper. */
public final class PainterViews {

    private PainterViews() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view in the tree, depth first, that matches. */
    static View find(View view, Predicate<View> matches) {
        if (matches.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static Predicate<View> withText(String text) {
        return v -> v instanceof TextView && text.contentEquals(((TextView) v).getText());
    }

    /** Taps the item with this title in the popover menu that is open over the painter. */
    public static void tapMenuItem(Activity activity, String title) {
        ViewGroup root = activity.findViewById(R.id.capaint_layoutroot);
        View item = find(root.getChildAt(root.getChildCount() - 1), withText(title));
        while (!item.isClickable()) {
            item = (View) item.getParent();
        }
        item.performClick();
        idle();
    }
}
