/*
 * Mirrors the left half of the image onto the right half, folding the picture about its vertical
 * centre line. apply copies the pixel array, then for each target pixel asks horizontalFoldSource
 * for a source column and reads that pixel from the copy.
 */
package filters;

import app.media.FocusPoint;
import app.media.Size2;

public class HorizontalFoldFilter implements PixelFilter {
    /**
     * Columns up to half the width map to themselves, and columns past it map to width minus
     * column. For example, width 10 sends column 6 to 4 and column 9 to 1, while column 5 stays.
     */
    private FocusPoint horizontalFoldSource(int dstX, int dstY, Size2 dstSize) {
        double srcX = dstX;

        if (dstX > (dstSize.getWidth() / 2.0)) {
            srcX = dstSize.getWidth() - dstX;
        }

        return new FocusPoint(srcX, dstY);
    }

    @Override
    public void apply(PixelBuffer buf) {
        int[] pixels = buf.getPixels();

        int[] buf2 = new int[pixels.length];
        System.arraycopy(pixels, 0, buf2, 0, pixels.length);

        int w = buf.getWidth();
        int h = buf.getHeight();
        Size2 imageSize = new Size2(w, h);

        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                FocusPoint pt = horizontalFoldSource(j, i, imageSize);
                int xx = (int) pt.getX();
                int yy = (int) pt.getY();

                int src = yy * w + xx;
                int target = i * w + j;
                pixels[target] = buf2[src];
            }
        }
    }
}
