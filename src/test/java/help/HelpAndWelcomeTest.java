/*
 * Tests the help overlay, the help tips in the frame editor and the welcome screen. setUp gives
 * each test an activity whose content is a hidden FrameLayout. HelpManagerView draws its overlay
 * into that container, shows it while a tour runs, and then hides and empties it when the tour
 * closes. Which topics were seen and when tips were last shown are kept in PreferenceStore, so a
 * fresh tour() can answer that it has nothing left to show. The editor test runs under a phone and
 * a tablet qualifier. The welcome test runs background tasks inline so its import finishes during
 * setup.
 */
package help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ryanharter.android.tooltips.ToolTipLayout;
import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.frameeditor.CAFrameEditorActivity;
import com.welvilin.stopmotionstudio.projectexplorer.CAWelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.Arrays;

import app.media.PreferenceStore;
import app.media.SyncObjectRegistry;
import stopmotion.project.LibraryManager;
import stopmotion.project.Project;
import tooltip.Tooltip;
import com.welvilin.stopmotionstudio.frameeditor.EditorFixtures;

@RunWith(RobolectricTestRunner.class)
public class HelpAndWelcomeTest {

    private AppCompatActivity activity;
    private FrameLayout container;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        container = new FrameLayout(activity);
        // The container starts GONE so the test can see show() make it visible and closing hide it
        // again.
        container.setVisibility(View.GONE);
        activity.setContentView(container);
    }

    /** MediaFileManager keeps the first asset folder it resolves; the next test has another one. */
    @After
    public void forgetTheAssetFolder() throws Exception {
        EditorFixtures.forgetAssetDir();
    }

    /**
     * Each call builds a new view over the same container, so any state it starts with comes from
     * the store, not from an earlier instance.
     */
    private HelpManagerView tour() {
        return new HelpManagerView(activity, null, container, "first_steps",
                Arrays.asList("first_steps_1", "first_steps_2"));
    }

    private String description() {
        return ((TextView) container.findViewById(R.id.cahelpmanager_description)).getText().toString();
    }

    @Test
    public void aTourStepsThroughItsTopicsAndCloses() {
        HelpManagerView view = tour();
        boolean[] finished = {false};
        view.setHelpManagerListener(() -> finished[0] = true);
        // reset comes before show so the tour starts from its first topic.
        view.reset();
        view.show();
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals("Tap New Movie to start a project.", description());

        container.findViewById(R.id.cahelpmanager_nextbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Next swaps the step in place: the container keeps a single child and shows the second
        // description. Next turns INVISIBLE on the last step.
        assertEquals("Next keeps the overlay", 1, container.getChildCount());
        assertEquals("Set your device on a stand so the camera does not move.", description());
        assertEquals(View.INVISIBLE, container.findViewById(R.id.cahelpmanager_nextbutton).getVisibility());

        ((Button) container.findViewById(R.id.cahelpmanager_bg)).performClick();
        // Tapping the background ends the tour: the listener fires, the overlay is removed, and
        // the container goes back to GONE.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(finished[0]);
        assertEquals(0, container.getChildCount());
        assertEquals(View.GONE, container.getVisibility());
        assertFalse("every topic seen", tour().shouldShow());
    }

    @Test
    public void helpTipsWaitTheirTimeAndTheSettingTurnsThemOff() {
        HelpManagerView view = new HelpManagerView(activity, null, container);
        // The first call on a fresh view only records the time and returns false.
        assertFalse("the first start only sets the clock", view.shouldShow());
        // Moving the stored time 25 minutes back (1,500,000 ms) makes tips due, and turning the
        // isHelpManagerEnabled setting off then overrides the timing.
        PreferenceStore.getInstance().writeFloat("HELP_MANAGER_LAST_SHOWN_DATE", System.currentTimeMillis() - 25 * 60 * 1000L);
        assertTrue(view.shouldShow());
        PreferenceStore.getInstance().writeBoolean("isHelpManagerEnabled", false);
        assertFalse(view.shouldShow());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void everyHelpTipOfTheFrameEditorIsWiderThanItsArrowAndTheManualLinkClearOfThemOnPhoneAndTablet() throws Exception {
        for (String screen : new String[] {"w800dp-h480dp", "sw600dp-w1280dp-h800dp"}) {
            // setQualifiers changes the configuration for activities built after it, so each pass
            // builds its own editor.
            RuntimeEnvironment.setQualifiers(screen);
            // The project is put into the registry again on each pass, before the editor is built.
            SyncObjectRegistry.getInstance().put("CAProject", EditorFixtures.project());
            ActivityController<CAFrameEditorActivity> controller = Robolectric.buildActivity(CAFrameEditorActivity.class).setup();
            CAFrameEditorActivity editor = controller.get();
            editor.findViewById(R.id.caframeeditor_helpbutton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ToolTipLayout tips = editor.findViewById(R.id.tooltip_container);
            // After the help button is pressed and the looper idles, at least eight tips must be
            // laid out in the tooltip container.
            assertTrue(tips.getTooltips().size() >= 8);
            // "Open manual" reads as a tip, light on the tips' dark colour, clear of the tips and
            // their controls, its link apart from its text.
            TextView text = editor.findViewById(R.id.tooltip_openmanualtext);
            Rect more = onScreen(editor.findViewById(R.id.tooltip_more));
            for (Tooltip tip : tips.getTooltips()) {
                // Each tip's content must be more than twice as wide as its arrow. The screen and
                // the tip's text label any failure.
                assertTrue(screen + ": " + ((TextView) tip.getContent()).getText(), tip.getContent().getWidth() > 2 * tip.getArrow().getWidth());
                // The manual box must not overlap any tip or the control that tip points at.
                // Screen rectangles are compared because these views have different parents.
                assertFalse(screen + ": " + ((TextView) tip.getContent()).getText(), Rect.intersects(more, onScreen(tip.getContent())) || Rect.intersects(more, onScreen(tip.getAnchor())));
            }
            assertEquals(Color.WHITE, text.getCurrentTextColor());
            // The box background must be exactly 0xFF333333, and the link must start to the right
            // of the text's right edge.
            assertEquals(0xFF333333, ((ColorDrawable) editor.findViewById(R.id.tooltip_more).getBackground()).getColor());
            assertTrue(screen, editor.findViewById(R.id.tooltip_openmanual).getLeft() > text.getRight());
            // The editor is torn down before the next qualifier is applied.
            controller.pause().stop().destroy();
        }
    }

    private static Rect onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // The rectangle is built from the view's top-left on screen plus its size, so it is in
        // screen coordinates for any parent.
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    @Test
    public void theWelcomeScreenImportsTheWelcomeProjectOnceAndContinueCloses() throws Exception {
        // Running AsyncTasks on the calling thread makes the welcome import finish before setup
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        LibraryManager library = LibraryManager.getInstance();
        // The welcome project is a folder under the library root, and that folder holds the
        // project metadata file.
        File welcome = new File(library.getRootPath(), "welcome.stopmotion");

        ActivityController<CAWelcomeActivity> controller = Robolectric.buildActivity(CAWelcomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        CAWelcomeActivity welcomeActivity = controller.get();
        Button next = welcomeActivity.findViewById(R.id.welcome_continue_btn);
        assertTrue(next.isEnabled());
        assertEquals("Continue", next.getText().toString());
        assertTrue(new File(welcome, Project.PROJECT_META_DATA_FILE_NAME).isFile());
        Project project = new Project(welcome.getPath());
        project.reload();
        assertTrue("a project with a few frames", project.getFrameList().getFrameCount() > 2);

        // The folder's modified time is kept before a second welcome screen is built. An unchanged
        // time shows that the existing project was not imported again.
        long stamp = welcome.lastModified();
        CAWelcomeActivity second = Robolectric.buildActivity(CAWelcomeActivity.class).setup().get();
        assertTrue(((Button) second.findViewById(R.id.welcome_continue_btn)).isEnabled());
        assertEquals("not imported again", stamp, welcome.lastModified());

        // Continue finishes the welcome activity.
        next.performClick();
        assertTrue(welcomeActivity.isFinishing());
    }
}
