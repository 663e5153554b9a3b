/*
 * Lists one fixed folder of m4a clips, chosen by resourceId: 0 the project's recordings folder, 1
 * the music folder, 2 the soundfx folder, any other value an empty list. The constructor builds
 * the clips once through buildItems, sorts them by display name and hands them to an ArrayAdapter
 * subclass; the list is not reloaded afterwards. Tapping a title sends a copy of the clip to the
 * listener after a purchase check, while the play button sends the clip itself. setItemPlaying
 * redraws the rows so the matching clip shows a pause icon.
 */
package audio.chooser;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.store.StoreManager;
import com.welvilin.stopmotionstudio.store.StoreView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.media.AppUtils;
import app.media.MediaFileManager;
import app.media.Localizer;

import stopmotion.project.Project;

import app.audio.AudioClip;

public class AudioFileListView extends LinearLayout {
    private AudioClip playingItem;
    protected AudioSelectionView.AudioSelectionListener listener;
    /**
     * Supplies the recordings path and is read only when resourceId is 0.
     */
    private Project storage;

    public AudioFileListView(Context context, AttributeSet attrs, Project project, int resourceId) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.caaudiochooserview, this);
        this.storage = project;

        List<AudioClip> sounds = new ArrayList<>();
        if (resourceId == 0)
            sounds = this.getRecordings();
        else if (resourceId == 1)
            sounds = this.getThemeMusic();
        else if (resourceId == 2)
            sounds = this.getSoundEffects();

        ListView lv = this.findViewById(R.id.caaudiochooser_listview);

        AudioClip[] list = new AudioClip[sounds.size()];
        list = sounds.toArray(list);

        AudioFileListView.AudioFileAdapter adapter = new AudioFileListView.AudioFileAdapter(this.getContext(), list);
        lv.setAdapter(adapter);
    }

    /**
     * Keeps files whose names end in m4a. Recordings must also start with record-, and each is
     * labelled with the translated word Record plus the time since the file was last modified.
     * Other files are labelled with their translated base name, so Sunny.m4a becomes
     * translate("Sunny"). Duration stays 0 because the files are not opened. The sort is
     * case-sensitive String.compareTo on the label, so recordings sort by label text, not by time.
     */
    private List<AudioClip> buildItems(List<File> files, AudioClip.ClipType clipType) {
        List<AudioClip> items = new ArrayList<>();
        for (File f : files) {
            String fName = f.getName();
            if (fName.endsWith("m4a")) {
                String name = fName.replace(".m4a", "");
                if (clipType == AudioClip.ClipType.Recording) {
                    // only list files that starts with "record-"
                    if (!fName.startsWith("record-")) {
                        continue;
                    }

                    String timeAgo = AppUtils.timeAgo(new Date(f.lastModified()));
                    name = Localizer.translate("Record") + ": " + timeAgo;
                }
                else {
                    name = Localizer.translate(name);
                }

                Uri uri = Uri.fromFile(f);
                AudioClip item = new AudioClip(name, fName, 0, clipType);
                item.setPath(f.getPath());
                item.setUri(uri);

                items.add(item);
            }
        }

        Collections.sort(items, (a,b) -> compareByTitle(a,b));
        return items;
    }

    private List<AudioClip> getRecordings() {
        File folder = new File(this.storage.getRecordingsPath());
        String[] songNames = folder.list();

        List<File> files = new ArrayList<>();
        // File.list returns null when the folder is missing or unreadable; that yields an empty
        // list rather than an exception.
        if (songNames == null) {
            return this.buildItems(files, AudioClip.ClipType.Recording);
        }
        for (String s : songNames) {
            files.add(new File(folder, s));
        }

        return this.buildItems(files, AudioClip.ClipType.Recording);
    }

    private List<AudioClip> getSoundEffects() {
        List<File> files = MediaFileManager.getInstance().listFilesIn("soundfx");
        return this.buildItems(files, AudioClip.ClipType.SoundEffect);
   }

    private List<AudioClip> getThemeMusic() {
        List<File> files = MediaFileManager.getInstance().listFilesIn("music");
        return this.buildItems(files, AudioClip.ClipType.BackgroundMusic);
    }

    /**
     * Matching is by reference against the adapter's own array elements, which are the same
     * instances sent with play requests.
     */
    public void setItemPlaying(AudioClip item) {
        this.playingItem = item;
        ListView lv = this.findViewById(R.id.caaudiochooser_listview);
        AudioFileAdapter adp = (AudioFileAdapter)lv.getAdapter();
        adp.notifyDataSetChanged();
    }

    private static int compareByTitle(AudioClip i1, AudioClip i2) {
        return i1.getName().compareTo(i2.getName());
    }

    public void setCCAAudioChooserListener(AudioSelectionView.AudioSelectionListener l) {
        this.listener = l;
    }

    /**
     * Keeps its own reference to the array so getView reads clips by position directly.
     */
    class AudioFileAdapter extends ArrayAdapter<AudioClip> {
        AudioClip[] items;
        public AudioFileAdapter(Context context, AudioClip[] _items) {
            super(context, R.layout.caaudiolistitemview, _items);
            this.items = _items;
        }

        /**
         * Clips that are not recordings need the stopmotion_soundfx purchase; without it the store
         * opens and nothing is selected. The listener receives a copy carrying the name, duration,
         * path, URI and type, with a null file name.
         */
        private void onItemClicked(AudioClip item, View view) {
            if (item.getType() != AudioClip.ClipType.Recording) {
                StoreManager sm = StoreManager.getInstance();
                if (!sm.isProductPurchased("stopmotion_soundfx")) {
                    StoreView.startStore(AudioFileListView.this.getContext(), "stopmotion_soundfx");
                    return;
                }
            }

            if (AudioFileListView.this.listener != null) {
                AudioClip nItem = new AudioClip(item.getName(), null, 0 , item.getType());
                nItem.setDuration(item.getDuration());
                nItem.setPath(item.getPath());
                nItem.setUri(item.getUri());

                AudioFileListView.this.listener.onItemSelected(nItem);
            }
        }

        private void onPlayClicked(AudioClip item, View view) {
            if (AudioFileListView.this.listener != null) {
                AudioFileListView.this.listener.onPlayRequested(item);
            }
        }

        /**
         * Inflates only when no row is offered for reuse, then rebinds every field and both
         * listeners for the clip at this position. Duration is scaled by 0.001, so the 0 set in
         * buildItems is passed on as 0.0.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.caaudiolistitemview, null);
            }

            AudioClip item = this.items[position];

            TextView textView = convertView.findViewById(R.id.caaudiolistitem_title);
            textView.setText(item.getName());
            textView.setOnClickListener((View v) -> {
                this.onItemClicked(item, v);
            });

            ImageButton btn = convertView.findViewById(R.id.caaudiolistitem_playbtn);
            btn.setImageResource(AudioFileListView.this.playingItem == item ? R.drawable.ic_ios_pause : R.drawable.ic_play_white);

            btn.setOnClickListener((View v) -> {
                this.onPlayClicked(item, v);
            });

            textView = convertView.findViewById(R.id.caaudiolistitem_duration);
            textView.setText(AppUtils.formatDuration(item.getDuration() * 0.001d));

            return convertView;
        }
    }
}
