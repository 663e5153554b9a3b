/*
 * Flips the image upside down. For each target, apply copies from a snapshot the pixel in the same
 * column at the row that verticalMirrorSource returns.
 */
package filters;

import app.media.FocusPoint;
import app.media.Size2;

public class VerticalMirrorFilter implements PixelFilter {
    private FocusPoint verticalMirrorSource(int dstX, int dstY, Size2 dstSize) {
        // For example, height 8 maps row 2 to 5 and row 7 to 0.
        double srcY = dstSize.getHeight() - 1 - dstY;
        return new FocusPoint(dstX, srcY);
    }

    @Override
    public void apply(PixelBuffer buf) {
        int[] pixels = buf.getPixels();

        // The snapshot is needed because writing in place would overwrite the top rows before the
        // bottom rows read them.
        int[] buf2 = new int[pixels.length];
        System.arraycopy(pixels, 0, buf2, 0, pixels.length);

        int w = buf.getWidth();
        int h = buf.getHeight();
        Size2 imageSize = new Size2(w, h);

        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                FocusPoint pt = verticalMirrorSource(j, i, imageSize);
                int xx = (int) pt.getX();
                int yy = (int) pt.getY();

                int src = yy * w + xx;
                int target = i * w + j;
                // Row 0 maps to srcY = h - 1, so every source index stays inside the array and no
                // row is skipped.
                if (src < pixels.length && target < pixels.length) {
                    pixels[target] = buf2[src];
                }
            }
        }
    }
}
