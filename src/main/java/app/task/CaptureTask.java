/*
 * Requests a still image of the given dimensions from the remote camera's capture endpoint,
 * buffers the whole response, and decodes it to a Bitmap. It then turns the image upright
 * according to its EXIF orientation and passes it to the bitmap callback. The base URL comes from
 * JsonFetchTask, but no JSON callback is passed, so results are reported only through
 * isCompleted's return value and the bitmap, which is null on failure.
 */
package app.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import app.media.AppLogger;
import app.media.Size2;
import remotecamera2.RemoteCameraDevice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class CaptureTask extends JsonFetchTask {
    CommandCallback<Bitmap> bitmapCallback;
    Size2 size;

    public CaptureTask(RemoteCameraDevice source, String baseUrl, Size2 size, CommandCallback<Bitmap> callback) {
        super(source, baseUrl, null);
        this.bitmapCallback = callback;
        this.size = size;
    }

    @Override
    public boolean isCompleted() {
        // The casts truncate toward zero, so a size of 1920.7 by 1080.2 becomes the query
        // Width=1920&Height=1080.
        int width = (int) size.getWidth();
        int height = (int) size.getHeight();
        String path = String.format(Locale.US, "Width=%d&Height=%d", width, height);
        try {
            URL url = new URL(baseUrl + "/capture?" + path);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            int bufferSize = 16 * 1024;
            byte[] buffer = new byte[bufferSize];
            int len;
            try {
                while ((len = is.read(buffer, 0, bufferSize)) != -1) {
                    byteBuffer.write(buffer, 0, len);
                }
            } finally {
                is.close();
            }
            // The body is held in memory so the same bytes can be read twice, once for pixels and
            // once for EXIF.
            byte[] allPixels = byteBuffer.toByteArray();

            ByteArrayInputStream in = new ByteArrayInputStream(allPixels);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // Without this rewind to the start, ExifInterface would see only what decodeStream
            // left unread.
            in.reset();
            ExifInterface exif = new ExifInterface(in);
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            AppLogger.logError("Exif: " + orientation);

            boolean rotate = false;

            Matrix matrix = new Matrix();
            // Only pure rotations are handled; flipped or transposed orientations fall through and
            // the image is passed on unrotated.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = true;
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = true;
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = true;
                    matrix.postRotate(270);
                    break;
            }

            if (rotate)
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            if (bitmapCallback != null) bitmapCallback.accept(bitmap);
        } catch (Exception e) {
            AppLogger.logException(e);
            if (bitmapCallback != null) bitmapCallback.accept(null);
            return false;
        }
        return true;
    }

    @Override
    public String getKey() {
        return "Capture";
    }
}
