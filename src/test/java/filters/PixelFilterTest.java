/*
 * Tests pixel filters by wrapping a bitmap in a PixelBuffer, applying the filter and taking
 * commitPixels. It also checks FilterHelper effects, chosen by number, on single-colour bitmaps.
 * Expected colours are worked out from the weights and steps given in the comments.
 */
package filters;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.media.FilterHelper;

@RunWith(RobolectricTestRunner.class)
public class PixelFilterTest {

    private static Bitmap filter(PixelFilter filter, Bitmap input) {
        // The output bitmap comes from commitPixels, and the grayscale test confirms the input
        // bitmap is left unchanged.
        PixelBuffer buffer = new PixelBuffer(input);
        filter.apply(buffer);
        return buffer.commitPixels();
    }

    @Test
    public void grayscaleWeighsGreenMost() {
        Bitmap input = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
        input.setPixel(0, 0, Color.RED);
        input.setPixel(1, 0, Color.GREEN);
        input.setPixel(2, 0, Color.BLUE);

        Bitmap out = filter(new GrayscaleFilter(), input);

        // (77, 151, 28) * 255 >> 8
        assertEquals(Color.rgb(76, 76, 76), out.getPixel(0, 0));
        // Green is 151 * 255 = 38505, and shifting right by 8 gives 150. Red gives 19635 >> 8 =
        // 76, and blue gives 7140 >> 8 = 27.
        assertEquals(Color.rgb(150, 150, 150), out.getPixel(1, 0));
        assertEquals(Color.rgb(27, 27, 27), out.getPixel(2, 0));
        assertEquals("the input is left as it was", Color.RED, input.getPixel(0, 0));
    }

    @Test
    public void verticalMirrorFlipsTheRows() {
        Bitmap input = Bitmap.createBitmap(1, 4, Bitmap.Config.ARGB_8888);
        input.eraseColor(Color.BLACK);
        input.setPixel(0, 1, Color.WHITE);

        Bitmap out = filter(new VerticalMirrorFilter(), input);

        // Row y reads row height - 1 - y: row 2 reads row 1.
        assertEquals(Color.WHITE, out.getPixel(0, 2));
        // Row 3 reads row 4 - 1 - 3 = 0, which is black.
        assertEquals(Color.BLACK, out.getPixel(0, 3));
    }

    @Test
    public void colourEffectsKeepEachChannelInItsOwnByte() {
        Bitmap black = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        Bitmap white = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        // applyFilter takes a bitmap and an effect number and returns a bitmap. Each check samples
        // one pixel of a uniform 4 x 4 input.
        FilterHelper effects = new FilterHelper();

        // Negative boost: black turns white, then red and green go 20 up and blue 20 down.
        assertEquals(Color.rgb(255, 255, 235), effects.applyFilter(black, 6).getPixel(1, 1));
        // Palette: the top of the tables is red.
        assertEquals(Color.RED, effects.applyFilter(white, 5).getPixel(1, 1));
        // Quadrant palette: the top-left quadrant's warm tables turn white yellow.
        assertEquals(Color.YELLOW, effects.applyFilter(white, 8).getPixel(0, 0));
    }
}
