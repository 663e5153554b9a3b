/*
 * Pixelates the image in place by giving every pixel the colour of the top-left pixel of the
 * square block it lies in. The block is 16 pixels wide for images wider than 1000 pixels, and 8
 * otherwise.
 */
package filters;

import app.media.FocusPoint;

public class MosaicFilter implements PixelFilter {
    private FocusPoint mosaicSource(int x, int y, int squareSize) {
        // Integer division rounds down to the start of the block, so size 8 maps (13, 20) to (8,
        // 16).
        double srcX = (x / squareSize) * squareSize;
        double srcY = (y / squareSize) * squareSize;
        return new FocusPoint(srcX, srcY);
    }

    @Override
    public void apply(PixelBuffer buf) {
        int[] pixels = buf.getPixels();
        int w = buf.getWidth();
        int h = buf.getHeight();

        int squareSize;
        if (w > 1000) {
            squareSize = 16;
        } else {
            squareSize = 8;
        }

        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                FocusPoint pt = MosaicFilter.this.mosaicSource(j, i, squareSize);
                int xx = (int) pt.getX();
                int yy = (int) pt.getY();
                int src = yy * w + xx;
                int target = i * w + j;
                // No copy is needed here. A block's corner pixel is visited before the rest of its
                // block and copies itself unchanged.
                pixels[target] = pixels[src];
            }
        }
    }
}
