/*
 * Fetches one JPEG preview frame per isCompleted call, decodes it and passes the Bitmap to the
 * callback, or null on failure. It then measures the frame rate over pairs of calls to pick the
 * next request size. pScale stays between 0 and 8, stepping down below 5 fps and up above 6 fps.
 */
package app.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.media.AppLogger;
import app.media.Size2;
import remotecamera2.RemoteCameraDevice;

import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class PreviewTask extends JsonFetchTask {

    private int pScale;
    private int frames;
    private long nsStartTime;
    private final CommandCallback<Bitmap> bitmapCallback;

    public PreviewTask(RemoteCameraDevice source, String baseUrl, CommandCallback<Bitmap> callback) {
        super(source, baseUrl, null);
        this.bitmapCallback = callback;
    }

    @Override
    public boolean isCompleted() {
        try {
            // Each scale step adds a quarter of the base size: pScale 0 requests 640x360, 4 gives
            // 1280x720 and 8 gives 1920x1080.
            var ps = (pScale * 0.25) + 1;
            var size = new Size2(640 * ps, 360 * ps);
            // %f writes six decimals, so the query reads
            // Width=640.000000&Height=360.000000&Format=JPG.
            var parameter = String.format(Locale.US, "Width=%f&Height=%f&Format=%s", size.getWidth(), size.getHeight(), "JPG");
            var imageURL = String.format("%s%s%s", baseUrl, "/preview?", parameter);
            URL url = new URL(imageURL);
            URLConnection con = url.openConnection();
            con.setConnectTimeout(3000);
            con.setReadTimeout(3000);
            try (var inputStream = con.getInputStream()) {
                var image = BitmapFactory.decodeStream(inputStream);
                if (bitmapCallback != null) bitmapCallback.accept(image);
            }
        } catch (Exception e) {
            AppLogger.logException(e);
            if (bitmapCallback != null) bitmapCallback.accept(null);
            return false;
        }
        // Timing restarts every two frames. For example, 150 ms between the first and second frame
        // gives ms = 150 / 1 = 150 and fps ≈ 6.7, which steps the scale up.
        if (frames == 0) {
            // Stores a millisecond reading taken from System.nanoTime, so the later difference is
            // in milliseconds.
            nsStartTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
        }
        frames++;
        if (frames == 2) {
            var ns = (float) (TimeUnit.NANOSECONDS.toMillis(System.nanoTime()) - nsStartTime);
            var ms = ((double) ns / (frames - 1));
            var fps = 1000.0 / ms;
            AppLogger.logErrorf("AVG(ms): %.0f ms FPS: %.0f Scale: %d", ms, fps, pScale);
            frames = 0;
            // Between 5 and 6 fps neither branch runs; e.g. 250 ms per frame gives 4 fps and steps
            // the scale down by one.
            if (fps < 5 && pScale != 0) {
                pScale = pScale-1;
                AppLogger.logErrorf("Frame rate to low. Switch to p%d.", pScale);
            }
            if (fps > 6 && pScale != 8) {
                pScale = pScale+1;
                AppLogger.logErrorf("Frame rate ok. Switch to p%d.", pScale);
            }
        }
        return true;
    }

    @Override
    public String getKey() {
        return "GetPreview";
    }
}
