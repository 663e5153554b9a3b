/*
 * Checks each way media comes into a project through CAFrameEditorActivity: images, video, title
 * cards, library sounds, picked files, voice-over and the audio clip editor, and also share and
 * help. setUp registers a fresh project under "CAProject", grants the camera permission and writes
 * a green PNG into the cache. Each test builds editors through open(), which records every
 * controller so that tearDown can destroy them, waits for the capture view, then reaches features
 * by tapping buttons and text found in the view tree. Paid features are switched on through
 * TestPurchases and reset afterwards. Picked serves cache files as content URIs, and reflection
 * reaches private listeners and players.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import static com.welvilin.stopmotionstudio.frameeditor.EditorFixtures.await;
import static com.welvilin.stopmotionstudio.frameeditor.EditorFixtures.find;
import static com.welvilin.stopmotionstudio.frameeditor.EditorFixtures.findText;
import static com.welvilin.stopmotionstudio.frameeditor.EditorFixtures.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.camera.core.StandInFrames;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.capture.CACaptureView;
import com.welvilin.stopmotionstudio.painter.CAProjectPainterActivity;
import com.welvilin.stopmotionstudio.painter.TextLayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.audio.AudioClip;
import app.audio.AudioController;
import app.audio.AudioFileUtils;
import app.imagepicker.ImagePickerView;
import app.media.Localizer;
import app.media.PreferenceStore;
import app.share.ShareView;
import app.ui.audiorecorder.AudioRecorderView;
import help.HelpManagerView;
import audio.chooser.AudioSelectionView;
import ui.theme.ThemeSelectionView;
import app.media.SyncObjectRegistry;
import billing.TestPurchases;
import stopmotion.project.Frame;
import stopmotion.project.Project;

/** Media added to a project from the editor, as a user reaches each way in. */
@RunWith(RobolectricTestRunner.class)
public class EditorMediaTest {

    /**
     * A new project for each test; frame counts and playhead checks read it directly.
     */
    private Project project;
    private File image;
    /**
     * Every editor a test opens, including the second ones the help and help-once tests open.
     */
    private final List<ActivityController<CAFrameEditorActivity>> editors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        project = new Project(null);
        project.create();
        SyncObjectRegistry.getInstance().put("CAProject", project);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The same PNG serves as the picked image and as the file the StandInFrames property
        // points at.
        image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "scene.png");
        write(image, Color.GREEN);
        System.setProperty(StandInFrames.IMAGE_PROPERTY, image.getPath());
    }

    /**
     * Purchases and the asset folder live on across tests, so both are reset here.
     */
    @After
    public void tearDown() throws Exception {
        // Their timers and observers would run on through the later tests.
        for (ActivityController<CAFrameEditorActivity> editor : editors) {
            editor.pause().stop().destroy();
        }
        System.clearProperty(StandInFrames.IMAGE_PROPERTY);
        // Each product a test may unlock is locked again, so no test inherits another's purchase.
        for (String product : new String[] {"stopmotion_import", "stopmotion_rotoscoping", "stopmotion_moviethemes", "stopmotion_soundfx"}) {
            TestPurchases.setPurchased(product, false);
        }
        EditorFixtures.forgetAssetDir();
    }

    @Test
    public void imagesPickedFromTheAddMenuBecomeFrames() throws Exception {
        CAFrameEditorActivity editor = open();
        addMenu(editor, "Add Images");
        // Unpaid, the store's notice opens instead of the picker.
        assertNull(find(editor.getWindow().getDecorView(), ImagePickerView.class));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // With the product unlocked, the same menu item opens the picker.
        TestPurchases.setPurchased("stopmotion_import", true);
        addMenu(editor, "Add Images");
        ImagePickerView picker = find(editor.getWindow().getDecorView(), ImagePickerView.class);
        // The selection goes straight to the picker's private listener, as if a user had picked
        // the PNG.
        pickerListener(picker).onSelected(new ArrayList<>(Collections.singletonList(Uri.fromFile(image))));
        // The import runs asynchronously; one imported image brings the list to two frames.
        await(() -> project.getFrameList().getFrameCount() == 2);
        Frame imported = project.getFrameList().getFrame(0);
        assertEquals(Frame.FrameType.FrameTypeImage, imported.getType());
        // The imported frame's image is stored in the project folder as frame-<id>.jpg.
        assertTrue(new File(project.getPath(), "frame-" + imported.getFrameId() + ".jpg").exists());
    }


    @Test
    public void aVideoPickedFromTheAddMenuIsSampledIntoFrames() throws Exception {
        CAFrameEditorActivity editor = open();
        Uri video = Uri.fromFile(new File(image.getParent(), "clip.mp4"));
        // The metadata is keyed by the same DataSource the retriever will see for this URI.
        DataSource source = DataSource.toDataSource(editor, video);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // One frame interval in microseconds: at 10 fps it is (1000 / 10) · 1000 = 100000. Frames
        // are registered at 0 and at one interval.
        long step = (1000 / project.getFps()) * 1000L;
        ShadowMediaMetadataRetriever.addFrame(source, 0, bitmap(Color.RED));
        ShadowMediaMetadataRetriever.addFrame(source, step, bitmap(Color.BLUE));
        TestPurchases.setPurchased("stopmotion_rotoscoping", true);
        addMenu(editor, "Video");
        ImagePickerView picker = find(editor.getWindow().getDecorView(), ImagePickerView.class);
        pickerListener(picker).onSelected(new ArrayList<>(Collections.singletonList(video)));
        // The video's two registered frames bring the list to three.
        await(() -> project.getFrameList().getFrameCount() == 3);
        assertEquals(Frame.FrameType.FrameTypeImage, project.getFrameList().getFrame(1).getType());
    }

    @Test
    public void aTitleCardIsAFrameHeldThreeSeconds() throws Exception {
        CAFrameEditorActivity editor = open();
        TestPurchases.setPurchased("stopmotion_moviethemes", true);
        addMenu(editor, "Title and Credits");
        ThemeSelectionView chooser = find(editor.getWindow().getDecorView(), ThemeSelectionView.class);
        ((TabLayout) chooser.findViewById(R.id.cathemeselection_tab_layout)).getTabAt(4).select();
        idle();
        RecyclerView cards = chooser.findViewById(R.id.themecardchoose_list);
        // Before an explicit measure and layout the list has no view holders to click.
        layout(cards);
        cards.findViewHolderForAdapterPosition(1).itemView.performClick();
        await(() -> project.getFrameList().getFrameCount() == 2);
        // Three seconds counted in frames: at 12 fps the duration is 36.
        assertEquals(project.getFps() * 3, project.getFrameList().getFrame(0).getDuration());
    }

    @Test
    public void aTitleCardOpensThePainterWithItsWordAsATextLayer() throws Exception {
        CAFrameEditorActivity editor = open();
        TestPurchases.setPurchased("stopmotion_moviethemes", true);
        addMenu(editor, "Title and Credits");
        ThemeSelectionView chooser = find(editor.getWindow().getDecorView(), ThemeSelectionView.class);
        RecyclerView cards = chooser.findViewById(R.id.themecardchoose_list);
        layout(cards);
        // The first card on the tab the chooser opens with.
        cards.findViewHolderForAdapterPosition(0).itemView.performClick();
        await(() -> project.getFrameList().getFrameCount() == 2);
        Frame card = project.getFrameList().getFrame(0);
        // A title card gets a canvas file, canvas-<id>.cv2, beside the frame.
        assertTrue(new File(project.getPath(), "canvas-" + card.getFrameId() + ".cv2").isFile());

        Intent painter = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The painter is built from the intent the editor started, since the shadow only records
        // it.
        CAProjectPainterActivity opened = Robolectric.buildActivity(CAProjectPainterActivity.class, painter).setup().get();
        idle();
        assertNotNull(findText(find(opened.getWindow().getDecorView(), TextLayer.class), "Title"));
    }

    @Test
    public void aSoundFromTheLibraryIsAttachedToThePlayheadFrameAndCopied() throws Exception {
        // No clip is attached, so the frame starts without audio; the helper stores the editor in
        // frameEditor.
        Frame frame = openOnImageFrame(null);
        CAFrameEditorActivity editor = frameEditor;
        TestPurchases.setPurchased("stopmotion_soundfx", true);
        addMenu(editor, "Audio");
        AudioSelectionView chooser = find(editor.getWindow().getDecorView(), AudioSelectionView.class);
        ((TabLayout) chooser.findViewById(R.id.caaudioslectionview_tab_layout)).getTabAt(2).select();
        idle();
        ListView list = chooser.findViewById(R.id.caaudiochooser_listview);
        // The adapter builds row 0 outside the list, and a click on its title chooses that sound.
        list.getAdapter().getView(0, null, list).findViewById(R.id.caaudiolistitem_title).performClick();
        idle();
        assertNotNull(frame.getAudio());
        // The sound file is copied into the project folder under the name the clip records.
        assertTrue(new File(project.getPath(), frame.getAudio().getFile()).isFile());
    }

    @Test
    public void aPickedFileIsImportedByItsType() throws Exception {
        // Registers the provider before the editor asks it for names, types or streams.
        Robolectric.setupContentProvider(Picked.class, Picked.AUTHORITY);
        File archive = new File(image.getParent(), "welcome.stopmotionstudiomobile");
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(archive.getName())) {
            java.nio.file.Files.copy(in, archive.toPath());
        }
        CAFrameEditorActivity editor = open();
        TestPurchases.setPurchased("stopmotion_import", true);
        addMenu(editor, "File");
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The PNG's name yields the type image/png, so it is imported as one image frame.
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Picked.uri(image)));
        await(() -> project.getFrameList().getFrameCount() == 2);

        addMenu(editor, "File");
        request = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The archive is served as application/octet-stream and imported by its contents.
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Picked.uri(archive)));
        await(() -> project.getFrameList().getFrameCount() > 2);
        // The welcome archive adds six frames to the two already there.
        assertEquals(8, project.getFrameList().getFrameCount());
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land")
    public void aVoiceOverIsRecordedForThePlayheadFrame() throws Exception {
        // Two frames per second, so each frame lasts half a second of the take.
        project.setFps(2);
        Frame frame = openOnImageFrame(null);
        // Granted only here, just before the microphone button is used.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CAFrameEditorActivity editor = frameEditor;
        editor.findViewById(R.id.caframeeditor_microphonebutton).performClick();
        await(() -> find(editor.getWindow().getDecorView(), AudioRecorderView.class) != null);
        AudioRecorderView recorder = find(editor.getWindow().getDecorView(), AudioRecorderView.class);
        // The sheet is as tall as its content: the preview, whose frames move with the take, shows above it.
        int[] sheet = new int[2];
        editor.findViewById(R.id.configurationview_viewconfiguration).getLocationInWindow(sheet);
        // The sheet's top must lie in the lower half of the window.
        assertTrue("sheet at " + sheet[1], sheet[1] > editor.getWindow().getDecorView().getHeight() / 2);
        tapText(editor, "Record");
        await(() -> recorder.getCurrentTimeIndex() > 0);
        // The take moves the frames from the start, before any Play has shown the timeline.
        await(() -> editor.findViewById(R.id.catimeline_scrollview).getScrollX() > 0);
        tapText(editor, "Stop");
        File take = recorder.getRecordedAudioFile();
        // The take is written into the audio cache folder as record-<something>.m4a.
        assertEquals(new File(new AudioFileUtils().getCacheDirectory()), take.getParentFile());
        assertTrue(take.getName().matches("record-.*\\.m4a"));
        // The host's MediaRecorder writes no file: the take's bytes are put there by hand.
        try (FileOutputStream out = new FileOutputStream(take)) {
            out.write(new byte[] {1, 2, 3});
        }
        // Done attaches the take to the playhead frame and copies it into the project folder.
        editor.findViewById(R.id.configurationview_donebtn).performClick();
        idle();
        assertEquals(take.getName(), frame.getAudio().getFile());
        assertEquals(AudioClip.ClipType.Recording, frame.getAudio().getType());
        assertTrue(new File(project.getPath(), take.getName()).isFile());
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land")
    public void theFrameMenuOpensTheClipEditorAndAVolumeChangeIsKept() throws Exception {
        // Opens the clip editor with the trim starting at 0 ms.
        CAFrameEditorActivity editor = openClipEditor(0);
        // A private field of the activity, read by reflection.
        AudioController audio = field(editor, "audioPlayer");
        View sheet = editor.findViewById(R.id.caframeeditor_configurationview);
        // A finger on the Volume tab, which lies on screen below the sheet's content.
        View volume = ((TabLayout) sheet.findViewById(R.id.tab_layout)).getTabAt(1).view;
        EditorFixtures.touch(editor, volume);
        idle();
        assertTrue(volume.isSelected());
        // Taps item 7 of the volume carousel, using the fixtures' 500 ms idle rather than this
        // class's 100 ms one.
        EditorFixtures.tapItem(sheet, 7);
        EditorFixtures.idle();
        // The mix is still current while the sheet is open; it becomes stale only after Done
        // stores the new volume.
        assertFalse(audio.isStale());
        sheet.findViewById(R.id.configurationview_donebtn).performClick();
        idle();
        // The slider moves toward the tapped 35 % and stops where the tap's scroll ended.
        assertTrue(project.getFrameList().getFrame(0).getAudio().getVolume() < 1f);
        assertTrue(audio.isStale());
    }

    @Test
    public void theClipEditorOpenedOnTheVolumeTabPlaysFromTheTrimStartAndCancelKeepsTheClip() throws Exception {
        // The sheet reopens on the tab it showed last, so storing index 1 makes it open on the
        // volume tab.
        PreferenceStore.getInstance().writeInt("Configuration-AudioEditor-last_tab_index", 1);
        CAFrameEditorActivity editor = openClipEditor(400);
        View sheet = editor.findViewById(R.id.caframeeditor_configurationview);
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.configurationview_btnRight).getVisibility());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.configurationview_btnLeft).getVisibility());
        // Every source the shadow player opens reports a length of 2000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Starts playback on the clip editor's player.
        sheet.findViewById(R.id.configurationview_btnRight).performClick();
        // The clip editor is the player the editor's playback follows.
        MediaPlayer player = field(field(field(editor, "playbackController"), "mPlayer"), "mediaPlayer");
        shadowOf(Looper.getMainLooper()).idle();
        // Playback starts at the trim start of 400 ms, within 100 ms.
        assertEquals(400, player.getCurrentPosition(), 100);
        sheet.findViewById(R.id.configurationview_btnRight).performClick();
        // The second click stops playback before Cancel, which must leave the frame's clip in
        // place.
        sheet.findViewById(R.id.configurationview_cancelbtn).performClick();
        idle();
        assertNotNull(project.getFrameList().getFrame(0).getAudio());
    }

    @Test
    public void theClipEditorsPlayMovesThePlayheadFromTheStart() throws Exception {
        // At 2 fps the second frame begins 0.5 s into the 2000 ms clip, so the playhead reaches
        // index 1.
        project.setFps(2);
        CAFrameEditorActivity editor = openClipEditor(0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        tapText(editor, "Play");
        // The timeline is hidden and nothing draws while the clip plays: no draw reports its scroll.
        await(() -> project.getFrameList().getPlayheadIndex() == 1);
    }

    /** The clip editor opened from the frame menu on a frame with two seconds of a recording, played from start ms on. */
    private CAFrameEditorActivity openClipEditor(int start) throws Exception {
        // Two seconds of decoded audio in the cache, as the import leaves it.
        try (FileOutputStream out = new FileOutputStream(new File(new AudioFileUtils().getCacheDirectory(), "take.pcm"))) {
            // Two seconds at 44100 × 4 bytes per second: 352800 zero bytes.
            out.write(new byte[2 * 44100 * 4]);
        }
        // The clip names take.m4a and keeps the decoded take.pcm written above in the cache.
        AudioClip take = new AudioClip(null, "take.m4a", 0L, AudioClip.ClipType.Recording);
        take.setStart(start);
        // The helper stores the opened editor in frameEditor, read on the next line.
        openOnImageFrame(take);
        CAFrameEditorActivity editor = frameEditor;
        RecyclerView strip = editor.findViewById(R.id.framebyframelistview);
        // The strip fills asynchronously; the thumb is tapped only once its holder exists.
        await(() -> strip.findViewHolderForAdapterPosition(0) != null);
        View thumb = strip.findViewHolderForAdapterPosition(0).itemView;
        long now = SystemClock.uptimeMillis();
        // A down and up at (10, 10) inside the thumb open its frame menu, where "Audio" is tapped.
        thumb.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        thumb.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        tapText(editor, "Audio");
        // The sheet shows the tab it showed last; it opens once the audio mix is up to date.
        await(() -> editor.findViewById(R.id.configurationview_contentview) != null
                && ((ViewGroup) editor.findViewById(R.id.configurationview_contentview)).getChildCount() > 0);
        return editor;
    }

    @Test
    public void theShareButtonOpensTheShareView() throws Exception {
        CAFrameEditorActivity editor = open();
        editor.findViewById(R.id.caframeeditor_sharebutton).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(find(dialog.getWindow().getDecorView(), ShareView.class));
    }

    @Test
    public void theHelpButtonShowsTipsAndASecondTapHidesThem() throws Exception {
        CAFrameEditorActivity editor = open();
        ViewGroup tips = editor.findViewById(R.id.tooltip_container);
        editor.findViewById(R.id.caframeeditor_helpbutton).performClick();
        idle();
        assertTrue(tips.getChildCount() >= 7);
        assertNotNull(findText(tips, "Voice Over"));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.tooltip_more).getVisibility());
        editor.findViewById(R.id.caframeeditor_helpbutton).performClick();
        idle();
        assertEquals(View.GONE, editor.findViewById(R.id.tooltip_more).getVisibility());
        assertNull(findText(tips, "Voice Over"));
    }

    @Test
    public void aHelpTopicShowsOnceAndTheNextWaitsTwentyMinutes() throws Exception {
        // Stored as a float of epoch milliseconds, one hour back, which is more than the twenty
        // minutes a topic waits.
        PreferenceStore.getInstance().writeFloat("HELP_MANAGER_LAST_SHOWN_DATE", System.currentTimeMillis() - 3600_000L);
        CAFrameEditorActivity editor = open();
        ViewGroup sheet = editor.findViewById(R.id.caframeeditor_configurationview);
        HelpManagerView help = find(sheet, HelpManagerView.class);
        assertNotNull(help);
        assertEquals(Localizer.translate("help_info_timeline"),
                ((TextView) help.findViewById(R.id.cahelpmanager_description)).getText().toString());
        help.findViewById(R.id.cahelpmanager_bg).performClick();
        // A tap on the background closes the topic and hides the sheet.
        await(() -> sheet.getVisibility() == View.GONE);
        // Closing advances the stored topic index from 0 to 1.
        assertEquals(1, PreferenceStore.getInstance().readInt("HELP_MANAGER_INDEX_FrameEditor", 0));

        // A second editor opened at once finds less than twenty minutes gone, so no topic shows.
        CAFrameEditorActivity again = open();
        assertNull(find(again.findViewById(R.id.caframeeditor_configurationview), HelpManagerView.class));
    }

    /** A document provider serving files of the cache folder by name. */
    public static class Picked extends ContentProvider {
        static final String AUTHORITY = "editor.media.test";

        /**
         * A content URI with this authority and the file's name as its only path segment.
         */
        static Uri uri(File file) {
            return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getName()).build();
        }

        /**
         * Resolves the last path segment inside the provider's cache folder, the same folder the
         * test writes to.
         */
        private File file(Uri uri) {
            return new File(getContext().getCacheDir(), uri.getLastPathSegment());
        }

        public boolean onCreate() { return true; }
        /**
         * Returns one row with only the display name, whatever columns are asked for.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }
        /**
         * Only a .png ending yields an image type; every other name yields
         * application/octet-stream.
         */
        public String getType(Uri uri) {
            return uri.getLastPathSegment().endsWith(".png") ? "image/png" : "application/octet-stream";
        }
        /**
         * Always opens read-only, whatever mode is requested; a missing file throws
         * FileNotFoundException.
         */
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    // ---- helpers

    private CAFrameEditorActivity frameEditor;

    /** The editor on a project of one image frame, with the playhead on that frame. */
    private Frame openOnImageFrame(AudioClip clip) throws Exception {
        // A null clip leaves the frame without audio; the project is saved before open so the
        // editor loads it.
        EditorFixtures.addFrame(project, Color.RED).setAudio(clip);
        project.save();
        frameEditor = open();
        // The left key steps the playhead back onto the image frame at index 0.
        key(frameEditor, KeyEvent.KEYCODE_DPAD_LEFT);
        Frame frame = project.getFrameList().getFrame(0);
        await(() -> project.getFrameList().getPlayhead() == frame);
        return frame;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    private CAFrameEditorActivity open() throws Exception {
        ActivityController<CAFrameEditorActivity> controller = Robolectric.buildActivity(CAFrameEditorActivity.class).setup();
        // Recorded before waiting, so tearDown destroys the editor even if the wait below times
        // out.
        editors.add(controller);
        CAFrameEditorActivity editor = controller.get();
        CACaptureView camera = editor.findViewById(R.id.caframeeditor_captureview);
        await(camera::isReady);
        return editor;
    }

    /** The "+" button, then the item of its popover menu with this title. */
    private static void addMenu(CAFrameEditorActivity editor, String item) throws Exception {
        editor.findViewById(R.id.caframeeditor_addbutton).performClick();
        tapText(editor, item);
    }

    /**
     * Waits for the text, then climbs from its view to the nearest ancestor with a click listener
     * and clicks that. The climb assumes some ancestor has a listener.
     */
    private static void tapText(CAFrameEditorActivity editor, String text) throws Exception {
        await(() -> findText(editor.getWindow().getDecorView(), text) != null);
        View view = findText(editor.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /**
     * Reads the picker's private listener by reflection.
     */
    private static ImagePickerView.ImagePickerListener pickerListener(ImagePickerView picker) throws Exception {
        java.lang.reflect.Field field = ImagePickerView.class.getDeclaredField("listener");
        field.setAccessible(true);
        return (ImagePickerView.ImagePickerListener) field.get(picker);
    }

    /**
     * A solid 80×60 ARGB bitmap of one colour.
     */
    private static Bitmap bitmap(int color) {
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * The PNG quality of 100 has no effect, since PNG is lossless.
     */
    private static void write(File file, int color) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap(color).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }


    /**
     * Measures and lays out the view at exactly 1280×720, so lists create their view holders.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1280, 720);
    }



    /**
     * A 100 ms run of the main looper, shorter than EditorFixtures.idle's 500 ms; calls without a
     * class name use this one.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

}
