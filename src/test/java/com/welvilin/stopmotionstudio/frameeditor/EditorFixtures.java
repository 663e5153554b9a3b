package com.welvilin.stopmotionstudio.frameeditor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationView;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import app.capture.control.CaptureSourceRegistry;
import app.media.BroadcastHelper;
import app.media.MediaFileManager;
import stopmotion.project.Frame;
import stopmotion.project.FrameList;
import stopmotion.project.Project;

/**
 * What the frame editor tests share: an activity, a project with image frames written as the
 * editor writes them, and the editor's configuration sheet.
 */
public final class EditorFixtures {

    private EditorFixtures() {
    }

    public static AppCompatActivity activity() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MediaFileManager.getInstance().setContext(activity.getApplication());
        return activity;
    }

    /**
     * The file manager is one object for the whole test run: drop the asset folder it cached
     * from this test's application, so that the next test resolves its own.
     */
    public static void forgetAssetDir() throws Exception {
        java.lang.reflect.Field assetDir = MediaFileManager.class.getDeclaredField("assetDir");
        assetDir.setAccessible(true);
        assetDir.set(MediaFileManager.getInstance(), null);
    }

    /**
     * The capture source registry is one object for the whole test run, and the source selectors
     * of earlier tests stay registered for its broadcasts: drop both, so that the registry is made
     * anew without answering an old selector that asks for it while it is being made.
     */
    public static void forgetCaptureSources() {
        ReflectionHelpers.setStaticField(CaptureSourceRegistry.class, "instance", null);
        ((List<?>) ReflectionHelpers.getStaticField(BroadcastHelper.class, "OBSERVERS")).clear();
    }

    public static Project project() throws Exception {
        Project project = new Project(null);
        project.create();
        return project;
    }

    /** An image frame inserted before the capture frame, with its frame, thumb and preview files. */
    public static Frame addFrame(Project project, int color) throws Exception {
        Frame frame = new Frame(Frame.FrameType.FrameTypeImage);
        Bitmap image = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        new FrameImageProducer(project).renderAllTypes(image, 0, frame);
        FrameList list = project.getFrameList();
        list.insertFramesAt(Collections.singletonList(frame), Collections.singletonList(list.getCaptureIndex()));
        return frame;
    }

    /** The sheet as the editor opens it: in a container that starts hidden. */
    public static ConfigurationView openSheet(Activity activity, ConfigurationContent content) {
        LinearLayout container = new LinearLayout(activity);
        container.setVisibility(View.GONE);
        activity.setContentView(container, new ViewGroup.LayoutParams(1280, 720));
        ConfigurationView sheet = new ConfigurationView(activity, null, container);
        sheet.setConfigurationContentView(content);
        idle();
        return sheet;
    }

    /** A tap on the item at position of the first selection carousel under root. */
    public static void tapItem(View root, int position) {
        RecyclerView gallery = root.findViewById(R.id.caselectionview_gallery);
        gallery.scrollToPosition(position);
        idle();
        gallery.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        gallery.layout(0, 0, 1280, 200);
        gallery.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The tap also starts a smooth scroll to the item, which under the test looper keeps
        // posting frames without end.
        gallery.stopScroll();
    }

    /** Runs the main looper for half a second of its clock, so that scrolls and slides end. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Runs the main looper until the condition holds, for ten seconds at the most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** A key pressed and released, as a keyboard sends it. */
    public static void key(Activity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** A finger's tap on the middle of view, handed to the window as the screen hands it on. */
    public static void touch(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The first view of that type in the tree under view, or null. */
    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first text view showing that text in the tree under view, or null. */
    public static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
