// Part of the CameraX stand-in (CameraX is not served here): the frames the stand-in camera sees.
// The system property "camerax.standin.image" names an image file that every preview frame and
// every capture delivers; without it (or when it cannot be read) the camera sees a plain grey
// frame. Frames come as JPEG images, as CameraX's still captures do.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.Image;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

public final class StandInFrames {
    public static final String IMAGE_PROPERTY = "camerax.standin.image";
    static final int GREY_WIDTH = 960;
    static final int GREY_HEIGHT = 640;

    private StandInFrames() {}

    /** The current frame as a bitmap. */
    public static Bitmap frameBitmap() {
        byte[] jpeg = jpegFrame();
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /** The current frame as JPEG bytes. */
    static byte[] jpegFrame() {
        String path = System.getProperty(IMAGE_PROPERTY);
        if (path != null && !path.isEmpty()) {
            try {
                byte[] bytes = Files.readAllBytes(new File(path).toPath());
                if (bytes.length > 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8) {
                    return bytes;
                }
                Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (decoded != null) {
                    return toJpeg(decoded);
                }
            } catch (Exception e) {
                // Falls back to the grey frame below.
            }
        }
        Bitmap grey = Bitmap.createBitmap(GREY_WIDTH, GREY_HEIGHT, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(128, 128, 128));
        return toJpeg(grey);
    }

    private static byte[] toJpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /** A new JPEG image proxy of the current frame; onClose runs when it is closed. */
    static ImageProxy newImageProxy(Runnable onClose) {
        byte[] jpeg = jpegFrame();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        Image image = new JpegImage(jpeg, bounds.outWidth, bounds.outHeight);
        return new ImageProxy() {
            @Override
            public void close() {
                image.close();
                if (onClose != null) {
                    onClose.run();
                }
            }

            @Override
            public int getFormat() {
                return ImageFormat.JPEG;
            }

            @Override
            public ImageInfo getImageInfo() {
                return () -> 0;
            }

            @Override
            public Image getImage() {
                return image;
            }
        };
    }

    private static final class JpegImage extends Image {
        private final int width;
        private final int height;
        private final Plane plane;

        JpegImage(byte[] jpeg, int width, int height) {
            this.width = width;
            this.height = height;
            this.plane = new Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(jpeg);
                }
            };
        }

        @Override
        public int getFormat() {
            return ImageFormat.JPEG;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return new Plane[] {plane};
        }

        @Override
        public void close() {}
    }
}
