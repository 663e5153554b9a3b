/*
 * Image guide whose reference picture lives in one PNG file, guides_ref_image.png, in the shared
 * "guides" directory, not in the layer's saved map. setImage writes that file and then passes the
 * bitmap on. fromMap reads the file back once per instance, scaled to the canvas.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

import app.media.AppLogger;
import app.media.MediaFileManager;
import app.media.ResolutionPresets;
import app.media.Size2;
import properties.PropertyMap;

public class GuideImageLayer extends MediaImageLayer {

    private final String imageFileName = "guides_ref_image.png";

    private boolean imageLoaded = false;
    private void loadReferenceImage() {

        // The flag is set before loading, so a failed load is not retried and later fromMap calls
        // never reload.
        if (imageLoaded) {
            return;
        }
        imageLoaded = true;
        File baseDirectory = MediaFileManager.getInstance().getSharedSubdir("guides");
        File imageFile = new File(baseDirectory, imageFileName);

        // Fills the inherited image field and view directly, bypassing this class's setImage, so
        // reading the file does not write it again.
        image = MediaFileManager.getInstance().loadScaledBitmap(
                imageFile.getPath(),
                canvasSize );

        imageView.setImageBitmap(image);
    }

    public GuideImageLayer(Context context, Size2 canvasSize) {
        super(context, canvasSize);
    }

    @Override
    public void fromMap(PropertyMap data) {
        super.fromMap(data);
        loadReferenceImage();
    }

    @Override
    public void setImage(Bitmap bitmap) {
        File baseDirectory = MediaFileManager.getInstance().getSharedSubdir("guides");
        File imageFileName = new File(baseDirectory, this.imageFileName);

        try {
            // The file is saved at the full-HD preset whatever the canvas size. A save failure is
            // only logged, and the bitmap is still applied in memory.
            Size2 refRes = ResolutionPresets.fullHd();
            MediaFileManager.getInstance().saveBitmapToPath(
                    bitmap,
                    Bitmap.CompressFormat.PNG,
                    refRes,
                    1.0,
                    0.0f,
                    imageFileName.getPath() );
        }
        catch (Exception e) {
            AppLogger.logException(e);
        }

        super.setImage(bitmap);
    }

    @Override
    public PainterLayerType getPainterLayerType() {
        return PainterLayerType.GuideMediaImage;
    }

    @Override
    public boolean isScalable() { return false; }
}
