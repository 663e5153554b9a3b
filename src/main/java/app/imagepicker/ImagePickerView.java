/*
 * Hosts the image picker as a stack of views on PickerBase. It starts with an album chooser and
 * sets up the chain of listeners that pushes the image chooser and crop screens on top. The client
 * listener receives either the final URI list or a cancel.
 */
package app.imagepicker;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import java.util.ArrayList;

import picker.PickerBase;

public class ImagePickerView extends PickerBase {

    protected ImagePickerListener listener;

    /**
     * The listener for the image picker.
     */
    public interface ImagePickerListener {
        /**
         * Called when the user selects an array of Uri's.
         */
        void onSelected(ArrayList<Uri> uris);

        /**
         * Called when the user cancel the actions in the AlbumChooserView.
         */
        void onCancel();
    }

    /**
     * Reports teardown as a cancel when a listener is set.
     */
    @Override
    protected void release() {
        if (this.listener != null) {
            this.listener.onCancel();
        }
    }

    public ImagePickerView(Context context, AttributeSet attrs, Boolean multiSelection, final Boolean isVideo) {
        super(context, attrs);

        AlbumChooserView albumView = new AlbumChooserView(context, null, isVideo);
        this.pushView(albumView);

        // The album listener keeps a reference to this picker so that later screens can push and
        // pop views and reach the client listener.
        albumView.setImagePickerAlbumListener(new AlbumListener(this, context, multiSelection, isVideo));
    }

    public void setImagePickerListener(ImagePickerListener listener) {
        this.listener = listener;
    }

    public ImagePickerView(Context context, AttributeSet attrs, Boolean multiSelection) {
        // Keeps the multi-select flag as given and turns video mode off.
        this(context, attrs, multiSelection, false);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
