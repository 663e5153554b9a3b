/*
 * Drives project create, save, reload, rename, delete, import and undo through Project and the
 * LibraryManager singleton on Robolectric storage. setUp gives the file and preference singletons
 * their context and re-initializes the library before each test takes its instance. createProject
 * is the shared way to make a project: build it with no path, let create() make its folder and
 * files, then add it to the library. Tests then reopen projects from their paths to check what
 * reached disk.
 */
package stopmotion.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.audio.AudioClip;
import app.media.BroadcastHelper;
import app.media.MediaFileManager;
import app.media.PreferenceStore;
import app.media.UndoManager;
import app.media.ZipExtractor;

/** The project jobs as the explorer and the editor run them: through Project and LibraryManager. */
@RunWith(RobolectricTestRunner.class)
public class ProjectLibraryTest {

    private LibraryManager library;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // The file and preference singletons need a context before LibraryManager.initialize()
        // reads the library.
        MediaFileManager.getInstance().setContext(context);
        PreferenceStore.getInstance().setContext(context);
        LibraryManager.initialize();
        library = LibraryManager.getInstance();
    }

    private Project createProject() throws Exception {
        // A null path lets create() choose the folder from the default name.
        Project project = new Project(null);
        project.create();
        library.add(project);
        return project;
    }

    @Test
    public void createMakesUniqueFoldersFromTheDefaults() throws Exception {
        // Defaults come from the preferences that create() reads: name, frame rate and aspect
        // ratio.
        PreferenceStore.getInstance().writeString("defaultProjectName", "Clay");
        PreferenceStore.getInstance().writeInt("defaultProjectFPS", 12);
        PreferenceStore.getInstance().writeString("defaultProjectAspectRatio", "2");

        Project first = createProject();
        Project second = createProject();

        assertEquals(new File(library.getLibraryPath(), "Clay.stopmotion").getPath(), first.getPath());
        // A second project with the same default name gets "(1)" added to keep its folder unique.
        assertEquals(new File(library.getLibraryPath(), "Clay(1).stopmotion").getPath(), second.getPath());
        assertTrue(new File(first.getPath(), Project.PROJECT_META_DATA_FILE_NAME).isFile());
        assertTrue(new File(first.getPath(), Project.PROJECT_FRAMES_FILE_NAME).isFile());

        Project reopened = new Project(second.getPath());
        reopened.reload();
        assertEquals("Clay(1)", reopened.getName());
        assertEquals(12, reopened.getFps());
        assertTrue(reopened.isAspectRatioMask());
        // The stored "2" comes back as the mask turned on with format 1.0.
        assertEquals(1.0, reopened.getAspectRatioMaskFormat(), 1e-9);
        // A new project starts with one frame, and its playhead is the capture position.
        assertEquals(1, reopened.getFrameList().getFrameCount());
        assertFalse(reopened.getFrameList().getPlayhead().isNotCapture());
    }

    @Test
    public void framesDurationsAudioAndPlayheadSurviveSaveAndReload() throws Exception {
        Project project = createProject();
        FrameList list = project.getFrameList();
        Frame a = new Frame(Frame.FrameType.FrameTypeImage);
        Frame b = new Frame(Frame.FrameType.FrameTypeImage);
        b.setDuration(3);
        b.setAudio(new AudioClip("Hello", "record-1.m4a", 1500L, AudioClip.ClipType.Recording));
        // a and b go in at 0 and 1, before the new project's one existing frame, which makes
        // three.
        list.insertFramesAt(Arrays.asList(a, b), Arrays.asList(0, 1));
        list.setPlayhead(b);
        project.save();

        Project reopened = new Project(project.getPath());
        reopened.reload();
        FrameList back = reopened.getFrameList();
        assertEquals(3, back.getFrameCount());
        assertEquals(a.getFrameId(), back.getFrame(0).getFrameId());
        assertEquals(3, back.getFrame(1).getDuration());
        assertEquals("record-1.m4a", back.getFrame(1).getAudio().getFile());
        // The playhead is saved as the current frame id and comes back pointing at b.
        assertEquals(b.getFrameId(), back.getCurrentFrameId());
        // Frame count counts durations: a 1 + b 3 + the existing frame 1 = 5, the same as the
        // sequence length.
        assertEquals(5, reopened.getFrameCount());
        assertEquals(5, back.getSequence().size());
    }

    @Test
    public void renameDeleteAndListTheLibrary() throws Exception {
        Project project = createProject();
        Project other = createProject();
        // Index 0 holds an entry with no path, ahead of the projects.
        assertNull(library.getProjects().get(0).getPath());
        assertTrue(library.getProjects().contains(project));

        assertTrue(project.rename("Robots"));
        assertEquals("Robots", new Project(project.getPath()).getName());
        // Renaming to a name already taken fails and returns false.
        assertFalse(other.rename("Robots"));

        library.delete(project);
        assertFalse(new File(project.getPath()).exists());
        assertFalse(library.getProjects().contains(project));
        // Deleting updates the list in place, so no reload is flagged.
        assertFalse(library.needsReload());

        // Re-initializing reads the library from disk again, giving the pathless entry and then
        // the one project left.
        LibraryManager.initialize();
        List<String> paths = new ArrayList<>();
        for (Project p : LibraryManager.getInstance().getProjects()) paths.add(p.getPath());
        assertNull(paths.get(0));
        assertEquals(Arrays.asList(null, other.getPath()), paths);
    }

    /**
     * Each top-level file becomes an entry named by its file name alone, so the archive is flat.
     */
    private static byte[] zip(File dir) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (File f : dir.listFiles()) {
                out.putNextEntry(new ZipEntry(f.getName()));
                out.write(Files.readAllBytes(f.toPath()));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private void importArchive(byte[] archive, String name) throws Exception {
        File dir = MediaFileManager.getInstance().getTempFile("import-" + name);
        // Extracts into a temp folder first; importProject then brings that folder into the
        // library under the given name.
        new ZipExtractor().extract(new ByteArrayInputStream(archive), dir.getPath(), null);
        library.importProject(name, dir.getPath());
    }

    @Test
    public void importsAnArchiveAndRefusesABadOne() throws Exception {
        Project source = createProject();
        byte[] archive = zip(new File(source.getPath()));
        int before = library.getProjects().size();

        importArchive(archive, "Shared Movie");
        // The imported project is added at the end of the list.
        Project imported = library.getProjects().get(before);
        assertEquals(new File(library.getLibraryPath(), "Shared Movie.stopmotion").getPath(), imported.getPath());
        imported.reload();
        assertEquals(1, imported.getFrameList().getFrameCount());

        try {
            importArchive("not a zip".getBytes("UTF-8"), "Broken");
            fail("a bad archive was imported");
        } catch (Exception expected) {
            assertEquals(before + 1, library.getProjects().size());
            assertFalse(new File(library.getLibraryPath(), "Broken.stopmotion").exists());
        }
    }

    @Test
    public void undoAndRedoRunTheirActionsAndNotify() {
        UndoManager undo = UndoManager.getInstance();
        undo.setContext(RuntimeEnvironment.getApplication());
        undo.removeAllActions();
        List<String> seen = new ArrayList<>();
        BroadcastHelper.registerObserver(this, null, "CAUndoManagerDidUndoChangeNotification", new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getAction());
            }
        });
        int[] value = {1};
        Runnable[] setTo = new Runnable[1];
        // Each run flips the value between 1 and 2 and registers itself as the undo, so undo runs
        // it to flip back and registers it again as the redo.
        setTo[0] = () -> {
            int old = value[0];
            value[0] = old == 1 ? 2 : 1;
            undo.registerUndo("Change", setTo[0]);
        };
        setTo[0].run();
        assertEquals(2, value[0]);
        undo.undo();
        assertEquals(1, value[0]);
        assertTrue(undo.canRedo());
        undo.redo();
        assertEquals(2, value[0]);
        // Only undo posts this notification; redo adds no second entry.
        assertEquals(Arrays.asList("CAUndoManagerDidUndoChangeNotification"), seen);
        // Removes the receiver so it does not outlive the test.
        BroadcastHelper.unregisterObserver(this, null);
    }
}
