/*
 * Shows the device's photo or video albums as a grid and reports the chosen album, or a cancel, to
 * an AlbumListener. If storage read permission is held at construction, the albums are shown
 * straight away. Otherwise the view registers a broadcast observer and asks for the permission,
 * and when the result arrives the observer either shows the albums or offers an error dialog.
 * Albums are built by querying MediaStore newest first and grouping rows by bucket id; the list is
 * stored in the albums field and also given to the adapter, so a click position maps straight into
 * it. Both cancel and selection unregister the observer before calling the listener.
 */
package app.imagepicker;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvilin.remotecamera.R;

import java.util.ArrayList;
import java.util.HashMap;

import dialog.AlertDialogBuilder;
import app.media.AppLogger;
import app.media.AppUtils;
import app.media.BroadcastHelper;
import app.media.DeviceInfo;
import app.media.Localizer;

public class AlbumChooserView extends LinearLayout {

    protected AlbumListener albumListener;
    private final boolean isVideo;
    private ArrayList<Album> albums;

    public AlbumChooserView(Context context, AttributeSet attrs, boolean isVideo) {
        super(context, attrs);

        // Get XML Description.
        LayoutInflater inflater =  LayoutInflater.from(context);
        inflater.inflate(R.layout.imagechooser_albums, this);
        Localizer.localizeViews((ViewGroup) findViewById(R.id.imagechooser_root));

        // Set before showAlbums runs below, because buildAlbums reads it to pick the video or
        // image content URI for each row.
        this.isVideo = isVideo;

        findViewById(R.id.imagechooser_cancel).setOnClickListener(this::onCancelClicked);

        if (hasStoragePermission()) {
            showAlbums();
        } else {
            requestStoragePermission();
        }
    }

    private void notifyCancel() {
        // Unregistering first means a permission result that arrives after the user has left no
        // longer triggers showAlbums on this view.
        BroadcastHelper.unregisterObserver(this, this.getContext());
        if (albumListener != null) {
            albumListener.onCancel();
        }
    }

    /**
     * The result is also kept in this.albums, because onAlbumClicked indexes that field by adapter
     * position. It must stay the same list that is handed to the adapter. A null cursor gives
     * no albums.
     */
    private ArrayList<Album> getGalleryAlbumImages() {
        Cursor cursor;

        // Column order matters here: buildAlbums reads the id, bucket id and bucket name by the
        // fixed indexes 0, 1 and 2.
        String projection[] = { MediaStore.MediaColumns._ID, MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME };

        String orderBy = MediaStore.MediaColumns.DATE_ADDED + " DESC";
        cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, orderBy);
        this.albums = buildAlbums(cursor);
        if (cursor != null) {
            cursor.close();
        }

        return this.albums;
    }

    /**
     * Works like getGalleryAlbumImages but queries the video table; it also replaces this.albums.
     */
    private ArrayList<Album> getGalleryAlbumVideos() {
        Cursor cursor;

        String projection[] = { MediaStore.MediaColumns._ID, MediaStore.Video.VideoColumns.BUCKET_ID, MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME };

        String orderBy = MediaStore.MediaColumns.DATE_ADDED + " DESC";
        cursor = getContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, orderBy);
        this.albums = buildAlbums(cursor);
        if (cursor != null) {
            cursor.close();
        }

        return this.albums;
    }

    /**
     * Groups rows by bucket id into one Album per bucket. For example, rows with buckets 7, 3, 7
     * give two albums, and bucket 7 holds two URIs. A null cursor gives an empty list.
     */
    private ArrayList<Album> buildAlbums(Cursor cursor) {
        if (cursor == null) {
            return new ArrayList<>();
        }

        HashMap<Long, Album> albums = new HashMap<>();

        int _idIndex = 0;
        int _buckedIndex = 1;
        int _labelIndex = 2;
        // Rows arrive newest first, so within each album the URIs are added in that order.
        while (cursor.moveToNext()) {

            long _id = cursor.getLong(_idIndex);
            long _bucketId = cursor.getLong(_buckedIndex);

            Album album = albums.get(_bucketId);

            if (album == null) {
                album = new Album();
                albums.put(_bucketId, album);
                // The bucket name is read only from the first row seen for a bucket.
                album.name = cursor.getString(_labelIndex);
            }

            Uri uri;
            if (isVideo) {
                uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, _id);
            } else {
                uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, _id);
            }
            album.uris.add(uri);
        }

        for (Long id : albums.keySet()) {
            Album album = albums.get(id);
            if (album != null) {
                if (album.uris.size() == 0) {
                    AppLogger.logError("Empty album found!");
                }
            }
        }

        // The list follows HashMap iteration order, so albums are not sorted by name or by date.
        return new ArrayList<Album>(albums.values());
    }

    private void showAlbums() {
        RecyclerView mRecyclerView = findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);

        ArrayList<Album> albums;
        if (isVideo) {
            albums = getGalleryAlbumVideos();
        } else {
            albums = getGalleryAlbumImages();
        }

        // With no albums, the empty-state text replaces the grid; the adapter is still attached,
        // with zero items.
        if (albums.size() == 0) {
            findViewById(R.id.imagechooser_noimages).setVisibility(VISIBLE);
            mRecyclerView.setVisibility(GONE);
        }

        AlbumAdapter mAdapter = new AlbumAdapter(getContext(), albums, isVideo);
        mRecyclerView.setAdapter(mAdapter);
        // Setting the listener after setAdapter is enough, because view holders are created later,
        // on layout, and capture the listener then.
        mAdapter.setOnItemClickListener(this::onAlbumClicked);
    }

    private void onAlbumClicked(View view, int position) {
        BroadcastHelper.unregisterObserver(this, this.getContext());
        if (albumListener != null) {
            // albums is the same list the adapter shows, so the adapter position picks the clicked
            // album directly.
            albumListener.onAlbumSelected(albums.get(position));
        }
    }

    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Registered before the permission request below, so that a result broadcast sent in
            // response is caught.
            BroadcastHelper.registerObserver(this, this.getContext(),"NotificationRequestPermissionsResult", new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Unregistered on the first broadcast, so this handler runs once per request
                    // whatever the outcome.
                    BroadcastHelper.unregisterObserver(AlbumChooserView.this, AlbumChooserView.this.getContext());
                    if (hasStoragePermission()) {
                        showAlbums();
                    } else {
                        AlertDialogBuilder alert = new AlertDialogBuilder(getContext());
                        alert.setType(AlertDialogBuilder.AlertType.CAAlertViewTypeError);
                        alert.setMessage(Localizer.translate(Localizer.translate("The app needs access to your photo library to import or export photos and movies.")));
                        alert.setTitle(Localizer.translate("Error"));
                        // Both buttons end in notifyCancel, so a refusal closes the chooser;
                        // Settings first opens the app's system settings.
                        alert.addButton(Localizer.translate("OK"), this::onOkClicked);
                        alert.addOtherButton(Localizer.translate("Settings"), this::onSettingsClicked);
                        alert.show();
                    }
                }

                private void onSettingsClicked(DialogInterface dialog, int which) {
                    AppUtils.openAppSettings(AlbumChooserView.this.getContext());
                    notifyCancel();
                }

                private void onOkClicked(DialogInterface dialog, int which) {
                    notifyCancel();
                }

            });

            // The context must be an Activity here, since it is cast for the request; the number
            // is the request code passed with it.
            ActivityCompat.requestPermissions((Activity) this.getContext(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 94521);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Columns are recomputed only when the size or position changed. The view width divided by
        // the pixel size of 175dp gives the count, which is held to 4..10; for example, a 1000 px
        // wide view with 350 px cells gives 2, which is raised to 4.
        if (changed) {
            RecyclerView mRecyclerView = findViewById(R.id.my_recycler_view);
            int gallery_size = 175;
            int w = right - left;
            int num_cols = w / DeviceInfo.dpToPx(gallery_size);
            num_cols = Math.max(num_cols, 4);
            num_cols = Math.min(num_cols, 10);
            mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), num_cols));
            mRecyclerView.setHasFixedSize(true);
        }
    }

    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void onCancelClicked(View view) {
        notifyCancel();
    }

    public void setImagePickerAlbumListener(AlbumListener listener) {
        this.albumListener = listener;
    }


    /**
     * onCancel follows the cancel button or a refused permission; onAlbumSelected follows a tap on
     * an album.
     */
    public interface AlbumListener {
        void onCancel();
        void onAlbumSelected(Album album);
    }
}
