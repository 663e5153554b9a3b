/*
 * Supplies the Glide transition used when picker thumbnails load.
 */
package app.transition;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

/**
 * The transition the picker thumbnails appear with.
 */
public class ImageTransitions {

    public static TransitionOptions<?, ? super Drawable> defaultTransition() {
        // Returns a new cross-fade option for drawables each time it is called.
        return DrawableTransitionOptions.withCrossFade();
    }
}
