package com.welvilin.stopmotionstudio.projectexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.frameeditor.CAFrameEditorActivity;
import com.welvilin.stopmotionstudio.settings.CASettingsActivity;
import com.welvilin.stopmotionstudio.ui.CAWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.media.MediaFileManager;
import app.media.SyncObjectRegistry;
import stopmotion.project.LibraryManager;
import stopmotion.project.Project;

/** The studio as its launcher starts it, after MainApplication, on projects the tests make. */
@RunWith(RobolectricTestRunner.class)
public class CAProjectExplorerActivityTest {

    /** MediaFileManager keeps the asset dir of the context it first served; each test has its own. */
    @After
    public void forgetTheAssetDir() throws Exception {
        java.lang.reflect.Field assetDir = MediaFileManager.class.getDeclaredField("assetDir");
        assetDir.setAccessible(true);
        assetDir.set(MediaFileManager.getInstance(), null);
    }

    private static CAProjectExplorerActivity start(Intent intent) {
        CAProjectExplorerActivity activity = Robolectric.buildActivity(CAProjectExplorerActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static CAProjectExplorerActivity start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), CAProjectExplorerActivity.class));
    }

    @Test
    public void theLauncherShowsHomeProjectsAndIdeasAndTheWelcomeOnce() {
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

        activity.findViewById(R.id.explorer_projectsbtn).performClick();
        assertEquals(View.GONE, learn.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.explorer_sort_options).getVisibility());

        CAProjectExplorerActivity again = start();
        assertTrue("the last tab comes back", again.findViewById(R.id.explorer_projectsbtn).isSelected());
        assertEquals(null, shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void theNewMovieCellMakesAProjectAndOpensItInTheEditor() {
        CAProjectExplorerActivity activity = start();
        int before = LibraryManager.getInstance().getProjects().size();
        View cell = find(activity.findViewById(R.id.explorer_projectsgridview), v -> v.getId() == R.id.grid_item_root);
        cell.performClick();

        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CAFrameEditorActivity.class.getName(), started.getComponent().getClassName());
        Project project = (Project) SyncObjectRegistry.getInstance().get("CAProject");
        assertTrue(new File(project.getPath(), "stopmotion.meta").exists());
        assertEquals(before + 1, LibraryManager.getInstance().getProjects().size());
    }

    @Test
    public void theProjectMenuRenamesAndDeletes() throws Exception {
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
        assertTrue(new File(LibraryManager.getInstance().getLibraryPath(), "Renamed.stopmotion").isDirectory());
        assertNotNull(find(activity.findViewById(R.id.explorer_projectsgridview), text("Renamed")));

        menu(activity, "Renamed", "Delete");
        AlertDialog delete = (AlertDialog) ShadowDialog.getLatestDialog();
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
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(archive("Picked"))));
        await(() -> imported("Picked"));

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(archive("Holiday")));
        view.setClass(RuntimeEnvironment.getApplication(), CAProjectExplorerActivity.class);
        start(view);
        await(() -> imported("Holiday"));
        assertTrue(new File(LibraryManager.getInstance().getLibraryPath(), "Holiday.stopmotion/frames.meta").exists());
    }

    /** A project of this studio zipped as the share renderer writes it: its files at the root. */
    private static File archive(String name) throws Exception {
        Project source = new Project(null);
        source.create();
        File archive = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".stopmotionstudiomobile");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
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
        return LibraryManager.getInstance().getProjects().stream().anyMatch(p -> name.equals(p.getName()));
    }

    @Test
    public void theSortMenuOrdersTheProjectsAndIsRemembered() throws Exception {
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
        tap(find(activity.findViewById(R.id.explorer_root), text("Name")));
        assertTrue(below(activity, "Apple", "Zebra"));

        activity.findViewById(R.id.explorer_btn_sort_order).performClick();
        idle();
        assertTrue(below(activity, "Zebra", "Apple"));

        CAProjectExplorerActivity again = start();
        assertEquals("Name", ((TextView) again.findViewById(R.id.explorer_btn_sort)).getText().toString());
        assertTrue(below(again, "Zebra", "Apple"));
    }

    /** True when the cell of the first project comes before the second's, both after "New Movie". */
    private static boolean below(CAProjectExplorerActivity activity, String first, String second) {
        ViewGroup grid = activity.findViewById(R.id.caprojectgridtab_gridview);
        java.util.List<String> labels = new java.util.ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            labels.add(((TextView) grid.getChildAt(i).findViewById(R.id.grid_item_label)).getText().toString());
        }
        return labels.indexOf("New Movie") == 0 && labels.indexOf(first) > 0 && labels.indexOf(first) < labels.indexOf(second);
    }

    @Test
    public void settingsLearnItemsAndTheFirstStepsTourOpen() {
        CAProjectExplorerActivity activity = start();
        shadowOf(activity).getNextStartedActivity();
        tap(find(activity.findViewById(R.id.explorer_welcomeheaderview), text("Let's Make a Movie!")));
        idle();
        ViewGroup tour = activity.findViewById(R.id.caexplorer_configurationview);
        assertTrue(tour.getChildCount() > 0);

        activity.findViewById(R.id.explorer_settingsbtn).performClick();
        assertEquals(CASettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        activity.findViewById(R.id.explorer_ideasbtn).performClick();
        idle();
        tap(find(activity.findViewById(R.id.explorer_view_learn), text("First Steps")));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(CAWebView.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").startsWith("https://"));
    }

    /** Long-presses the cell of that project and taps the menu item. */
    private static void menu(CAProjectExplorerActivity activity, String project, String item) {
        activity.findViewById(R.id.explorer_projectsbtn).performClick();
        idle();
        View cell = find(activity.findViewById(R.id.explorer_projectsgridview), text(project));
        while (cell.getId() != R.id.grid_item_root) {
            cell = (View) cell.getParent();
        }
        cell.performLongClick();
        idle();
        tap(find(activity.findViewById(R.id.explorer_root), text(item)));
    }

    /** Taps the nearest view around that one that takes taps, as a finger on it does. */
    private static void tap(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    static Predicate<View> text(String text) {
        return v -> v instanceof TextView && text.contentEquals(((TextView) v).getText());
    }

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

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
