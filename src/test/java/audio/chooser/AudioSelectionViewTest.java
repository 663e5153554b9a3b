package audio.chooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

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

    private AppCompatActivity activity;
    private AudioSelectionView chooser;
    private AudioClip selected;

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
        Project project = new Project(null);
        project.create();
        touch(new File(project.getRecordingsPath(), "record-2026-01-01-10-00-00.m4a"));
        touch(new File(project.getRecordingsPath(), "frame-1.jpg"));

        chooser = new AudioSelectionView(activity, null, project);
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
        chooser.show();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        // MediaFileManager keeps the asset folder it resolved first; this test's folder must not
        // outlive it.
        EditorFixtures.forgetAssetDir();
    }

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
        firstTitleOfTab(0).performClick();
        assertNotNull(selected);
        assertEquals(AudioClip.ClipType.Recording, selected.getType());
        assertEquals("record-2026-01-01-10-00-00.m4a", new File(selected.getUri().getPath()).getName());
    }

    @Test
    public void aSoundEffectOpensTheStoreWhileUnpaid() {
        firstTitleOfTab(2).performClick();
        assertNull(selected);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }
}
