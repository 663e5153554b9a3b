/*
 * Robolectric tests that start CAProjectExplorerActivity the way the launcher, a chooser result or
 * a view link would, then drive it with taps, long-presses and dialog buttons. Each test checks
 * the intents the activity starts, the folders in the library path and LibraryManager's project
 * list. State is seeded through LibraryManager, Project, shared preferences, TestPurchases, the
 * shadow metadata retriever and the shadow content resolver. Work that runs off the main thread
 * (import, duplicate, play, export, share) is polled with await, which idles the main looper
 * between checks. The shared helpers at the end walk the view tree and advance the looper.
 */
package com.welvilin.stopmotionstudio.projectexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.frameeditor.CAFrameEditorActivity;
import com.welvilin.stopmotionstudio.frameeditor.FrameImageProducer;
import com.welvilin.stopmotionstudio.settings.CASettingsActivity;
import com.welvilin.stopmotionstudio.store.StoreManager;
import com.welvilin.stopmotionstudio.ui.CAWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import app.export.ExportFormat;
import app.export.RendererRegistry;
import app.media.BroadcastHelper;
import app.media.MediaFileManager;
import app.media.PreferenceStore;
import app.media.ResolutionPresets;
import app.media.Size2;
import app.media.SyncObjectRegistry;
import billing.TestPurchases;
import stopmotion.project.Frame;
import stopmotion.project.LibraryManager;
import stopmotion.project.Project;
import com.welvilin.stopmotionstudio.frameeditor.EditorFixtures;

/** The studio as its launcher starts it, after MainApplication, on projects the tests make. */
@RunWith(RobolectricTestRunner.class)
public class CAProjectExplorerActivityTest {

    /** MediaFileManager keeps the asset dir of the context it first served; each test has its own. */
    @After
    public void forgetTheAssetDir() throws Exception {
        // JUnit runs @After methods even when the test fails, so a broken test still leaves no
        // cached directory for the next one.
        EditorFixtures.forgetAssetDir();
        forgetTheFileProviderRoots();
    }

    /** FileProvider keeps the roots of the first context it served, in another test's temp dir. */
    private static void forgetTheFileProviderRoots() throws Exception {
        // The field is private and static, so it is read by reflection with a null receiver.
        // Clearing the map makes the next FileProvider lookup build its roots from the context
        // that is current then. If the field name is not found, teardown throws
        // NoSuchFieldException.
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * setup() takes the activity through create, start, resume and visible. The idle that follows
     * runs what those steps posted. Each call builds a new instance and leaves earlier ones alive,
     * which is how tests check what a second launch remembers.
     */
    private static CAProjectExplorerActivity start(Intent intent) {
        CAProjectExplorerActivity activity = Robolectric.buildActivity(CAProjectExplorerActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * An explicit intent with only the component set, like a launcher tap with no data to import.
     */
    private static CAProjectExplorerActivity start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), CAProjectExplorerActivity.class));
    }

    @Test
    public void theLauncherShowsHomeProjectsAndIdeasAndTheWelcomeOnce() {
        // On the first launch the activity starts the welcome screen and selects the home tab.
        CAProjectExplorerActivity activity = start();
        assertEquals(CAWelcomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.findViewById(R.id.explorer_homebtn).isSelected());
        assertNotNull(find(activity.findViewById(R.id.explorer_welcomeheaderview), text("Let's Make a Movie!")));

        activity.findViewById(R.id.explorer_ideasbtn).performClick();
        idle();
        View learn = activity.findViewById(R.id.explorer_view_learn);
        assertEquals(View.VISIBLE, learn.getVisibility());
        assertNotNull(find(learn, text("Manuals")));
        assertNotNull("a section of learn.plist", find(learn, text("Getting Started")));
        assertNotNull(find(learn, text("First Steps")));
        assertNotNull(find(learn, text("Tooltips")));
        assertNotNull(find(learn, text("Onion Skin")));

        // The projects tab hides the learn view and shows the sort options without needing an
        // idle.
        activity.findViewById(R.id.explorer_projectsbtn).performClick();
        assertEquals(View.GONE, learn.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.explorer_sort_options).getVisibility());

        // A second instance reads the saved tab, so projects is selected. No welcome is started
        // this time, so the next started activity is null.
        CAProjectExplorerActivity again = start();
        assertTrue("the last tab comes back", again.findViewById(R.id.explorer_projectsbtn).isSelected());
        assertEquals(null, shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void theIdeasAndProjectsGridsLayOutEveryCardAt800And1280Dp() throws Exception {
        addProjects(4);
        for (String screen : new String[] {"w800dp-h600dp", "w1280dp-h800dp"}) {
            // setQualifiers changes the configuration for activities built after it, so each pass
            // lays out the explorer at that screen size.
            RuntimeEnvironment.setQualifiers(screen);
            CAProjectExplorerActivity activity = start();
            activity.findViewById(R.id.explorer_projectsbtn).performClick();
            idle();
            // Every RecyclerView under the projects grid and the learn view is gathered. Each must
            // have as many laid-out children as adapter items, so no card was left off screen.
            // With 4 projects, the projects grid needs at least 4 children.
            List<View> grids = new ArrayList<>();
            collect(activity.findViewById(R.id.explorer_projectsgridview), v -> v instanceof RecyclerView, grids);
            activity.findViewById(R.id.explorer_ideasbtn).performClick();
            idle();
            collect(activity.findViewById(R.id.explorer_view_learn), v -> v instanceof RecyclerView, grids);
            for (View grid : grids) {
                assertEquals(screen, ((RecyclerView) grid).getAdapter().getItemCount(), ((RecyclerView) grid).getChildCount());
            }
        }
    }

    /**
     * NATIVE graphics give real text measurement, so line counts and view bounds come from an
     * actual layout.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhoneShowsAWholeHomeCardAndEachTabOnOneLine() throws Exception {
        addProjects(7);
        for (String screen : new String[] {"w640dp-h360dp-land", "w360dp-h640dp-port"}) {
            RuntimeEnvironment.setQualifiers(screen);
            CAProjectExplorerActivity activity = start();
            RecyclerView grid = activity.findViewById(R.id.caprojectgridtab_gridview);
            View card = grid.getChildAt(0);
            // The first card's top plus its image's bottom puts the image's lower edge in grid
            // coordinates. That edge must not pass the grid's height.
            assertTrue(screen, card.getTop() + card.findViewById(R.id.grid_item_image).getBottom() <= grid.getHeight());
            ViewGroup bar = activity.findViewById(R.id.explorer_bottombar);
            for (int i = 0; i < bar.getChildCount(); i++) {
                // Every child of the bottom bar is cast to TextView and must wrap to exactly one
                // line.
                assertEquals(screen, 1, ((TextView) bar.getChildAt(i)).getLineCount());
            }
        }
    }

    @Test
    public void theNewMovieCellMakesAProjectAndOpensItInTheEditor() {
        CAProjectExplorerActivity activity = start();
        int before = LibraryManager.getInstance().getProjects().size();
        // The first grid_item_root found depth first is the New Movie cell, which comes before any
        // project.
        View cell = find(activity.findViewById(R.id.explorer_projectsgridview), v -> v.getId() == R.id.grid_item_root);
        cell.performClick();

        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CAFrameEditorActivity.class.getName(), started.getComponent().getClassName());
        // The editor receives the new project through SyncObjectRegistry under the key
        // "CAProject". Its folder must already hold stopmotion.meta.
        Project project = (Project) SyncObjectRegistry.getInstance().get("CAProject");
        assertTrue(new File(project.getPath(), "stopmotion.meta").exists());
        assertEquals(before + 1, LibraryManager.getInstance().getProjects().size());
    }

    @Test
    public void theProjectMenuRenamesAndDeletes() throws Exception {
        // A fresh project made on disk and added to the library, so it shows in the grid before
        // the activity starts.
        Project project = new Project(null);
        project.create();
        LibraryManager.getInstance().add(project);
        CAProjectExplorerActivity activity = start();

        menu(activity, project.getName(), "Rename");
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(rename.getWindow().getDecorView(), v -> v instanceof EditText)).setText("Renamed");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Renamed", project.getName());
        // Renaming moves the folder to "<name>.stopmotion" under the library path, as well as
        // changing the project's name.
        assertTrue(new File(LibraryManager.getInstance().getLibraryPath(), "Renamed.stopmotion").isDirectory());
        assertNotNull(find(activity.findViewById(R.id.explorer_projectsgridview), text("Renamed")));

        menu(activity, "Renamed", "Delete");
        AlertDialog delete = (AlertDialog) ShadowDialog.getLatestDialog();
        // The delete confirmation must be a new dialog, not the rename dialog still reported as
        // the latest.
        assertNotSame(rename, delete);
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(LibraryManager.getInstance().getLibraryPath(), "Renamed.stopmotion").exists());
        assertFalse(LibraryManager.getInstance().getProjects().contains(project));
    }

    @Test
    public void anArchiveIsImportedFromTheChooserAndFromAnotherApp() throws Exception {
        CAProjectExplorerActivity activity = start();
        activity.findViewById(R.id.explorer_importbtn).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser result is delivered with a file URI. The import runs in the background, so
        // the test waits for the name to reach the library.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(archive("Picked"))));
        await(() -> imported("Picked"));

        // The second import arrives as an ACTION_VIEW intent to a new explorer instance, the way
        // another app would hand over the file.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(archive("Holiday")));
        view.setClass(RuntimeEnvironment.getApplication(), CAProjectExplorerActivity.class);
        start(view);
        await(() -> imported("Holiday"));
        assertTrue(new File(LibraryManager.getInstance().getLibraryPath(), "Holiday.stopmotion/frames.meta").exists());
    }

    /** A project of this studio zipped as the share renderer writes it: its files at the root. */
    private static File archive(String name) throws Exception {
        // Each call creates a separate new project to zip. Its name does not matter, because the
        // archive's file name is what the import is expected to use.
        Project source = new Project(null);
        source.create();
        File archive = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".stopmotionstudiomobile");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            // Only the project folder's top-level entries are written, each under its bare name
            // with no folder prefix.
            for (File file : new File(source.getPath()).listFiles()) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                try (FileInputStream in = new FileInputStream(file)) {
                    in.transferTo(zip);
                }
            }
        }
        return archive;
    }

    private static boolean imported(String name) {
        // The import adds to the list on its own thread, holding the library's lock.
        synchronized (LibraryManager.getInstance()) {
            // The stream runs inside the lock, so the list is not changed while it is read.
            return LibraryManager.getInstance().getProjects().stream().anyMatch(p -> name.equals(p.getName()));
        }
    }

    @Test
    public void anArchiveThatCannotBeOpenedShowsAnError() {
        CAProjectExplorerActivity activity = start();
        activity.findViewById(R.id.explorer_importbtn).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The file is never created, so the chosen URI points at nothing and the import must fail.
        // The only check is that a dialog is showing.
        File gone = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Gone.stopmotionstudiomobile");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theSortMenuOrdersTheProjectsAndIsRemembered() throws Exception {
        // Projects are renamed so that creation order differs from name order.
        for (String name : new String[] {"Zebra", "Apple"}) {
            Project project = new Project(null);
            project.create();
            project.rename(name);
            LibraryManager.getInstance().add(project);
        }
        CAProjectExplorerActivity activity = start();
        activity.findViewById(R.id.explorer_projectsbtn).performClick();
        activity.findViewById(R.id.explorer_btn_sort).performClick();
        idle();
        // The sort button opens a menu under the explorer root. Tapping "Name" must order Apple
        // before Zebra.
        tap(find(activity.findViewById(R.id.explorer_root), text("Name")));
        assertTrue(below(activity, "Apple", "Zebra"));

        // The order button reverses the sort, so Zebra comes first.
        activity.findViewById(R.id.explorer_btn_sort_order).performClick();
        idle();
        assertTrue(below(activity, "Zebra", "Apple"));

        // A new instance shows "Name" on the sort button and keeps the reversed order, so both the
        // key and the direction are saved.
        CAProjectExplorerActivity again = start();
        assertEquals("Name", ((TextView) again.findViewById(R.id.explorer_btn_sort)).getText().toString());
        assertTrue(below(again, "Zebra", "Apple"));
    }

    /** True when the cell of the first project comes before the second's, both after "New Movie". */
    private static boolean below(CAProjectExplorerActivity activity, String first, String second) {
        // Only the grid's laid-out children are read. A cell scrolled out of the layout would be
        // missing from the labels.
        ViewGroup grid = activity.findViewById(R.id.caprojectgridtab_gridview);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            labels.add(((TextView) grid.getChildAt(i).findViewById(R.id.grid_item_label)).getText().toString());
        }
        // For labels [New Movie, Apple, Zebra], below(Apple, Zebra) gives indexOf 1 > 0 and 1 < 2,
        // so true. An absent second label has index -1, so the result is false. A first label
        // equal to "New Movie" fails the > 0 test.
        return labels.indexOf("New Movie") == 0 && labels.indexOf(first) > 0 && labels.indexOf(first) < labels.indexOf(second);
    }

    @Test
    public void settingsLearnItemsAndTheFirstStepsTourOpen() {
        CAProjectExplorerActivity activity = start();
        // This consumes the welcome intent started on the first launch, so later reads see only
        // what the taps start.
        shadowOf(activity).getNextStartedActivity();
        // The header's "Let's Make a Movie!" card opens the tour inside the configuration view
        // rather than starting an activity.
        tap(find(activity.findViewById(R.id.explorer_welcomeheaderview), text("Let's Make a Movie!")));
        idle();
        ViewGroup tour = activity.findViewById(R.id.caexplorer_configurationview);
        assertNotNull(find(tour, text("Tap New Movie to start a project.")));

        activity.findViewById(R.id.explorer_settingsbtn).performClick();
        assertEquals(CASettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        activity.findViewById(R.id.explorer_ideasbtn).performClick();
        idle();
        tap(find(activity.findViewById(R.id.explorer_view_learn), text("First Steps")));
        // A learn item opens CAWebView with an https URL in the "url" extra.
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(CAWebView.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").startsWith("https://"));
    }

    @Test
    public void theHeadersAndTooltipsShowTheBundledArt() {
        CAProjectExplorerActivity activity = start();
        activity.findViewById(R.id.explorer_ideasbtn).performClick();
        idle();
        List<View> images = new ArrayList<>();
        // Card images are gathered from both the home header and the learn view. More than four
        // must be found.
        collect(activity.findViewById(R.id.explorer_welcomeheaderview), v -> v.getId() == R.id.grid_item_image, images);
        collect(activity.findViewById(R.id.explorer_view_learn), v -> v.getId() == R.id.grid_item_image, images);
        assertTrue(images.size() > 4);
        for (View image : images) {
            // The cast fails if a drawable is anything other than a BitmapDrawable, so each image
            // must be a decoded bitmap.
            assertNotNull(((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap());
        }
    }

    @Test
    public void playShowsTheRenderedMovieInTheMovieView() throws Exception {
        Project project = projectWithFrames();
        CAProjectExplorerActivity activity = start();
        shadowOf(activity).getNextStartedActivity();
        // A cached 720p movie is planted before Play, so playing can reuse it instead of
        // rendering.
        File movie = renderedMovie(project, ResolutionPresets.hd720());

        menu(activity, project.getName(), "Play");
        // Play works off the main thread. The test waits until an activity start is queued,
        // peeking so the intent stays for the next line.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(CAMovieViewActivity.class.getName(), play.getComponent().getClassName());
        // The movie view receives the planted file's path, which shows the cached render was used.
        // The progress dialog must be closed by then.
        assertEquals(movie.getPath(), play.getStringExtra("url"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void exportHandsTheMovieToTheChosenApp() throws Exception {
        ResolveInfo player = new ResolveInfo();
        player.nonLocalizedLabel = "Clips";
        player.activityInfo = new ActivityInfo();
        player.activityInfo.name = "org.example.clips.Upload";
        player.activityInfo.packageName = "org.example.clips";
        player.activityInfo.applicationInfo = new ApplicationInfo();
        player.activityInfo.applicationInfo.packageName = "org.example.clips";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("video/*"), player);
        // Paths saved by earlier media scans are cleared, and cached FileProvider roots are
        // dropped before this test's context uses them.
        ShadowMediaScannerConnection.reset();
        forgetTheFileProviderRoots();
        Project project = projectWithFrames();
        CAProjectExplorerActivity activity = start();
        // The MPEG-4 option is found by its id. The planted movie uses that option's size, so the
        // export finds a matching earlier render.
        ExportFormat option = new RendererRegistry().findOptionById("public.mpeg-4");
        File movie = renderedMovie(project, option.getSize());

        menu(activity, project.getName(), "Export " + option.getTitle());
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(find(dialog, text("Clips")));
        // Position 1 of the service grid is tapped, then the first export format.
        pick(dialog, R.id.cashareservicechoose_gridView, 1);
        pick(dialog, R.id.cashareconfigurationview_exportformat, 0);
        await(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());

        // The media scanner must see exactly the planted movie's path, and nothing newly rendered.
        assertEquals(Set.of(movie.getPath()), ShadowMediaScannerConnection.getSavedPaths());
    }

    @Test
    public void shareOffersTheFormatsAndSavesTheArchive() throws Exception {
        Project project = projectWithFrames();
        CAProjectExplorerActivity activity = start();
        // This is set up before Share, so the archive written to Downloads lands in the returned
        // stream.
        ByteArrayOutputStream saved = downloads(activity);

        menu(activity, project.getName(), "Share");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The share dialog offers exactly five services.
        assertEquals(5, ((AdapterView<?>) dialog.findViewById(R.id.cashareservicechoose_gridView)).getAdapter().getCount());
        pick(dialog, R.id.cashareservicechoose_gridView, 4);
        pick(dialog, R.id.cashareservicechoose_gridView, 0);
        pick(dialog, R.id.cashareconfigurationview_exportformat, 0);
        // The share is done when its dialog closes. Only then is the archive in the stream
        // complete.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());

        List<String> entries = new ArrayList<>();
        // The saved bytes are read back as a zip. containsAll allows entries beyond the two meta
        // files and the first frame's "frame-<id>.jpg".
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(saved.toByteArray()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                entries.add(e.getName());
            }
        }
        assertTrue(entries.containsAll(List.of("stopmotion.meta", "frames.meta",
                "frame-" + project.getFrameList().getFrame(0).getFrameId() + ".jpg")));
    }

    @Test
    public void duplicateMakesANewProjectFolderWithTheFrames() throws Exception {
        Project project = projectWithFrames();
        CAProjectExplorerActivity activity = start();
        int before = LibraryManager.getInstance().getProjects().size();

        menu(activity, project.getName(), "Duplicate");
        // Duplicating runs off the main thread. Once the count grows by one, idle lets the grid
        // refresh before it is searched.
        await(() -> LibraryManager.getInstance().getProjects().size() == before + 1);
        idle();

        // The copy is the project whose path differs from the original's. Projects with a null
        // path are skipped.
        Project copy = LibraryManager.getInstance().getProjects().stream()
                .filter(p -> p.getPath() != null && !p.getPath().equals(project.getPath())).findFirst().get();
        assertNotEquals(project.getName(), copy.getName());
        // reload reads the copy from its own folder, so the frame count checked is the one written
        // to disk.
        copy.reload();
        assertEquals(project.getFrameList().getFrameCount(), copy.getFrameList().getFrameCount());
        assertTrue(new File(copy.getPath(), "frame-" + project.getFrameList().getFrame(0).getFrameId() + ".jpg").exists());
        assertNotNull(find(activity.findViewById(R.id.explorer_projectsgridview), text(copy.getName())));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theRatingPromptComesAfterEnoughLaunchesAndDaysUntilRated() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The preferences file named "<package>.appirater" is seeded with the current version
        // code, 14 launches and a first launch 31 days ago. That should be enough launches and
        // days for the prompt to appear at this start.
        app.getSharedPreferences(app.getPackageName() + ".appirater", 0).edit()
                .putInt("versioncode", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode)
                .putLong("launch_count", 14)
                .putLong("date_firstlaunch", System.currentTimeMillis() - Duration.ofDays(31).toMillis())
                .commit();
        CAProjectExplorerActivity activity = start();
        // This discards the welcome intent, so the next started activity is the store link.
        shadowOf(activity).getNextStartedActivity();

        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(find(prompt.getWindow().getDecorView(), text("Please rate it on the Play Store.")));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The positive button opens an ACTION_VIEW whose data ends in "id=<package>".
        assertTrue(store.getDataString().endsWith("id=" + app.getPackageName()));

        // After rating, another start shows no new dialog, so the latest dialog is still the first
        // prompt.
        start();
        assertEquals(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void lowStorageIsWarnedOnceARun() {
        start();
        // With the library's storage present, the launch shows no dialog at all.
        assertNull("enough space: no warning", ShadowDialog.getLatestDialog());
        // The storage the library is on goes away (an unmounted card): no space is left there.
        MediaFileManager.getInstance().deleteRecursively(new File(LibraryManager.getInstance().getRootPath()));
        try {
            // With the library root gone, the start reports low space and shows the "Storage
            // Nearly Full" dialog.
            start();
            Dialog warning = ShadowDialog.getLatestDialog();
            assertNotNull(find(warning.getWindow().getDecorView(), text("Storage Nearly Full")));
            warning.dismiss();
            // After the warning is dismissed, a later start in the same run adds no new dialog.
            start();
            assertEquals(warning, ShadowDialog.getLatestDialog());
        } finally {
            // The shown-once mark lives as long as the process; the next test is a new run.
            PreferenceStore.getInstance().setReady(false);
        }
    }

    @Test
    public void purchasesAreCheckedAgainOncePerAppVersion() {
        List<String> posted = new ArrayList<>();
        // The receiver records each purchase notification posted while the explorer starts.
        BroadcastHelper.registerObserver(this, null, StoreManager.NOTIFICATION_ITEM_PURCHASED, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                posted.add(intent.getAction());
            }
        });
        try {
            // Bought on another device after this app started.
            TestPurchases.setPurchased("stopmotion_featurepack", true);
            start();
            // The first start rechecks purchases and posts exactly one notification, and the
            // feature pack then reads as purchased.
            assertEquals(1, posted.size());
            assertTrue(StoreManager.getInstance().isProductPurchased("stopmotion_featurepack"));

            TestPurchases.setPurchased("stopmotion_paint", true);
            // A second start with another product now marked purchased posts nothing more, because
            // the recheck has already run for this app version.
            start();
            assertEquals("not again in this version", 1, posted.size());
        } finally {
            TestPurchases.setPurchased("stopmotion_featurepack", false);
            TestPurchases.setPurchased("stopmotion_paint", false);
            BroadcastHelper.unregisterObserver(this, null);
        }
    }

    @Test
    public void theStoreButtonAndTheBuyCardEndDeclinedAndGoOnceTheFeaturePackIsOwned() {
        CAProjectExplorerActivity activity = start();
        View storeButton = activity.findViewById(R.id.explorer_store);
        View header = activity.findViewById(R.id.explorer_welcomeheaderview);
        // With nothing marked purchased, the store button and the header's Feature Pack card each
        // end in the "not completed" dialog.
        storeButton.performClick();
        assertDeclined();
        tap(find(header, text("Feature Pack")));
        assertDeclined();
        try {
            TestPurchases.setPurchased("stopmotion_featurepack", true);
            // Once the pack is owned, checkPurchases plus an idle lets the explorer hide the store
            // button and remove the card.
            StoreManager.getInstance().checkPurchases();
            idle();
            assertEquals(View.GONE, storeButton.getVisibility());
            assertNull(find(header, text("Feature Pack")));
        } finally {
            TestPurchases.setPurchased("stopmotion_featurepack", false);
        }
    }

    private static void assertDeclined() {
        Dialog store = ShadowDialog.getLatestDialog();
        assertNotNull(find(store.getWindow().getDecorView(), text("The purchase was not completed.")));
        // Dismissing the dialog keeps it from covering the next tap. The product must still read
        // as not purchased.
        store.dismiss();
        assertFalse(StoreManager.getInstance().isProductPurchased("stopmotion_featurepack"));
    }

    @Test
    public void theLoginLinkOpensTheExplorerWithoutAnImport() {
        // A browsable link of the app's own scheme.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("com.welvilin.stopmotionstudio://auth/skoletube/login?token=abc"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The package manager must resolve this link to the explorer, which checks the manifest's
        // filter.
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(CAProjectExplorerActivity.class.getName(), handler.activityInfo.name);
        int before = LibraryManager.getInstance().getProjects().size();

        // The resolved class name makes the intent explicit, as the system would deliver it.
        CAProjectExplorerActivity activity = start(link.setClassName(RuntimeEnvironment.getApplication(), handler.activityInfo.name));

        // The link is not treated as an archive: the activity stays open, shows no error and adds
        // no project.
        assertFalse(activity.isFinishing());
        assertNull("no error for the link", ShadowDialog.getLatestDialog());
        assertEquals(before, LibraryManager.getInstance().getProjects().size());
    }

    /** A saved project with two image frames, in the library. */
    private static Project projectWithFrames() throws Exception {
        Project project = new Project(null);
        project.create();
        FrameImageProducer producer = new FrameImageProducer(project);
        for (int color : new int[] {Color.RED, Color.BLUE}) {
            // Two solid 320x180 frames, one red and one blue. Each bitmap is turned into the
            // frame's files, then inserted at the project's capture index.
            Bitmap image = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
            image.eraseColor(color);
            Frame frame = new Frame(Frame.FrameType.FrameTypeImage);
            producer.renderAllTypes(image, 0, frame);
            project.getFrameList().insertFramesAt(Collections.singletonList(frame),
                    Collections.singletonList(project.getFrameList().getCaptureIndex()));
        }
        // Save writes the frame list. reload reads it back, so the returned project matches its
        // files before it joins the library.
        project.save();
        project.reload();
        LibraryManager.getInstance().add(project);
        return project;
    }

    /** The movie of an earlier render of that size, which the renderer serves again. */
    private static File renderedMovie(Project project, Size2 size) throws Exception {
        // The cache path is external cache, then "rendercache/<project name>/", then the sanitized
        // name with ".mp4". Three bytes are enough because nothing decodes them.
        File folder = new File(MediaFileManager.getInstance().getExternalCacheDirectory(), "rendercache/" + project.getName());
        folder.mkdirs();
        File movie = new File(folder, MediaFileManager.getInstance().sanitizeFileName(project.getName()) + ".mp4");
        Files.write(movie.toPath(), new byte[] {1, 2, 3});
        // Written a second after the project's last change.
        movie.setLastModified(System.currentTimeMillis() + 1000);
        // The shadow metadata retriever reports the requested width and height for this path. For
        // hd720 that is the preset's size cast to int.
        ShadowMediaMetadataRetriever.addMetadata(movie.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + (int) size.getWidth());
        ShadowMediaMetadataRetriever.addMetadata(movie.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + (int) size.getHeight());
        return movie;
    }

    /** What the next file saved to Downloads holds. */
    private static ByteArrayOutputStream downloads(Activity activity) {
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The shadow content resolver numbers inserts from this value, so the first file inserted
        // under Downloads gets ".../1", the URI registered next.
        shadowOf(activity.getContentResolver()).setNextDatabaseIdForInserts(0);
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), saved);
        return saved;
    }

    /** Taps the item at that position of the list with that id, as a finger does. */
    private static void pick(View root, int id, int position) {
        // Idling first lets the dialog finish building the list. getView with a null convertView
        // builds a fresh row, and the position doubles as the item id.
        idle();
        AdapterView<?> list = root.findViewById(id);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Long-presses the cell of that project and taps the menu item. */
    private static void menu(CAProjectExplorerActivity activity, String project, String item) {
        // Project cells are only reached from the projects tab.
        activity.findViewById(R.id.explorer_projectsbtn).performClick();
        idle();
        View cell = find(activity.findViewById(R.id.explorer_projectsgridview), text(project));
        // The search finds the label, then climbs parents to the cell's root, since the long-press
        // is handled there.
        while (cell.getId() != R.id.grid_item_root) {
            cell = (View) cell.getParent();
        }
        cell.performLongClick();
        idle();
        // The popover menu is searched from the explorer root, not from the cell.
        tap(find(activity.findViewById(R.id.explorer_root), text(item)));
    }

    /** Taps the nearest view around that one that takes taps, as a finger on it does. */
    private static void tap(View view) {
        // This climbs to the first ancestor with a click listener, so a tap on a label reaches the
        // card or row that handles it.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /**
     * contentEquals compares characters, so a styled label text still matches the plain string.
     */
    static Predicate<View> text(String text) {
        return v -> v instanceof TextView && text.contentEquals(((TextView) v).getText());
    }

    /**
     * A depth-first, pre-order search: a parent is tested before its children. Returns null when
     * nothing in the subtree matches.
     */
    static View find(View view, Predicate<View> predicate) {
        if (predicate.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), predicate);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Unlike find, this keeps searching after a match, so views nested inside a matching view are
     * added too, in pre-order.
     */
    static void collect(View view, Predicate<View> predicate, List<View> found) {
        if (predicate.test(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), predicate, found);
            }
        }
    }

    static void idle() {
        // idleFor moves the paused looper's clock forward 50 ms. Tasks posted with delays up to
        // that long run too, not just those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // The ten-second deadline is real wall-clock time. Each pass advances the looper's clock
        // by 50 ms and sleeps 10 ms so background threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so a late success still passes.
        // Otherwise the test fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Adds count new projects to the library, as the New card does. */
    private static void addProjects(int count) throws Exception {
        // Each project is created on disk and added to the library, and takes whatever name a new
        // project gets.
        for (int i = 0; i < count; i++) {
            Project project = new Project(null);
            project.create();
            LibraryManager.getInstance().add(project);
        }
    }
}
