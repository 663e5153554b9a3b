/*
 * Converts camera frames into NV21 and NV21 into JPEG bytes. yuv420ToNv21 builds the NV21 array by
 * copying each plane through copyPlane. Its result, with the frame's width and height, is what
 * nv21ToJpeg expects.
 */
package app.media;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Converts camera frames in YUV_420_888 to NV21 and NV21 to JPEG.
 */
public final class YuvConverter {

    private YuvConverter() {}

    /**
     * Copies the Y plane, then the V and U samples interleaved (V first), honouring the row and
     * pixel strides of each plane.
     */
    public static byte[] yuv420ToNv21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Full-size luma plus two chroma samples per 2×2 block, with odd sizes rounded up. For
        // 640×480 this is 307200 + 2·320·240 = 460800 bytes.
        byte[] nv21 = new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
        Image.Plane[] planes = image.getPlanes();
        // The Y plane is written packed (output stride 1), so the returned position is
        // width·height, the start of the chroma area.
        int pos = copyPlane(planes[0], width, height, nv21, 0, 1);
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        // Plane 2 (V) fills the even chroma slots and plane 1 (U) the odd ones. Together they
        // produce NV21's V,U,V,U order.
        copyPlane(planes[2], chromaWidth, chromaHeight, nv21, pos, 2);
        copyPlane(planes[1], chromaWidth, chromaHeight, nv21, pos + 1, 2);
        return nv21;
    }

    private static int copyPlane(Image.Plane plane, int width, int height, byte[] out, int offset, int outStride) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        int pos = offset;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Absolute reads by row and pixel stride skip any row padding. They also work
                // whether the chroma bytes are interleaved (pixel stride 2) or packed (pixel
                // stride 1).
                out[pos] = buffer.get(row * rowStride + col * pixelStride);
                pos += outStride;
            }
        }
        return pos;
    }

    public static byte[] nv21ToJpeg(byte[] nv21, int width, int height, int quality) {
        YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole frame is compressed; quality is the JPEG quality passed to YuvImage.
        yuvImage.compressToJpeg(new Rect(0, 0, width, height), quality, out);
        return out.toByteArray();
    }
}
