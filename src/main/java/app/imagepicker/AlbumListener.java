/*
 * Handles the album list's callbacks in the image picker. Cancel forwards to the picker's listener
 * if one is set. Choosing an album pushes an image chooser for that album, built with the stored
 * multi-select and video flags, and attaches a CropListener to it.
 */
package app.imagepicker;

import android.content.Context;

class AlbumListener implements AlbumChooserView.AlbumListener {
    final ImagePickerView imagePickerView;

    @Override
    public void onCancel() {
        if (imagePickerView.listener != null) {
            imagePickerView.listener.onCancel();
        }
    }

    @Override
    public void onAlbumSelected(Album album) {
        final ImageChooserView imageViewChooser = new ImageChooserView(context, null, album, multiSelect, isVideo);
        imagePickerView.pushView(imageViewChooser);

        imageViewChooser.setImagePickerImageListener(new CropListener(this, imageViewChooser));
    }

    final Context context;
    final Boolean multiSelect;
    final Boolean isVideo;

    AlbumListener(ImagePickerView imagePickerView, Context context, Boolean multiSelect, Boolean isVideo) {
        super();
        this.imagePickerView = imagePickerView;
        this.context = context;
        this.multiSelect = multiSelect;
        this.isVideo = isVideo;
    }
}
