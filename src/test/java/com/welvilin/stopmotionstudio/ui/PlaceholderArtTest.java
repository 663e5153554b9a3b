package com.welvilin.stopmotionstudio.ui;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.welvilin.remotecamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;
import java.util.Map;

/** The placeholder art shows: a button with no text of its own carries a tile with a word. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaceholderArtTest {

    @Test
    public void theEditorsPlayAndPauseImagesShowATileWithAWord() {
        assertTileWithWord(R.drawable.ic_play_white);
        assertTileWithWord(R.drawable.ic_ios_pause);
    }

    /** Two opaque colours, each on a good share of the pixels: the tile and its word. */
    private static void assertTileWithWord(int drawableId) {
        Context context = RuntimeEnvironment.getApplication();
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 48, 48);
        drawable.draw(new Canvas(bitmap));
        Map<Integer, Integer> opaque = new HashMap<>();
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.alpha(pixel) == 255) {
                    opaque.merge(pixel, 1, Integer::sum);
                }
            }
        }
        long large = opaque.values().stream().filter(count -> count > 48 * 48 / 50).count();
        assertTrue(context.getResources().getResourceEntryName(drawableId) + " shows a tile and a word", large >= 2);
    }
}
