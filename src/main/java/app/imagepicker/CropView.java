/*
 * Shows a preview of the first selected image or video frame twice, once for the cropped option
 * and once for the regular option, and reports the choice through the listener. The constructor
 * does all the work: it inflates the layout, decodes the preview, and sets valid to false and
 * returns early when there is nothing to choose. Callers must therefore check valid before showing
 * the view. A tap stores the crop preference and calls onImport with the full URI list, and cancel
 * calls onBack.
 */
package app.imagepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welvilin.remotecamera.R;

import java.io.IOException;
import java.util.ArrayList;

import app.media.AppLogger;
import app.media.Localizer;
import app.media.MediaFileManager;
import app.media.PreferenceStore;
import app.media.Size2;

public class CropView extends RelativeLayout {
    protected ImageChooserView.ImageListener listener;

    public void setImagePickerImageListener(ImageChooserView.ImageListener listener) {
        this.listener = listener;
    }

    /**
     * Read by the caller right after construction; false means setup stopped partway and the view
     * should not be shown.
     */
    public boolean valid = true;

    public CropView(Context context, AttributeSet attrs, final ArrayList<Uri> uris, boolean isVideo) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.caselectcroppingview, this);
        final ViewGroup root = this.findViewById(R.id.caselectcropview_root);
        Localizer.localizeViews(root);

        // Written before any early return, so an invalid view still leaves the crop preference at
        // true.
        PreferenceStore.getInstance().writeBoolean("IMAGEPICKER_CROP_IMAGES", Boolean.TRUE);

        if (uris == null || uris.size() == 0) {
            this.valid = false;
            return;
        }

        Bitmap bitmap = null;

        final Uri firstUri = uris.get(0);
        if (isVideo) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(this.getContext(), firstUri);
                // With no argument, the retriever picks a representative frame; a null result is
                // caught by the bitmap check below.
                bitmap = retriever.getFrameAtTime();
            } catch (RuntimeException e) {
                AppLogger.logException(e);
                this.valid = false;
                return;
            } finally {
                // release runs on success and failure alike, and its own errors are only logged so
                // they don't replace the early return.
                try {
                    retriever.release();
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
            }
        } else {
            try {
                // Decodes a preview scaled against a 300x170 target size.
                bitmap = MediaFileManager.getInstance().decodeScaledUri(this.getContext(), firstUri, new Size2(300, 170));
            } catch (IOException e) {
                AppLogger.logException(e);
                this.valid = false;
                return;
            }
        }

        if (bitmap != null) {
            /*
             * Check size.
             */
            double prelation = (double) bitmap.getWidth() / bitmap.getHeight();
            // A ratio between 1.7 and 1.8 counts as already 16:9 (16/9 ≈ 1.78). For example,
            // 1920x1080 gives 1.78 and skips cropping, while 1080x1920 gives 0.56 and offers it.
            if (prelation > 1.7 && prelation < 1.8) {
                AppLogger.logError("No need to crop.");
                this.valid = false;
                return;
            }
            /*
             * Set the images.
             */
            final ImageView cropImageBitmap = this.findViewById(R.id.caselectcropview_cropimage);
            cropImageBitmap.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each choice rewrites the preference before notifying, so the stored value
                    // matches the tapped option when onImport runs.
                    PreferenceStore.getInstance().writeBoolean("IMAGEPICKER_CROP_IMAGES", Boolean.TRUE);
                    if (CropView.this.listener != null) {
                        CropView.this.listener.onImport(uris);
                    }
                }
            });
            final ImageView regularImageBitmap = this.findViewById(R.id.caselectcropview_regularimage);
            regularImageBitmap.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PreferenceStore.getInstance().writeBoolean("IMAGEPICKER_CROP_IMAGES", Boolean.FALSE);
                    if (CropView.this.listener != null) {
                        CropView.this.listener.onImport(uris);
                    }
                }
            });
            // Both options show the same bitmap; only their click handlers differ.
            cropImageBitmap.setImageBitmap(bitmap);
            regularImageBitmap.setImageBitmap(bitmap);
        } else {
            this.valid = false;
            return;
        }

        this.findViewById(R.id.caselectcropview_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CropView.this.listener != null) {
                    CropView.this.listener.onBack();
                }
            }
        });

        // Set the sizes of the images:
        root.post(new Runnable() {

            @Override
            public void run() {
                // Runs after the root has been laid out, so its measured size is available. Each
                // preview is 45% of the shorter side wide with a 16:9 height; a 1080x1920 root
                // gives 486 wide and 486*9/16 = 273 high.
                int swidth = root.getWidth();
                int sheight = root.getHeight();

                int width = (int) (Math.min(swidth, sheight) * 0.45);
                int height = width * 9 / 16;

                ImageView cropImageBitmap = CropView.this.findViewById(R.id.caselectcropview_cropimage);
                // The layout params are changed in place, and requestLayout applies them.
                cropImageBitmap.getLayoutParams().width = width;
                cropImageBitmap.getLayoutParams().height = height;
                cropImageBitmap.requestLayout();

                ImageView regularImageBitmap = CropView.this.findViewById(R.id.caselectcropview_regularimage);
                regularImageBitmap.getLayoutParams().width = width;
                regularImageBitmap.getLayoutParams().height = height;
                regularImageBitmap.requestLayout();
            }

        });
    }
}
