/*
 * Splits the output into four quadrants, each showing the whole image at half size and recoloured
 * through its own per-channel tables. The constructor builds the four table sets once. apply
 * snapshots the pixels, picks a quadrant and a source pixel from every second row and column for
 * each target pixel, and writes the looked-up colour into the buffer's array. Each table is three
 * flat bands: channel values 0..84, 85..184 and 185..255 each map to one fixed output.
 */
package filters;

import app.media.Size2;

public class QuadrantPaletteFilter implements PixelFilter {
    /**
     * Each group of three arrays holds the red, green and blue tables for one quadrant, indexed by
     * that channel's value.
     */
    private int[] warmR;
    private int[] warmG;
    private int[] warmB;

    private int[] greenR;
    private int[] greenG;
    private int[] greenB;

    private int[] blueR;
    private int[] blueG;
    private int[] blueB;

    private int[] coolR;
    private int[] coolG;
    private int[] coolB;

    /**
     * Call order does not matter, since each method fills only its own three fields.
     */
    public QuadrantPaletteFilter() {
        warmPalette();
        greenPalette();
        bluePalette();
        coolPalette();
    }

    /**
     * Builds fresh tables and stores them in the blue fields, which apply uses for quadrant 2, the
     * bottom-left.
     */
    private void bluePalette() {
        int[] rTable = new int[256];
        int[] gTable = new int[256];
        int[] bTable = new int[256];

        int i = 0;

        for (i = 0; i < 85; i++) {
            rTable[i] = 25;
            gTable[i] = 30;
            bTable[i] = 50;
        }

        for (i = 85; i < 185; i++) {
            rTable[i] = 225;
            gTable[i] = 135;
            bTable[i] = 130;
        }

        for (i = 185; i < 256; i++) {
            rTable[i] = 160;
            gTable[i] = 200;
            bTable[i] = 230;
        }

        blueR = rTable;
        blueG = gTable;
        blueB = bTable;
    }

    /**
     * Stores its tables in the warm fields, which apply uses for quadrant 0, the top-left.
     */
    private void warmPalette() {
        int[] rTable = new int[256];
        int[] gTable = new int[256];
        int[] bTable = new int[256];

        int i = 0;

        for (i = 0; i < 85; i++) {
            rTable[i] = 255;
            gTable[i] = 0;
            bTable[i] = 0;
        }

        for (i = 85; i < 185; i++) {
            rTable[i] = 125;
            gTable[i] = 165;
            bTable[i] = 135;
        }

        for (i = 185; i < 256; i++) {
            rTable[i] = 255;
            gTable[i] = 255;
            bTable[i] = 0;
        }

        warmR = rTable;
        warmG = gTable;
        warmB = bTable;
    }

    /**
     * Stores its tables in the cool fields, which apply uses for quadrant 3, the bottom-right.
     */
    private void coolPalette() {
        int[] rTable = new int[256];
        int[] gTable = new int[256];
        int[] bTable = new int[256];

        int i = 0;

        for (i = 0; i < 85; i++) {
            rTable[i] = 20;
            gTable[i] = 10;
            bTable[i] = 255;
        }

        for (i = 85; i < 185; i++) {
            rTable[i] = 255;
            gTable[i] = 160;
            bTable[i] = 125;
        }

        for (i = 185; i < 256; i++) {
            rTable[i] = 220;
            gTable[i] = 255;
            bTable[i] = 75;
        }

        coolR = rTable;
        coolG = gTable;
        coolB = bTable;
    }

    /**
     * Stores its tables in the green fields, which apply uses for quadrant 1, the top-right.
     */
    private void greenPalette() {
        int[] rTable = new int[256];
        int[] gTable = new int[256];
        int[] bTable = new int[256];

        int i = 0;

        for (i = 0; i < 85; i++) {
            rTable[i] = 70;
            gTable[i] = 165;
            bTable[i] = 0;
        }

        for (i = 85; i < 185; i++) {
            rTable[i] = 255;
            gTable[i] = 160;
            bTable[i] = 155;
        }

        for (i = 185; i < 256; i++) {
            rTable[i] = 255;
            gTable[i] = 255;
            bTable[i] = 175;
        }

        greenR = rTable;
        greenG = gTable;
        greenB = bTable;
    }

    @Override
    public void apply(PixelBuffer buf) {
        int[] pixels = buf.getPixels();

        // The source pixel usually lies elsewhere in the image, so it must be read from this
        // snapshot; reading the live array would pick up pixels already recoloured.
        int[] buf2 = new int[pixels.length];
        System.arraycopy(pixels, 0, buf2, 0, pixels.length);

        int w = buf.getWidth();
        int h = buf.getHeight();

        Size2 imageSize = new Size2(w, h);

        // Integer halving of the width and height held in imageSize, so a width of 11 gives 5.
        int halfWidth = (int) imageSize.getWidth() / 2;
        int halfHeight = (int) imageSize.getHeight() / 2;

        int x = 0;
        int y = 0;

        int source = 0;
        int target = 0;

        int quadrant;

        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                // The checks run in order, and later ones override earlier ones on the shared
                // centre row and column. The quadrant therefore works out as 1 for columns from
                // halfWidth on, plus 2 for rows from halfHeight on. Only the top-left quadrant
                // keeps the source set by this first branch, and its else values are always
                // replaced further down.
                if (j <= halfWidth && i <= halfHeight) {
                    x = j * 2;
                    y = i * 2;
                } else {
                    x = j;
                    y = i;
                }

                // For example, with width 10 and height 8, target (7, 2) gets quadrant 1 and
                // source (4, 4), and target (2, 5) gets quadrant 2 and source (4, 2).
                if (j >= halfWidth && i <= halfHeight) {
                    x = (j - halfWidth) * 2;
                    y = i * 2;
                    quadrant = 1;
                } else {
                    quadrant = 0;
                }

                if (j <= halfWidth && i >= halfHeight) {
                    x = j * 2;
                    y = (i - halfHeight) * 2;
                    quadrant = 2;
                }

                if (j >= halfWidth && i >= halfHeight) {
                    x = (j - halfWidth) * 2;
                    y = (i - halfHeight) * 2;
                    quadrant = 3;
                }

                source = y * w + x;
                target = i * w + j;

                // Skips any pixel whose source or target index would fall past the end of the
                // array.
                if (source < pixels.length && target < pixels.length) {
                    pixels[target] = buf2[source];

                    int c = buf2[source];

                    int red = (c >> 16) & 0xff;
                    int green = (c >> 8) & 0xff;
                    int blue = (c) & 0xff;

                    // Each channel is looked up in its own table, so in quadrant 0 a source of
                    // (200, 50, 100) becomes (255, 0, 135).
                    switch (quadrant) {
                        case 0:
                            red = warmR[red];
                            green = warmG[green];
                            blue = warmB[blue];
                            break;
                        case 1:
                            red = greenR[red];
                            green = greenG[green];
                            blue = greenB[blue];
                            break;
                        case 2:
                            red = blueR[red];
                            green = blueG[green];
                            blue = blueB[blue];
                            break;
                        case 3:
                            red = coolR[red];
                            green = coolG[green];
                            blue = coolB[blue];
                            break;
                    }

                    pixels[target] = 0xff000000 | (red << 16) | (green << 8) | blue;
                }
            }
        }
    }
}
