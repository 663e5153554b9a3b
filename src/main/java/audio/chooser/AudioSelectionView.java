/*
 * Hosts the audio chooser: a TabLayout with four tabs whose content views are all built up front,
 * three AudioFileListView folders and one AlbumListView. Each content view is stored as its tab's
 * tag and swapped into a FrameLayout when the tab is selected. The selected index is saved to
 * preferences and restored on the next open. Child views report selections, which are forwarded to
 * this view's listener, and play requests, which drive one shared MediaPlayer through
 * togglePlayback. updateTabsPlaying pushes the playing clip to every tab so each one redraws its
 * pause icon.
 */
package audio.chooser;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welvilin.remotecamera.R;
import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import widget.BaseChooserView;

import analytics.ErrorReporter;

import app.media.Localizer;
import app.media.NotificationCenter;
import app.media.PreferenceStore;

import stopmotion.project.Project;

import app.audio.AudioClip;

public class AudioSelectionView extends BaseChooserView {
    protected AudioSelectionListener listener;
    private MediaPlayer player;
    private AudioClip playingItem;

    /**
     * Implemented here once per tab and by whatever hosts this view. This view raises onCancelled
     * only from its cancel button.
     */
    public interface AudioSelectionListener {
        void onItemSelected(AudioClip item);
        void onPlayRequested(AudioClip item);
        void onCancelled();
    }
    public AudioSelectionView(Context context, AttributeSet attrs, Project project) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.caaudioselectionview, this);
        Localizer.translateViews((ViewGroup)this.findViewById(R.id.caaudioslectionview_root));

        final TabLayout tabLayout = this.findViewById(R.id.caaudioslectionview_tab_layout);

        List<String> tabs = Arrays.asList("Recordings", "Theme Music", "Sound Effects", "Music_Library");
        for(int i=0; i<tabs.size(); i++) {
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setText(Localizer.translate(tabs.get(i)));

            // Per-tab listener that forwards selections outward, turns play requests into
            // playback, and ignores cancellations from the child.
            AudioSelectionListener listener = new AudioSelectionListener() {
                @Override
                public void onItemSelected(AudioClip item) {
                    if (AudioSelectionView.this.listener != null) {
                        AudioSelectionView.this.listener.onItemSelected(item);
                    }
                }

                @Override
                public void onCancelled() {
                }

                @Override
                public void onPlayRequested(AudioClip item) {
                    AudioSelectionView.this.togglePlayback(item);
                }
            };


            ViewGroup tabContent;
            // Tab index 3 is the album library; updateTabsPlaying relies on the same index-to-type
            // layout when it casts the tags.
            if (i == 3) {
                AlbumListView albumView = new AlbumListView(context, attrs, project);
                albumView.setCCAAudioChooserListener(listener);
                tabContent = albumView;
            }
            else {
                // The tab index doubles as the folder choice: 0 recordings, 1 theme music, 2 sound
                // effects.
                AudioFileListView fileListView = new AudioFileListView(context, attrs, project, i);
                fileListView.setCCAAudioChooserListener(listener);
                tabContent = fileListView;
            }

            tab.setTag(tabContent);
            tabLayout.addTab(tab);
        }

        // Registered after the tabs are added. Because addTab already selects the first tab,
        // restoring index 0 arrives as a reselect, which is why onTabReselected also installs the
        // content.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                FrameLayout contentLayout = AudioSelectionView.this.findViewById(R.id.caaudioslectionview_content);
                contentLayout.addView((ViewGroup)tab.getTag());
                String key = String.format("%s-last_tab_index", "audioselectionview");
                PreferenceStore.getInstance().writeInt(key, tabLayout.getSelectedTabPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                FrameLayout contentLayout = AudioSelectionView.this.findViewById(R.id.caaudioslectionview_content);
                contentLayout.removeAllViews();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                FrameLayout contentLayout = AudioSelectionView.this.findViewById(R.id.caaudioslectionview_content);
                contentLayout.removeAllViews();
                contentLayout.addView((ViewGroup)tab.getTag());
            }
        });

        String key = String.format("%s-last_tab_index", "audioselectionview");
        int keyDef = 2;
        // Defaults to tab 2, Sound Effects. A stored index at or past the tab count falls back to
        // tab 0.
        final int lastTabIndex = PreferenceStore.getInstance().readInt(key, keyDef);

        TabLayout.Tab tab = tabLayout.getTabAt(lastTabIndex < tabLayout.getTabCount() ? lastTabIndex : 0);
        if (tab != null) {
            tab.select();
        }

        this.findViewById(R.id.caaudioslectionview_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioSelectionView.this.onCancel();
            }
        });
    }

    private void onCancel() {
        NotificationCenter.unregisterObserver(this, this.getContext());
        if (this.listener != null) {
            this.listener.onCancelled();
        }
    }

    /**
     * For the same clip while it plays, playback stops and the icon clears. Otherwise the clip
     * becomes current. An existing player is reset and reloaded, which also brings it back into
     * use after an earlier stop. With no player, one is created already prepared and given a
     * completion listener that clears the icons. Failures go to ErrorReporter and leave the icon
     * either cleared or unchanged. Returns true only after a successful track change on an
     * existing player.
     */
    private boolean togglePlayback(AudioClip item) {

            if (this.player != null && this.player.isPlaying() && this.playingItem == item) {
                this.player.stop();
                this.updateTabsPlaying(null);
                return false;
            }

            this.playingItem = item;
                Uri uri = item.getUri();
                if (this.player != null) {
                    // Change track
                    this.updateTabsPlaying(item);
                    this.player.reset();
                    try {
                        this.player.setDataSource(getContext(), uri);
                        this.player.prepare();
                        this.player.start();
                    } catch (Exception ex) {
                        ErrorReporter.getInstance().logError("CAAudioChooserView", ex);
                        this.updateTabsPlaying(null);
                        return false;
                    }
                    return true;
                } else {
                    this.player = MediaPlayer.create(this.getContext(), uri);
                    if (this.player != null) {
                        this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                AudioSelectionView.this.updateTabsPlaying(null);
                            }
                        });

                        this.player.start();
                        this.updateTabsPlaying(item);
                        return false;
                    } else {
                        String log = String.format(Locale.US, "MediaPlayer null: %s - %s",
                                getContext() != null ? "Context is available" : "Context is null",
                                uri == null ? "uri is null" : uri);

                        ErrorReporter.getInstance().logError("CAAudioChooserView", new Exception(log));
                        return false;
                    }
                }

    }

    /**
     * Sends the clip, or null to clear, to every tab; only the list holding that same instance
     * shows the pause icon.
     */
    private void updateTabsPlaying(AudioClip item) {
        TabLayout tabLayout = this.findViewById(R.id.caaudioslectionview_tab_layout);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            if (i == 3) {
                AlbumListView albumView = (AlbumListView) tabLayout.getTabAt(i).getTag();
                albumView.setItemPlaying(item);
            } else {
                AudioFileListView fileListView = (AudioFileListView) tabLayout.getTabAt(i).getTag();
                fileListView.setItemPlaying(item);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases the player's resources; setting it to null makes the next play request create a
        // new one.
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }

        super.onDetachedFromWindow();
    }

    public void setCCAAudioChooserListener(AudioSelectionListener l) {
        this.listener = l;
    }
}
