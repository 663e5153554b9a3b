/*
 * Maps an effect number to one of the pixel filters and runs it on the bitmap. It also turns
 * drawable resources into bitmaps, either plain or as an inverted greyscale icon. applyFilter is
 * the only instance method; the other two are static, and none keeps state between calls.
 */
package app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import filters.GrayscaleFilter;
import filters.HighlightFilter;
import filters.HorizontalFoldFilter;
import filters.HorizontalMirrorFilter;
import filters.MosaicFilter;
import filters.NegativeBoostFilter;
import filters.OrderedDitherFilter;
import filters.PaletteFilter;
import filters.PixelBuffer;
import filters.PixelFilter;
import filters.PosterizeFilter;
import filters.QuadrantPaletteFilter;
import filters.RedBlueSwapFilter;
import filters.VerticalFoldFilter;
import filters.VerticalMirrorFilter;

/**
 * Image filters by effect number (the movie effects' numbering) and icon helpers.
 */
public class FilterHelper {

    /**
     * Numbers 1 to 13 pick a filter, as in FrameImageProducer.setFilter; any other number returns
     * the bitmap unchanged. The result is a new bitmap.
     */
    public Bitmap applyFilter(Bitmap bitmap, int effectNumber) {
        // A fresh filter is built on every call, so no filter state carries over between bitmaps.
        PixelFilter filter;
        switch (effectNumber) {
            case 1: filter = new GrayscaleFilter(); break;
            case 2: filter = new HighlightFilter(); break;
            case 3: filter = new PosterizeFilter(4); break;
            case 4: filter = new RedBlueSwapFilter(); break;
            case 5: filter = new PaletteFilter(); break;
            case 6: filter = new NegativeBoostFilter(); break;
            case 7: filter = new OrderedDitherFilter(); break;
            case 8: filter = new QuadrantPaletteFilter(); break;
            case 9: filter = new MosaicFilter(); break;
            case 10: filter = new HorizontalFoldFilter(); break;
            case 11: filter = new VerticalFoldFilter(); break;
            case 12: filter = new VerticalMirrorFilter(); break;
            case 13: filter = new HorizontalMirrorFilter(); break;
            // The input object itself comes back here, not a copy, so recycling one recycles the
            // other.
            default: return bitmap;
        }
        // The filter works on the PixelBuffer, and commitPixels yields the returned bitmap.
        PixelBuffer buffer = new PixelBuffer(bitmap);
        filter.apply(buffer);
        return buffer.commitPixels();
    }

    /**
     * The drawable drawn into a bitmap of its intrinsic size (1x1 at least), or null when the
     * resource has no drawable.
     */
    public static Bitmap drawableToBitmap(Context context, int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable == null) {
            return null;
        }
        // A bitmap drawable hands back its own bitmap, which is shared with the drawable rather
        // than copied.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report −1, so the clamp gives them a 1×1 bitmap
        // instead of a failing createBitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Without bounds the drawable has no area to draw into, so they are set to the whole
        // canvas.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * A greyscale copy with the colours inverted; alpha is kept.
     */
    public static Bitmap toInvertedGrayscale(Bitmap bitmap) {
        ColorMatrix grey = new ColorMatrix();
        grey.setSaturation(0);
        // Each colour channel becomes 255 minus itself, and the last row keeps alpha.
        ColorMatrix invert = new ColorMatrix(new float[] {
                -1, 0, 0, 0, 255,
                0, -1, 0, 0, 255,
                0, 0, -1, 0, 255,
                0, 0, 0, 1, 0});
        // postConcat applies the inversion after desaturation: pure red turns into a grey of about
        // 54 (red weight 0.213), then into 201.
        grey.postConcat(invert);
        // The result is always ARGB_8888, whatever the source's config.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(grey));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }
}
