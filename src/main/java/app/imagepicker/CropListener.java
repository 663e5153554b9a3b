/*
 * Handles the image chooser's callbacks. Back pops that chooser from the picker's stack. Import
 * pushes a crop-choice screen, or passes the URIs straight to the picker's listener when CropView
 * marks itself invalid, for example after an empty selection, an unreadable file or an image
 * already between 1.7 and 1.8 wide per unit height.
 */
package app.imagepicker;

import android.net.Uri;

import java.util.ArrayList;

class CropListener implements ImageChooserView.ImageListener {
    final AlbumListener albumListener;

    @Override
    public void onBack() {
        albumListener.imagePickerView.popView(imageChooser);
    }

    @Override
    public void onImport(final ArrayList<Uri> uris) {
        CropView cropView = new CropView(albumListener.context, null, uris, albumListener.isVideo);
        if (cropView.valid == false) {
            if (albumListener.imagePickerView.listener != null) {
                albumListener.imagePickerView.listener.onSelected(uris);
            }
            return;
        }
        // The listener is attached before the push, so taps on the crop screen already have a
        // handler.
        cropView.setImagePickerImageListener(new ImageSelectListener(this, cropView));
        albumListener.imagePickerView.pushView(cropView);
    }

    final ImageChooserView imageChooser;

    CropListener(AlbumListener albumListener, ImageChooserView imageChooser) {
        super();
        this.albumListener = albumListener;
        this.imageChooser = imageChooser;
    }
}
