import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvilin.remotecamera.MainActivity;
import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.projectexplorer.CAProjectExplorerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.welvilin.stopmotionstudio.frameeditor.EditorFixtures;

/**
 * Starts each launcher as the device does and prints its screen: the view tree with the ids and the
 * texts of its TextViews. `mvn -q test -Dtest=LaunchersTest#studio` prints the studio's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchersTest {

    /** MediaFileManager keeps the asset dir of the context it first served; each test has its own. */
    @After
    public void forgetTheAssetDir() throws Exception {
        EditorFixtures.forgetAssetDir();
    }

    @Test
    public void studio() {
        Activity activity = show(Robolectric.buildActivity(CAProjectExplorerActivity.class).setup().get());
        assertNotNull(activity.findViewById(R.id.explorer_projectsgridview));
    }

    @Test
    public void remoteCamera() {
        Activity activity = show(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertNotNull(activity.findViewById(R.id.cacaptureactivity_camera_preview));
    }

    private static Activity show(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder out = new StringBuilder(activity.getClass().getName()).append('\n');
        print(activity.getWindow().getDecorView(), "  ", out);
        System.out.print(out);
        return activity;
    }

    private static void print(View view, String indent, StringBuilder out) {
        if (view.getVisibility() == View.GONE) {
            return;
        }
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                // an id made in code
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ", out);
            }
        }
    }
}
