/*
 * Handles the crop screen's callbacks. Import passes the URIs to the picker's client listener if
 * one is set, and back pops the crop screen. Both reach the picker through the CropListener and
 * AlbumListener chain.
 */
package app.imagepicker;

import android.net.Uri;

import java.util.ArrayList;

class ImageSelectListener implements ImageChooserView.ImageListener {
    final CropListener cropListener;

    @Override
    public void onImport(ArrayList<Uri> uris) {
        if (cropListener.albumListener.imagePickerView.listener != null) {
            cropListener.albumListener.imagePickerView.listener.onSelected(uris);
        }
    }

    final CropView cropView;

    ImageSelectListener(CropListener cropListener, CropView cropView) {
        super();
        this.cropListener = cropListener;
        this.cropView = cropView;
    }

    @Override
    public void onBack() {
        cropListener.albumListener.imagePickerView.popView(cropView);
    }
}
