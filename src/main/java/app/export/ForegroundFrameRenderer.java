/*
 * Builds each export frame with the inherited frame image producer, then, when needed, draws it
 * onto a fresh bitmap. The project's foreground image is stretched over the whole frame, and a
 * black layer is laid on top whose opacity is the fade for the frame's position. The foreground is
 * loaded once, at the size of the first frame rendered.
 */
package app.export;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import app.media.Size2;
import com.welvilin.stopmotionstudio.frameeditor.FrameImageProducer;
import stopmotion.project.Frame;
import stopmotion.project.Project;

public class ForegroundFrameRenderer extends FrameImageProducer
{
    private Bitmap  foregroundBitmap    = null;
    /**
     * Nonzero turns the foreground on; the value is read from the project only once, in the
     * constructor.
     */
    private int     foregroundEnabled;

    public ForegroundFrameRenderer(Project project)
    {
        super(project);
        foregroundEnabled = project.getForeground();
    }

    public Bitmap renderFrame(Frame frame, ImageProducerType type, Size2 size, int frameIndex, int frameCount)
    {
        Bitmap bitmap = super.produce(frame, type, size);

        // If loadImage gives null, the load is tried again on the next frame.
        if(foregroundEnabled != 0 && foregroundBitmap == null)
        {
            foregroundBitmap = project.loadImage("foreground.png", size);
        }

        float fade      = super.computeFade(frameIndex, frameCount);
        if(foregroundBitmap != null || fade > 0)
        {
            Bitmap finalBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            Canvas canvas = new Canvas(finalBitmap);
            canvas.drawBitmap(bitmap, 0, 0, null);
            if (foregroundBitmap != null)
            {
                Rect sourceRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                canvas.drawBitmap(foregroundBitmap, null, sourceRect, null);
            }
            if (fade > 0)
            {
                Paint paint = new Paint();
                paint.setColor(Color.BLACK);
                // Example: a fade of 0.5 gives an alpha of 127, a half-dark frame.
                paint.setAlpha((int) (fade * 255.0));
                canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paint);
            }
            // The producer's bitmap is recycled and the composite is returned in its place. With
            // no foreground and no fade, the producer's bitmap is returned untouched.
            bitmap.recycle();
            bitmap = finalBitmap;
        }

        return bitmap;
    }
}
