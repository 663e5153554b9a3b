/*
 * Shows the device's audio library as an expandable list with one group per album, built from a
 * MediaStore query on external audio. The constructor loads the data through refreshAlbums.
 * refreshAlbums either asks for storage read permission, or it queries, groups the rows by album
 * into the albums map and tells the nested adapter to redraw. The adapter reads that shared map on
 * every call and maps group positions to album keys through the map's key order. Taps on a title
 * or play button go to the listener set from outside, and setItemPlaying marks which clip shows
 * the pause icon.
 */
package audio.chooser;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.store.StoreManager;
import com.welvilin.stopmotionstudio.store.StoreView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import dialog.AlertDialogBuilder;

import app.media.AppLogger;
import app.media.AppUtils;
import app.media.MediaFileManager;
import app.media.Localizer;
import app.media.NotificationCenter;

import stopmotion.project.Project;

import app.audio.AudioClip;

public class AlbumListView extends LinearLayout {
    /**
     * Maps each album name to its clips in query order. refreshAlbums replaces the whole map and
     * never edits it in place, so the key order the adapter depends on stays fixed between its
     * calls.
     */
    private HashMap<String, List<AudioClip>> albums = new HashMap<String, List<AudioClip>> ();
    private AlbumExpandableAdapter adapter;
    private AudioClip playingItem;
    /**
     * Receives selections and play requests. It may be null, and then a tap on a clip does nothing
     * beyond the purchase check.
     */
    protected AudioSelectionView.AudioSelectionListener listener;

    public AlbumListView(Context context, AttributeSet attrs, Project project) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.caaudiochooserlibraryview, this);

        ExpandableListView lv = this.findViewById(R.id.caaudiochooser_listview);
        adapter = new AlbumExpandableAdapter();
        lv.setAdapter(adapter);
        // Loads the albums at once if permission is already granted. Otherwise it starts the
        // permission request, and the map stays empty until the result arrives.
        this.refreshAlbums();

        // Only small libraries are expanded automatically: with 3 albums all three groups open,
        // with 5 or more none do. On a first run without permission the map is empty, so nothing
        // expands.
        if (albums.size() < 5) {
            for (int i = 0; i < albums.size(); i++) {
                lv.expandGroup(i);
            }
        }
    }

    /**
     * Turns each cursor row into a BackgroundMusic clip whose URI is the external audio content
     * URI with the row's _ID appended, and groups the clips by album text. Within each album the
     * clips keep the cursor's order. Returns null for a null cursor. getColumnIndexOrThrow throws
     * if the query lacks any of the four columns.
     */
    private HashMap<String, List<AudioClip>> groupByAlbum(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        HashMap<String, List<AudioClip>> result = new HashMap<String, List<AudioClip>>();

        int idColId = cursor.getColumnIndexOrThrow(BaseColumns._ID);
        int nameColId = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
        int albumColId = cursor.getColumnIndexOrThrow(MediaStore.Audio.AlbumColumns.ALBUM);
        int durationColId = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION);

        while(cursor.moveToNext()) {
            long songid = cursor.getLong(idColId);
            Uri contentUri = ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    songid);

            String name = cursor.getString(nameColId);
            String album = cursor.getString(albumColId);
            int duration = cursor.getInt(durationColId);

            AudioClip clip = new AudioClip(name, MediaFileManager.getFileName(name), duration, AudioClip.ClipType.BackgroundMusic);
            clip.setUri(contentUri);

            // The first clip of an album creates its list, and later rows with the same album
            // string are appended to it.
            List<AudioClip> songs = result.get(album);
            if (songs == null) {
                songs = new ArrayList<>();
                result.put(album, songs);
            }

            songs.add(clip);
        }

        return result;
    }

    /**
     * Does nothing when permission is already granted. Otherwise it registers a one-shot observer
     * for the permission result before asking, so the observer is in place before the result can
     * be posted. The receiver removes itself on first delivery and then checks the permission
     * again instead of reading the intent.
     */
    private void requestStoragePermission() {
        int permission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            NotificationCenter.registerObserver(this, this.getContext(), "NotificationRequestPermissionsResult", new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    NotificationCenter.unregisterReceiver(AlbumListView.this.getContext(), this);
                    // If granted, the library loads now. If denied, an error dialog appears: its
                    // OK button only dismisses it, and its Settings button opens this app's
                    // settings page.
                    if (AlbumListView.this.hasStoragePermission()) {
                        refreshAlbums();
                    }
                    else {
                        // Permission not granted, create error message.
                        AlertDialogBuilder alertBuilder = new AlertDialogBuilder(AlbumListView.this.getContext());
                        alertBuilder.setType(AlertDialogBuilder.AlertType.CAAlertViewTypeError);

                        String message = Localizer.translate("The app needs access to your music library in order to import music and audio clips.");
                        message = Localizer.translate(message);

                        alertBuilder.setMessage(message);
                        alertBuilder.setTitle(Localizer.translate("Error"));

                        alertBuilder.setPositiveButton(Localizer.translate("OK"), (d, i) -> { doNothing(d, i);});
                        alertBuilder.setNegativeButton(Localizer.translate("Settings"), (d, i) -> { openSettings(d, i);});
                        alertBuilder.show();
                    }
                }

                private void doNothing(DialogInterface dialog, int which) {

                }

                private void openSettings(DialogInterface dialog, int which) {
                    AppUtils.openAppSettings(AlbumListView.this.getContext());
                }
            });

            // Permission not granted, run permission request
            ActivityCompat.requestPermissions((Activity)getContext(), new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 84561);
        }
    }

    /**
     * Queries all external audio sorted by TITLE_KEY ascending, so clips appear in title order
     * inside each album. A null cursor yields an empty map rather than null, which keeps the
     * adapter's size calls valid. The cursor is closed after grouping.
     */
    private HashMap<String, List<AudioClip>> getAlbums() {
        final String[] projection = new String[] {
                BaseColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.Audio.AlbumColumns.ALBUM,
                MediaStore.Audio.AudioColumns.DURATION
        };

        HashMap<String, List<AudioClip>> result = null;

        ContentResolver contentResolver = this.getContext().getContentResolver();
        Cursor cursor = null;

        cursor = contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                MediaStore.Audio.AudioColumns.TITLE_KEY + " ASC"
        );

        result = this.groupByAlbum(cursor);
        if (result == null) {
            result = new HashMap<String, List<AudioClip>>();
        }
        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    /**
     * Loading starts here, from the constructor and again from the permission-result receiver once
     * access is granted. A new map is assigned before notifyDataSetChanged so the list redraws
     * against the fresh keys.
     */
    private void refreshAlbums() {
        AppLogger.logError("Recordings selected.");

        if (!this.hasStoragePermission()) {
            this.requestStoragePermission();
        }
        else {
            this.albums = this.getAlbums();
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Removes any observers still registered under this view, such as a permission receiver
        // whose result never arrived.
        NotificationCenter.unregisterObserver(this, this.getContext());
        super.finalize();
    }

    /**
     * The playing clip is matched by reference. Play requests pass the list's own clip instance,
     * so the same object comes back here, and bindChildView shows the pause icon only for that
     * clip. Passing null clears the indicator.
     */
    public void setItemPlaying(AudioClip item) {
        this.playingItem = item;
        this.adapter.notifyDataSetChanged();
    }

    private boolean hasStoragePermission() {
        int permission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        return permission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Adapter over the outer albums map. Group positions index a list copied from the map's key
     * set on each call. This stays consistent because HashMap key order does not change while the
     * map is unmodified. Ids are positions, and hasStableIds is false.
     */
    private class AlbumExpandableAdapter extends BaseExpandableListAdapter {
        public AlbumExpandableAdapter() {
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            ArrayList<String> albumKeys = new ArrayList<>(AlbumListView.this.albums.keySet());
            return AlbumListView.this.albums.get(albumKeys.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            AudioClip item = (AudioClip) this.getChild(groupPosition, childPosition);
            return bindChildView(convertView, parent, item, childPosition);
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            ArrayList<String> albumKeys = new ArrayList<>(AlbumListView.this.albums.keySet());
            return AlbumListView.this.albums.get(albumKeys.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            ArrayList<String> albumKeys = new ArrayList<>(AlbumListView.this.albums.keySet());
            return AlbumListView.this.albums.get(albumKeys.get(groupPosition));
        }

        @Override
        public int getGroupCount() {
            return AlbumListView.this.albums.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ArrayList<String> albumKeys = new ArrayList<>(AlbumListView.this.albums.keySet());
            String albumName = albumKeys.get(groupPosition);

            convertView = bindGroupView(convertView, parent, albumName, isExpanded, groupPosition);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Reuses convertView when one is given. The click listener captures isExpanded from this
         * bind, so toggleGroup decides between expand and collapse from the state the group had
         * when it was drawn.
         */
        private View bindGroupView(View convertView, ViewGroup parent, String albumName, boolean isExpanded, int groupPosition) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.caaudiolistgroupview, null);
            }

            ((TextView) convertView.findViewById(R.id.caaudiolistitem_title)).setText(albumName);
            ((TextView) convertView.findViewById(R.id.caaudiolistitem_showhide)).setText(Localizer.translate(isExpanded ? "Hide" : "Show"));
            convertView.findViewById(R.id.caaudiolistgroup_openbtn).setOnClickListener((View v) -> {
                this.toggleGroup(isExpanded, groupPosition, v);
            });

            return convertView;
        }

        /**
         * Rebinds every field and listener each time, because a recycled row may have shown
         * another clip. Example: a MediaStore duration of 215000 ms is scaled by 0.001 and passed
         * to formatDuration as 215.0 seconds.
         */
        public View bindChildView(View convertView, ViewGroup parent, AudioClip item, int position) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.caaudiolistitemview, null);
            }

            TextView textView = convertView.findViewById(R.id.caaudiolistitem_title);
            textView.setText(item.getName());
            textView.setOnClickListener((View v) -> {
                this.onItemClicked(item, v);
            });

            ImageButton btn = convertView.findViewById(R.id.caaudiolistitem_playbtn);
            btn.setImageResource(AlbumListView.this.playingItem == item ? R.drawable.ic_ios_pause : R.drawable.ic_play_white);
            btn.setOnClickListener((View v) -> this.onPlayClicked(item, v));

            textView = convertView.findViewById(R.id.caaudiolistitem_duration);
            textView.setText(AppUtils.formatDuration(item.getDuration() * 0.001d));

            return convertView;
        }


        /**
         * Clips that are not recordings need the stopmotion_soundfx purchase; every clip in this
         * view is one. Without the purchase the store opens and nothing is selected. The listener
         * gets a copy with the same name, duration, type and URI but a null file name.
         */
        private void onItemClicked(AudioClip item, View view) {
            if (item.getType() != AudioClip.ClipType.Recording) {
                StoreManager sm = StoreManager.getInstance();
                if (!sm.isProductPurchased("stopmotion_soundfx")) {
                    StoreView.startStore(AlbumListView.this.getContext(), "stopmotion_soundfx");
                    return;
                }
            }

            if (AlbumListView.this.listener != null) {
                AudioClip nItem = new AudioClip(item.getName(), null, item.getDuration(), item.getType());
                nItem.setUri(item.getUri());

                AlbumListView.this.listener.onItemSelected(nItem);
            }

        }

        /**
         * Passes the original instance, not a copy, so setItemPlaying can later match it by
         * reference.
         */
        private void onPlayClicked(AudioClip item, View view) {
            if (AlbumListView.this.listener != null) {
                AlbumListView.this.listener.onPlayRequested(item);
            }
        }
        /**
         * Expands or collapses by the state captured at bind time, then updates the Show/Hide
         * label found under the clicked view.
         */
        private void toggleGroup(boolean isExpanded, int itemid, View view) {
            ExpandableListView lv = AlbumListView.this.findViewById(R.id.caaudiochooser_listview);
            if (!isExpanded) {
                lv.expandGroup(itemid);
                ((TextView)view.findViewById(R.id.caaudiolistitem_showhide)).setText(Localizer.translate("Hide"));
            }
            else {
                lv.collapseGroup(itemid);
                ((TextView)view.findViewById(R.id.caaudiolistitem_showhide)).setText(Localizer.translate("Show"));
            }
        }
    }

    public void setCCAAudioChooserListener(AudioSelectionView.AudioSelectionListener l) {
        this.listener = l;
    }

}
