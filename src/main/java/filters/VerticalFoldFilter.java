/*
 * Mirrors the top half of the image onto the bottom half, folding it about its horizontal centre
 * line. apply copies the pixels and fills each target from the copy at the row that
 * verticalFoldSource returns.
 */
package filters;

import app.media.FocusPoint;
import app.media.Size2;

public class VerticalFoldFilter implements PixelFilter {
    private FocusPoint verticalFoldSource(int dstX, int dstY, Size2 dstSize) {
        // Rows up to half the height keep their own row, and rows past it use height minus row.
        // For example, height 8 sends row 5 to 3 and row 7 to 1, while row 4 stays.
        double srcY = dstY;

        if (dstY > (dstSize.getHeight() / 2.0)) {
            srcY = dstSize.getHeight() - dstY;
        }

        return new FocusPoint(dstX, srcY);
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
                FocusPoint pt = verticalFoldSource(j, i, imageSize);
                int xx = (int) pt.getX();
                int yy = (int) pt.getY();
                int src = yy * w + xx;
                int target = i * w + j;
                pixels[target] = buf2[src];
            }
        }
    }
}
