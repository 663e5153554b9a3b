/*
 * Feeds a grid of thumbnails, one per UriHolder, and takes its selection state from
 * SelectableAdapter. Each bind loads the image through Glide and shows the selection overlay when
 * that position is selected. Because toggling a position notifies that item changed, the toggle
 * redraws its overlay. Taps and long presses on a cell are passed by adapter position to the
 * ImageClickListener given at construction, which decides what selection change to make.
 */
package app.imagepicker;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welvilin.remotecamera.R;

import app.imageloading.FadeTransition;
import app.transition.ImageTransitions;

import java.util.ArrayList;

public class ImageAdapter extends SelectableAdapter<ImageAdapter.ImageViewHolder> {

    private ArrayList<UriHolder> images;
    public Context context;
    private ImageViewHolder.ImageClickListener listener;

    public ImageAdapter(Context context, ArrayList<UriHolder> images, ImageViewHolder.ImageClickListener listener) {
        this.images = images;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {

        UriHolder uriHolder = images.get(position);
        Uri uri = uriHolder.getUri();

        FadeTransition fadeTransition = new FadeTransition();
        Glide.with(context)
                .load(uri)
                .apply(fadeTransition)
                .transition(ImageTransitions.defaultTransition())
                .into(holder.thumbnail);

        // Tracks selection
        holder.selectionOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.imagechooser_row_show_gallery_images, null);
        return new ImageViewHolder(v, listener);
    }

    /**
     * Returns the adapter's own list, not a copy; ImageChooserView reads URIs from it by position.
     */
    public ArrayList<UriHolder> getImages() {
        return images;
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public ImageView thumbnail;
        private final RelativeLayout selectionOverlay;
        private ImageClickListener listener;

        public ImageViewHolder(View view, ImageClickListener listener) {
            super(view);
            this.listener = listener;
            thumbnail = view.findViewById(R.id.img_album);
            // The overlay is private to the holder; only onBindViewHolder changes its visibility.
            selectionOverlay = itemView.findViewById(R.id.grid_selection);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // The position is read at click time, so it reflects the row the holder now shows.
                listener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Stays false when there is no listener, so the long press is left unconsumed.
            boolean ret = false;
            if (listener != null) {
                // If the listener returns true, the long press is consumed and Android does not
                // also deliver a click for it.
                ret = listener.onItemLongClick(getAdapterPosition());
            }
            return ret;
        }

        public interface ImageClickListener {
            boolean onItemLongClick(int position);
            void onItemClick(int position);
        }
    }
}
