/*
 * Supplies a RecyclerView with one row per Album: each row shows the album's name, the number of
 * URIs it holds and a thumbnail that Glide loads from the album's last URI. The click listener set
 * on the adapter is handed to each view holder when the holder is created. A tapped row reports
 * its current adapter position back to that listener, which indexes the same list the adapter was
 * built from.
 */
package app.imagepicker;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welvilin.remotecamera.R;

import app.imageloading.FadeTransition;
import app.transition.ImageTransitions;

import java.util.ArrayList;
import java.util.Locale;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {

    private ArrayList<Album> albums;
    private Context context;
    private AlbumClickListener clickListener;
    /**
     * Fixed for the adapter's life; when true every row gets the video placeholder icon.
     */
    private Boolean isVideo;

    public AlbumAdapter(Context context, ArrayList<Album> albums, Boolean isVideo) {
        this.albums = albums;
        this.context = context;
        this.isVideo = isVideo;
    }

    @Override
    public void onBindViewHolder(AlbumViewHolder holder, int position) {
        int count = albums.get(position).uris.size();
        String name = albums.get(position).getName();
        holder.label.setText(name);
        // Locale.US keeps the count in ASCII digits whatever the device locale, so 12 URIs shows
        // as "12".
        holder.description.setText(String.format(Locale.US, "%d", count));
        Uri imageUri = albums.get(position).uris.last();

        if (isVideo) {
            holder.placeholder.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_video, null));
        }

        FadeTransition fadeTransition = new FadeTransition();
        // Glide ties the request to the ImageView, so when a recycled holder is rebound, this load
        // replaces the earlier one for that view.
        Glide.with(context)
                .load(imageUri)
                .apply(fadeTransition)
                .transition(ImageTransitions.defaultTransition())
                .into(holder.thumbnail);
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.imagechooser_row_gallery_albums, null);
        // The holder captures the listener now, so holders created before setOnItemClickListener
        // keep the listener that was set at that time.
        AlbumViewHolder viewHolder = new AlbumViewHolder(v, clickListener);
        return viewHolder;
    }

    public void setOnItemClickListener(AlbumClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    public static class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView label;
        public TextView description;
        public ImageView thumbnail;
        public ImageView placeholder;
        AlbumClickListener listener;

        public AlbumViewHolder(View itemView, AlbumClickListener listener) {
            super(itemView);
            this.listener = listener;
            label = itemView.findViewById(R.id.img_album_label);
            description = itemView.findViewById(R.id.img_album_description);
            placeholder = itemView.findViewById(R.id.img_album_placeholder);
            thumbnail = itemView.findViewById(R.id.img_album);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // The position is read at click time rather than kept from binding, so a recycled
                // holder reports the row it currently shows.
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    public interface AlbumClickListener {
        void onItemClick(View v, int position);
    }

}
