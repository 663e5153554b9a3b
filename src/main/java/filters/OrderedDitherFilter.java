/*
 * Reduces the image to a few gray levels by ordered dithering. The constructor builds a 4x4
 * threshold matrix and lookup tables that give, for each value 0..255, its lower output level and
 * a threshold. apply compares that threshold with the matrix cell picked by the pixel's row and
 * column to choose between that level and the next. Neighbouring pixels therefore round
 * differently, so shades between levels show up as patterns.
 */
package filters;

public class OrderedDitherFilter implements PixelFilter {
    private int matrixRows = 4;
    private int matrixCols = 4;
    private int levels = 4;

    /**
     * When false, the three channels are averaged and dithered as one gray value; when true, each
     * channel is dithered separately.
     */
    private boolean perChannel = false;

    private int[] bayerMatrix;
    private int[] levelValues;

    private int[] levelIndices;
    private int[] thresholds;

    public OrderedDitherFilter() {
        // Each value 0..15 appears once, one per cell of the 4x4 matrix.
        int[] matrixValues = {
                0, 14, 3, 13,
                11, 5, 8, 6,
                12, 2, 15, 1,
                7, 9, 4, 10
        };

        bayerMatrix = new int[matrixValues.length];
        for (int i = 0; i < matrixValues.length; i++) {
            bayerMatrix[i] = matrixValues[i];
        }

        int matrixSize = bayerMatrix.length;
        // Rows and columns come from the square root of the table length, so the 16 entries give
        // 4, replacing the field defaults.
        matrixRows = matrixCols = (int) Math.sqrt(matrixSize);
        int thresholdMatrixSum = 1 + (matrixRows * matrixCols);

        levelValues = new int[levels];
        for (int i = 0; i < levels; i++) {
            // With 4 levels this gives 0, 85, 170 and 255.
            levelValues[i] = 255 * i / (levels - 1);
        }

        levelIndices = new int[256];
        thresholds = new int[256];

        for (int i = 0; i < 256; i++) {
            // For example, value 100 has level index 300/256 = 1 and threshold 100*17/256 = 6, so
            // apply outputs 170 where the matrix cell is below 6 and 85 elsewhere. A level index
            // is at most 2, so the +1 lookup reaches at most index 3.
            levelIndices[i] = (levels - 1) * i / 256;
            thresholds[i] = i * thresholdMatrixSum / 256;
        }
    }

    @Override
    public void apply(PixelBuffer buf) {
        int[] pixels = buf.getPixels();

        for (int i = 0; i < buf.getHeight(); i++) {
            int rowOffset = buf.getWidth() * i;

            for (int j = 0; j < buf.getWidth(); j++) {
                int index = rowOffset + j;
                int p = pixels[index];

                int red = (p >> 16) & 0xff;
                int green = (p >> 8) & 0xff;
                int blue = p & 0xff;

                // Taking the row and column modulo the matrix size tiles the matrix across the
                // image.
                int x = j % matrixCols;
                int y = i % matrixRows;

                int index2d = y * matrixCols + x;
                int thresholdValue = bayerMatrix[index2d];

                if (perChannel) {
                    red = (thresholds[red] > thresholdValue) ? levelValues[levelIndices[red] + 1] : levelValues[levelIndices[red]];
                    green = (thresholds[green] > thresholdValue) ? levelValues[levelIndices[green] + 1] : levelValues[levelIndices[green]];
                    blue = (thresholds[blue] > thresholdValue) ? levelValues[levelIndices[blue] + 1] : levelValues[levelIndices[blue]];
                } else {
                    int avg = (red + green + blue) / 3;
                    red = (thresholds[avg] > thresholdValue) ? levelValues[levelIndices[avg] + 1] : levelValues[levelIndices[avg]];

                    green = red;
                    blue = red;
                }

                int a = 0xff000000;
                pixels[index] = a | (blue << 16) | (green << 8) | red;
            }
        }
    }
}
