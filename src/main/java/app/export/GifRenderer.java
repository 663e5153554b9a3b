/*
 * Writes the project's timeline frames into one GIF file in the render folder, unless
 * isOutputValid accepts the existing file. renderGif renders each frame with the movie filter,
 * scales it to the option size and passes its pixels to writeFrame. This happens after writeHeader
 * and before the trailer byte. writeFrame bins the pixels and asks medianCut for a palette and a
 * bin-to-index lookup. It then writes the control block, the descriptor and the colour table,
 * followed by the LZW data. Cancellation returns null, and errors land in the inherited error
 * field.
 */
package app.export;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.media.AppLogger;
import app.media.CodedException;
import app.media.Localizer;
import app.media.MediaFileManager;
import app.media.ResolutionPresets;
import app.media.Size2;
import com.welvilin.stopmotionstudio.frameeditor.FrameImageProducer;
import stopmotion.project.Frame;
import stopmotion.project.Project;

/**
 * Renders the timeline as a looping animated GIF (GIF89a). Each frame gets its own colour table
 * of at most 256 colours, found by median cut, and its pixels are compressed by LzwEncoder.
 */
public class GifRenderer extends BaseRenderer
{
    /**
     * Only the first task of the varargs is rendered.
     */
    @Override
    protected String doInBackground(RenderTask... params)
    {
        RenderTask renderTask = params[0];
        return renderGif(renderTask.getProject(), renderTask.getOption());
    }

    @Override
    public List<ExportFormat> getOptions()
    {
        List<ExportFormat> options = new ArrayList<ExportFormat>();
        // The single GIF option is fixed at the sd360 preset size.
        options.add(new ExportFormat(Localizer.translate("Animated GIF"), ResolutionPresets.sd360(), "gif", "image.gif"));
        return options;
    }

    private String renderGif(Project project, ExportFormat format)
    {
        try
        {
            String outputFileName = String.format("%s.%s",
                    MediaFileManager.getInstance().sanitizeFileName(project.getName()),
                    format.getExtension());
            File outputFile = new File(getRenderFolder(project), outputFileName);

            // A previously rendered file that isOutputValid accepts is returned without
            // re-encoding.
            if (isOutputValid(format, outputFile.getPath(), project))
            {
                return outputFile.getPath();
            }

            ForegroundFrameRenderer frameRenderer = new ForegroundFrameRenderer(project);
            frameRenderer.setFilter(project.getMovieFilter());
            List<Frame> frames = timelineFrames(project);
            int width = (int) format.getSize().getWidth();
            int height = (int) format.getSize().getHeight();
            // Clamping to at least 1 keeps the delay division below from dividing by zero when the
            // project reports 0 fps.
            int fps = Math.max(1, project.getFps());

            OutputStream os = new BufferedOutputStream(new FileOutputStream(outputFile));
            try
            {
                writeHeader(os, width, height);
                for (int i = 0; i < frames.size(); i++)
                {
                    if (isCancelled())
                    {
                        return null;
                    }
                    if (listener != null && (i % 10) == 0)
                    {
                        publishProgress((float) i / frames.size());
                    }

                    Bitmap bitmap = frameRenderer.renderFrame(frames.get(i),
                            FrameImageProducer.ImageProducerType.ImageProducerTypeFrame, format.getSize(), i, frames.size());
                    // A frame that fails to render is left out, so the GIF has no image for it.
                    if (bitmap == null)
                    {
                        continue;
                    }
                    // extractThumbnail scales and centre-crops to exactly width × height, which
                    // getPixels below needs because it reads that full area.
                    if (bitmap.getWidth() != width || bitmap.getHeight() != height)
                    {
                        bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height);
                    }
                    int[] argb = new int[width * height];
                    bitmap.getPixels(argb, 0, width, 0, 0, width, height);
                    // The pixels are already copied, so the bitmap's memory is freed at once
                    // instead of being held per frame.
                    bitmap.recycle();

                    // Delays are in hundredths of a second; rounding the running time keeps the
                    // movie's length when 100 / fps is not whole.
                    int delay = Math.round((i + 1) * 100f / fps) - Math.round(i * 100f / fps);
                    // At 12 fps the delays run 8, 9, 8, 8, 9, 8, … (8.33, 16.67, 25, … rounded,
                    // minus the previous value) and sum to exactly 100 over 12 frames.
                    writeFrame(os, argb, width, height, delay);
                }
                // 0x3B is the GIF trailer that ends the data stream; it is written only after
                // every frame.
                os.write(0x3B);
            }
            finally
            {
                // Closes the file on cancel or failure as well.
                os.close();
            }
            return outputFile.getPath();
        }
        catch (CodedException ex)
        {
            error = ex;
        }
        catch (Exception ex)
        {
            AppLogger.logException(ex);
            error = new CodedException(ex.getLocalizedMessage(), "CAGIFRenderer", 88, ex);
        }
        return null;
    }

    /**
     * Writes a little-endian 16-bit value, the byte order GIF uses for sizes and delays; bits
     * above 16 are dropped.
     */
    private static void writeShort(OutputStream os, int value) throws IOException
    {
        os.write(value & 0xff);
        os.write((value >> 8) & 0xff);
    }

    /**
     * Signature, logical screen without a global colour table, and the loop-forever extension.
     */
    private static void writeHeader(OutputStream os, int width, int height) throws IOException
    {
        os.write("GIF89a".getBytes("US-ASCII"));
        writeShort(os, width);
        writeShort(os, height);
        // Packed screen field: no global colour table and a colour resolution of 8 bits, so every
        // frame must carry its own table.
        os.write(0x70);
        // Background colour index 0, then a pixel aspect ratio of 0, meaning none is given.
        os.write(0);
        os.write(0);

        // Application extension introducer and label, then the length 11 of the identifier that
        // follows.
        os.write(new byte[]{0x21, (byte) 0xff, 0x0b});
        os.write("NETSCAPE2.0".getBytes("US-ASCII"));
        // A 3-byte sub-block with id 1 and loop count 0 (repeat forever), then the block
        // terminator.
        os.write(new byte[]{0x03, 0x01, 0x00, 0x00, 0x00});
    }

    private static void writeFrame(OutputStream os, int[] argb, int width, int height, int delay) throws IOException
    {
        // Pixels are binned to 5 bits a channel for the histogram and the lookup.
        int[] keys = new int[argb.length];
        for (int i = 0; i < argb.length; i++)
        {
            int c = argb[i];
            // Moves the top 5 bits of red, green and blue into a 15-bit key: 0xFF8040 gives 31, 16
            // and 8, so the key is 31·1024 + 16·32 + 8 = 32264.
            keys[i] = ((c >> 9) & 0x7c00) | ((c >> 6) & 0x03e0) | ((c >> 3) & 0x001f);
        }
        // Has one entry per possible 15-bit key; medianCut fills only the occupied ones.
        int[] lookup = new int[32768];
        int[] palette = medianCut(keys, lookup);

        // Finds the smallest depth, at least 1, with 2^depth ≥ palette size: 200 colours give
        // depth 8, and 3 colours give depth 2.
        int depth = 1;
        while ((1 << depth) < palette.length)
        {
            depth++;
        }

        // Graphic control: no disposal, the delay, no transparency.
        os.write(new byte[]{0x21, (byte) 0xf9, 0x04, 0x04});
        writeShort(os, delay);
        // Transparent colour index, ignored because the flag is off, then the block terminator.
        os.write(0);
        os.write(0);

        // Image descriptor with a local colour table of 2^depth entries.
        os.write(0x2c);
        writeShort(os, 0);
        writeShort(os, 0);
        writeShort(os, width);
        writeShort(os, height);
        // Sets the local colour table flag; the low three bits hold depth − 1, which declares a
        // table of 2^depth entries.
        os.write(0x80 | (depth - 1));
        // Entries past the palette stay black, so the table has exactly the size the descriptor
        // declares.
        byte[] table = new byte[3 << depth];
        for (int i = 0; i < palette.length; i++)
        {
            table[i * 3]     = (byte) (palette[i] >> 16);
            table[i * 3 + 1] = (byte) (palette[i] >> 8);
            table[i * 3 + 2] = (byte) palette[i];
        }
        os.write(table);

        byte[] indexed = new byte[keys.length];
        for (int i = 0; i < keys.length; i++)
        {
            indexed[i] = (byte) lookup[keys[i]];
        }
        new LzwEncoder(width, height, indexed, depth).encode(os);
    }

    /**
     * Reads one 5-bit channel of a key: shift 10 for red, 5 for green and 0 for blue.
     */
    private static int channel(int key, int shift)
    {
        return (key >> shift) & 0x1f;
    }

    /**
     * Splits the occupied colour bins into at most 256 boxes, each time halving (by pixel count)
     * the most populated box along its widest channel. Fills lookup (bin → palette index) and
     * returns the palette as RGB, each entry the weighted mean of its box.
     */
    private static int[] medianCut(int[] keys, int[] lookup)
    {
        int[] histogram = new int[32768];
        for (int key : keys)
        {
            histogram[key]++;
        }
        // bins lists the occupied keys in ascending order, and count says how many there are.
        int[] bins = new int[32768];
        int count = 0;
        for (int key = 0; key < histogram.length; key++)
        {
            if (histogram[key] > 0)
            {
                bins[count++] = key;
            }
        }

        // Boxes are ranges of bins: starts[i] .. starts[i + 1].
        List<int[]> boxes = new ArrayList<int[]>();
        boxes.add(new int[]{0, count});
        // Scratch space shared by all splits; each split touches only its own box's range.
        long[] sortKeys = new long[count];
        while (boxes.size() < 256)
        {
            int[] best = null;
            long bestPixels = 0;
            for (int[] box : boxes)
            {
                // A one-bin box can't be split. Among the rest, the box with the most pixels wins,
                // and the first one wins on ties.
                if (box[1] - box[0] < 2)
                {
                    continue;
                }
                long pixels = 0;
                for (int i = box[0]; i < box[1]; i++)
                {
                    pixels += histogram[bins[i]];
                }
                if (pixels > bestPixels)
                {
                    bestPixels = pixels;
                    best = box;
                }
            }
            // No box can be split any more: there are fewer distinct bins than the limit, so each
            // bin gets its own palette entry.
            if (best == null)
            {
                break;
            }

            int shift = widestChannel(bins, best[0], best[1]);
            for (int i = best[0]; i < best[1]; i++)
            {
                // Puts the channel value above the 15-bit key, so one long sort orders by that
                // channel and then by key; the mask below recovers the key.
                sortKeys[i] = ((long) channel(bins[i], shift) << 15) | bins[i];
            }
            Arrays.sort(sortKeys, best[0], best[1]);
            long half = 0;
            // split starts at best[0] + 1 and the loop stops before best[1] − 1, so both halves
            // keep at least one bin.
            int split = best[0] + 1;
            for (int i = best[0]; i < best[1]; i++)
            {
                bins[i] = (int) (sortKeys[i] & 0x7fff);
            }
            for (int i = best[0]; i < best[1] - 1; i++)
            {
                half += histogram[bins[i]];
                split = i + 1;
                // Stops at the first bin where the left part holds half the pixels. Counts 5, 1, 4
                // (total 10) split after the first bin, giving boxes of 5 and 5 pixels.
                if (half * 2 >= bestPixels)
                {
                    break;
                }
            }
            // Appends the upper half and shrinks the chosen box in place, since best is the same
            // array held in boxes.
            boxes.add(new int[]{split, best[1]});
            best[1] = split;
        }

        // GIF's smallest colour table has 2 entries, so a one-colour image still gets two, the
        // spare one black.
        int[] palette = new int[Math.max(2, boxes.size())];
        for (int b = 0; b < boxes.size(); b++)
        {
            int[] box = boxes.get(b);
            long r = 0, g = 0, bl = 0, n = 0;
            for (int i = box[0]; i < box[1]; i++)
            {
                int key = bins[i];
                int weight = histogram[key];
                // Scales a 5-bit level to 0..255 (31 → 255, 16 → 131); the weighted sums give the
                // box's mean colour.
                r += weight * (channel(key, 10) * 255 / 31);
                g += weight * (channel(key, 5) * 255 / 31);
                bl += weight * (channel(key, 0) * 255 / 31);
                n += weight;
                // Every bin of the box maps to this box's palette index.
                lookup[key] = b;
            }
            // n is 0 only for the single empty box of an image without pixels; that entry stays
            // black.
            if (n > 0)
            {
                palette[b] = (int) ((r / n) << 16 | (g / n) << 8 | (bl / n));
            }
        }
        return palette;
    }

    /**
     * Returns the shift of the channel with the widest value range in bins[from..to). On equal
     * ranges red wins over green, and green over blue, because only a strictly larger range
     * replaces the choice.
     */
    private static int widestChannel(int[] bins, int from, int to)
    {
        int bestShift = 10;
        int bestRange = -1;
        for (int shift = 10; shift >= 0; shift -= 5)
        {
            int min = 31, max = 0;
            for (int i = from; i < to; i++)
            {
                int v = channel(bins[i], shift);
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
            if (max - min > bestRange)
            {
                bestRange = max - min;
                bestShift = shift;
            }
        }
        return bestShift;
    }
}
