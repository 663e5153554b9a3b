/*
 * Drives the audio chooser against a newly created project whose recordings folder holds one audio
 * take and one image. Setup points MediaFileManager at the test activity's application, creates
 * the project and its files, then shows the chooser with a listener that stores any handed-on clip
 * in `selected`. Each test switches a tab, clicks a row and checks `selected`, the activity
 * started by the shadow activity, or the music list's expanded state. Teardown clears the asset
 * folder MediaFileManager remembers, so the next test's application resolves its own.
 */
package audio.chooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;
import com.welvilin.remotecamera.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.audio.AudioClip;
import app.media.MediaFileManager;
import stopmotion.project.Project;
import com.welvilin.stopmotionstudio.frameeditor.EditorFixtures;

/**
 * Job: add audio from the library. The chooser lists the project's recordings and the sound
 * effects bundled with the app; a recording is handed to the editor with its file's URI, a sound effect opens the
 * store while stopmotion_soundfx is unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioSelectionViewTest {

    /**
     * Kept in a field so a test can ask its shadow for the next started activity, which is how the
     * store opening is seen.
     */
    private AppCompatActivity activity;
    private AudioSelectionView chooser;
    /**
     * Stays null unless a row click passes a clip to the listener; the sound effect test relies on
     * that null.
     */
    private AudioClip selected;
    private Project project;

    /**
     * Creates the parent folders first because a fresh project's recordings path need not exist
     * yet, then writes a single zero byte so the file exists with content.
     */
    private static void touch(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(0);
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MediaFileManager.getInstance().setContext(activity.getApplication());
        project = new Project(null);
        project.create();
        // An audio take and an image share the recordings folder; the recordings tab must still
        // hold exactly one row, so only the take may be listed.
        touch(new File(project.getRecordingsPath(), "record-2026-01-01-10-00-00.m4a"));
        touch(new File(project.getRecordingsPath(), "frame-1.jpg"));

        chooser = new AudioSelectionView(activity, null, project);
        // Only selection is recorded; play and cancel callbacks are ignored, so neither can make
        // `selected` non-null.
        chooser.setCCAAudioChooserListener(new AudioSelectionView.AudioSelectionListener() {
            @Override
            public void onItemSelected(AudioClip item) {
                selected = item;
            }

            @Override
            public void onPlayRequested(AudioClip item) {
            }

            @Override
            public void onCancelled() {
            }
        });
        // The main looper is idled after showing so the chooser's posted work finishes before any
        // test reads its lists.
        chooser.show();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        // MediaFileManager keeps the asset folder it resolved first; this test's folder must not
        // outlive it.
        EditorFixtures.forgetAssetDir();
    }

    /**
     * Selects the tab at `index`, idles the looper so the list is refilled, insists on exactly one
     * row, builds that row straight from the adapter with no recycled view and returns its title,
     * the view whose click the tests fire.
     */
    private View firstTitleOfTab(int index) {
        TabLayout tabs = chooser.findViewById(R.id.caaudioslectionview_tab_layout);
        tabs.getTabAt(index).select();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = chooser.findViewById(R.id.caaudiochooser_listview);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        return row.findViewById(R.id.caaudiolistitem_title);
    }

    @Test
    public void aRecordingIsHandedOnWithItsFile() {
        // Index 0 is the recordings tab; the clip it hands on must be a Recording whose URI path
        // ends in the take's file name.
        firstTitleOfTab(0).performClick();
        assertNotNull(selected);
        assertEquals(AudioClip.ClipType.Recording, selected.getType());
        assertEquals("record-2026-01-01-10-00-00.m4a", new File(selected.getUri().getPath()).getName());
    }

    @Test
    public void aSoundEffectOpensTheStoreWhileUnpaid() {
        // Index 2 lists the sound effects; with nothing here marking the product purchased, the
        // click starts an activity and hands no clip to the listener.
        firstTitleOfTab(2).performClick();
        assertNull(selected);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    /** The device's music, as MediaStore answers: one song of one album. */
    public static class OneSong extends ContentProvider {
        /**
         * Returning true reports the provider as loaded, so queries reach it.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, selection and order and answers every query with the same single row;
         * the row's four values fill the caller's projection in order, so a projection of any
         * other length makes addRow throw.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor songs = new MatrixCursor(projection);
            songs.addRow(new Object[] {1L, "Waltz.mp3", "Dances", 1000});
            return songs;
        }
        /**
         * The remaining operations are never exercised here and answer null or zero.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void theMusicLibraryOpensItsAlbumsWithATapToHideThem() {
        // Permission and provider are put in place before a second chooser is built, since the one
        // from setup was created without them; this one is not shown, only its views are read.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(OneSong.class, MediaStore.AUTHORITY);
        chooser = new AudioSelectionView(activity, null, project);
        TabLayout tabs = chooser.findViewById(R.id.caaudioslectionview_tab_layout);
        // The fourth tab, index 3, is the music library.
        assertEquals("Music Library", tabs.getTabAt(3).getText().toString());
        tabs.getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idle();

        // In this tab the same list id resolves to an expandable list, grouped by album.
        ExpandableListView list = chooser.findViewById(R.id.caaudiochooser_listview);
        // The single song's album is group 0 and starts expanded, so its toggle reads Hide.
        View album = list.getExpandableListAdapter().getGroupView(0, true, null, list);
        assertTrue(list.isGroupExpanded(0));
        assertEquals("Hide", ((TextView) album.findViewById(R.id.caaudiolistitem_showhide)).getText().toString());
        // A tap on the group's open button collapses it; the group view is then asked for again
        // with expanded false to read the label as the adapter now draws it.
        album.findViewById(R.id.caaudiolistgroup_openbtn).performClick();
        assertFalse(list.isGroupExpanded(0));
        album = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        assertEquals("Show", ((TextView) album.findViewById(R.id.caaudiolistitem_showhide)).getText().toString());
    }
}
