/*
 * Exercises the application's start-up under Robolectric. Each test takes the already running
 * application, prepares files or preferences, calls onCreate again, and checks what start-up did
 * to the cache directory, the project library, the reset flag and the private "assets" directory.
 * The application is registered in AppContextHolder before any explicit onCreate, so the
 * singletons used here already resolve against it.
 */
package com.welvilin.stopmotionstudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import app.media.AppContextHolder;
import app.media.MediaFileManager;
import app.media.PreferenceStore;
import stopmotion.project.LibraryManager;
import stopmotion.project.Project;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void startSetsUpTheLibrariesAndListsTheProjects() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // Robolectric created the application before the test body, so the holder already points
        // at this instance.
        assertEquals(app, AppContextHolder.getInstance().getContext());
        // The project is created before start-up so that the library scan done by onCreate has to
        // find it.
        Project project = new Project(null);
        project.create();
        File cached = new File(app.getCacheDir(), "stale.tmp");
        assertTrue(cached.createNewFile());

        // A second, explicit start-up, so that its work acts on the file and the project set up
        // above.
        app.onCreate();

        assertFalse(cached.exists());
        List<Project> projects = LibraryManager.getInstance().getProjects();
        // After start-up the library holds two entries: the first has no path, and the second is
        // the project created above.
        assertNull(projects.get(0).getPath());
        assertEquals(2, projects.size());
        assertEquals(project.getPath(), projects.get(1).getPath());
    }

    @Test
    public void aPendingResetClearsTheSettingsAndAssets() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // A stored setting plus the pending reset flag: start-up is expected to honour the flag,
        // wipe the setting and the assets, and clear the flag itself.
        PreferenceStore.getInstance().writeString("defaultProjectName", "Clay");
        PreferenceStore.getInstance().writeBoolean("isResetSettings", true);
        File asset = new File(app.getDir("assets", Context.MODE_PRIVATE), "learn.plist");
        assertTrue(asset.createNewFile());

        app.onCreate();

        assertFalse(asset.exists());
        assertFalse(PreferenceStore.getInstance().readBoolean("isResetSettings"));
        assertNull(PreferenceStore.getInstance().readStringOrNull("defaultProjectName"));
    }

    @Test
    public void bundledAssetsReachTheAssetReaders() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // Names resolve inside the private "assets" directory. A bundled name comes back as a copy
        // there with the same bytes as the packaged asset, and an unbundled name gives null.
        File backdrop = MediaFileManager.getInstance().findAssetFile("background_02.jpg");

        assertEquals(new File(app.getDir("assets", Context.MODE_PRIVATE), "background_02.jpg"), backdrop);
        try (InputStream bundled = app.getAssets().open("background_02.jpg")) {
            assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(backdrop.toPath()));
        }
        assertNull(MediaFileManager.getInstance().findAssetFile("missing.plist"));
    }
}
