/*
 * Flips the image left to right. apply snapshots the pixels, maps every target pixel through
 * horizontalMirrorSource to its source column and copies from the snapshot into the buffer's own
 * array.
 */
package filters;

import app.media.FocusPoint;
import app.media.Size2;

public class HorizontalMirrorFilter implements PixelFilter {
    private FocusPoint horizontalMirrorSource(int dstX, int dstY, Size2 dstSize) {
        // Subtracting 1 keeps the result in 0..width-1, so width 10 sends column 0 to 9 and column
        // 9 to 0.
        double srcX = dstSize.getWidth() - 1 - dstX;
        return new FocusPoint(srcX, dstY);
    }

    @Override
    public void apply(PixelBuffer buf) {

        int[] pixels = buf.getPixels();

        // Reading from this copy is needed because writing in place would overwrite left-half
        // pixels before the right half reads them.
        int[] buf2 = new int[pixels.length];
        System.arraycopy(pixels, 0, buf2, 0, pixels.length);

        int w = buf.getWidth();
        int h = buf.getHeight();
        Size2 imageSize = new Size2(w, h);

        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                FocusPoint pt = horizontalMirrorSource(j, i, imageSize);
                int xx = (int) pt.getX();
                int yy = (int) pt.getY();
                int src = yy * w + xx;
                int target = i * w + j;
                // This keeps the read and the write inside the array.
                if ((src < pixels.length) && (target < pixels.length)) {
                    pixels[target] = buf2[src];
                }
            }
        }
    }
}
