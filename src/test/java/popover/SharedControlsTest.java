/*
 * Exercises the shared UI pieces on a Robolectric activity whose content is a bare FrameLayout:
 * the popover menu and its placement maths, the tabbed configuration sheet, the web screen, the
 * progress dialog and the help tips. Most tests click or tap through the real views and then idle
 * the main looper, because closing and dismissal work runs as posted messages. The configuration
 * test also reads PreferenceStore, where the sheet keeps its last tab between sheets.
 */
package popover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;
import com.ryanharter.android.tooltips.ToolTipLayout;
import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.media.PreferenceStore;
import app.media.BroadcastHelper;
import dialog.DialogHelper;
import dialog.ToolTipHelper;
import menu.PopoverMenu;
import menu.PopoverMenuItem;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SharedControlsTest {

    private AppCompatActivity activity;
    private FrameLayout root;

    @Before
    public void setUp() {
        // setup() takes the activity through creation to resumed, so views attached to it can be
        // shown and clicked.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    @Test
    public void menuRunsTheTappedItemAndClosesDisabledItemsDoNothing() {
        List<String> ran = new ArrayList<>();
        List<String> events = new ArrayList<>();
        PopoverMenuItem play = new PopoverMenuItem("Play", 0, () -> ran.add("play"));
        PopoverMenuItem delete = new PopoverMenuItem("Delete", 0, () -> ran.add("delete"));
        // Delete is disabled so the test can check that tapping it neither runs its action nor
        // closes the menu.
        delete.setEnabled(false);
        PopoverMenu menu = new PopoverMenu(activity, Arrays.asList(play, delete));
        // Both delegate callbacks record into one list so the final assertion checks that each is
        // called, and in which order.
        menu.setDelegate(new Popover.PopoverDelegate() {
            @Override
            public void popoverDidDismiss(Popover popover) {
                events.add("didDismiss");
            }

            @Override
            public void onDismissed(Popover popover) {
                events.add("onDismissed");
            }
        });
        menu.show(root, new Rect(10, 10, 50, 50), Popover.ARROW_ANY, false);
        assertTrue(menu.isShowing());
        // Showing the menu adds it as the single child of the root it was shown in.
        assertEquals(1, root.getChildCount());

        // The rows sit in the first child of the content view in list order, so index 0 is Play
        // and index 1 is Delete.
        ViewGroup rows = (ViewGroup) ((ViewGroup) menu.getContentView()).getChildAt(0);
        rows.getChildAt(1).performClick();
        assertTrue("a disabled item stays open and runs nothing", menu.isShowing() && ran.isEmpty());

        rows.getChildAt(0).performClick();
        assertEquals(Arrays.asList("play"), ran);
        assertFalse(menu.isShowing());
        // Running an enabled item also closes the menu and takes it back out of the root.
        assertEquals(0, root.getChildCount());
        assertEquals("every delegate name hears the dismissal", Arrays.asList("didDismiss", "onDismissed"), events);
    }

    @Test
    public void popoverGoesBelowTheAnchorOrAboveWhenThereIsNoRoom() {
        Rect anchor = new Rect(100, 100, 140, 120);
        // An 80x50 popover in a 400x400 area goes just below the anchor, so its y is the anchor's
        // bottom, 120.
        assertEquals(120, Popover.place(anchor, 80, 50, 400, 400, Popover.ARROW_ANY).y);
        Rect low = new Rect(100, 380, 140, 395);
        // Below this anchor the popover would end at 395 + 50 = 445, past 400, so it goes above:
        // top 380 - 50 = 330.
        assertEquals(330, Popover.place(low, 80, 50, 400, 400, Popover.ARROW_ANY).y);
        // With ARROW_RIGHT the popover sits left of the anchor: left 100 - width 80 = 20.
        assertEquals("right arrow: left of the anchor", 20, Popover.place(anchor, 80, 50, 400, 400, Popover.ARROW_RIGHT).x);
    }

    /**
     * A minimal two-tab content: each tab holds one label reading "tab N", and Done and Cancel are
     * only recorded in calls.
     */
    static class TwoTabs extends ConfigurationContent {
        final List<String> calls = new ArrayList<>();

        TwoTabs(Activity activity) {
            super(activity, null);
        }

        @Override
        public int getTabCount() {
            return 2;
        }

        @Override
        public int getTabIconRes(int position) {
            return R.drawable.ic_lock;
        }

        @Override
        public ViewGroup getTabContent(int position) {
            LinearLayout tab = new LinearLayout(getContext());
            TextView label = new TextView(getContext());
            label.setText("tab " + position);
            tab.addView(label);
            return tab;
        }

        @Override
        public String getConfigurationID() {
            // This ID forms the preference key the sheet stores the last tab under, as the
            // assertion on "SharedControlsTest-last_tab_index" shows.
            return "SharedControlsTest";
        }

        @Override
        public void onDone() {
            calls.add("done");
        }

        @Override
        public void onCancel() {
            calls.add("cancel");
        }
    }

    /**
     * Reads the label of the tab shown now: the first child of the content view is that tab's
     * layout, and its first child is the label.
     */
    private static String shownTab(ConfigurationView view) {
        LinearLayout content = view.findViewById(R.id.configurationview_contentview);
        return ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    @Test
    public void configurationSheetShowsTabsRemembersTheTabAndClosesOnDone() {
        LinearLayout container = new LinearLayout(activity);
        // The container starts hidden so the test can see that setting content on the sheet makes
        // it visible.
        container.setVisibility(View.GONE);
        root.addView(container);
        ConfigurationView sheet = new ConfigurationView(activity, null, container);
        TwoTabs content = new TwoTabs(activity);
        boolean[] closed = {false};
        sheet.setConfigurationViewListener(new ConfigurationView.Listener() {
            @Override
            public void onClosed() {
                closed[0] = true;
            }
        });
        sheet.setConfigurationContentView(content);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals("tab 0", shownTab(sheet));

        TabLayout tabs = sheet.findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        assertEquals("tab 1", shownTab(sheet));
        // Selecting a tab writes its index to PreferenceStore straight away, before Done.
        assertEquals(1, PreferenceStore.getInstance().readInt("SharedControlsTest-last_tab_index", 0));

        ((Button) sheet.findViewById(R.id.configurationview_donebtn)).performClick();
        // The sheet closes through posted work, so the looper must run before the calls and the
        // container are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("done"), content.calls);
        assertTrue(closed[0]);
        assertEquals(View.GONE, container.getVisibility());
        // Closing hides the container and removes the sheet from it.
        assertEquals(0, container.getChildCount());

        // A new sheet of the same content opens on the remembered tab.
        ConfigurationView again = new ConfigurationView(activity, null, container);
        again.setConfigurationContentView(new TwoTabs(activity));
        assertEquals("tab 1", shownTab(again));
    }

    @Test
    public void theWebScreenLoadsTheLinkItIsGiven() {
        // CAWebView takes the page to load from the "url" extra.
        android.content.Intent intent = new android.content.Intent(activity, com.welvilin.stopmotionstudio.ui.CAWebView.class);
        intent.putExtra("url", "https://learn.studio.example/tips.html");
        Activity web = Robolectric.buildActivity(com.welvilin.stopmotionstudio.ui.CAWebView.class, intent).setup().get();
        // The WebView is the first child of the activity's content frame.
        android.webkit.WebView view = (android.webkit.WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://learn.studio.example/tips.html", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void progressDialogFollowsTheProgressNotificationAndCancels() {
        int[] cancels = {0};
        android.app.ProgressDialog dialog = (android.app.ProgressDialog) DialogHelper.showProgressDialog(activity, "Importing...", () -> cancels[0]++);
        java.util.Hashtable<String, Object> data = new java.util.Hashtable<>();
        data.put("progress", 40);
        // A "NotificationProgress" broadcast carrying "progress" moves the dialog's bar to that
        // value.
        BroadcastHelper.sendBroadcastWithData(activity, "NotificationProgress", data);
        assertEquals(40, dialog.getProgress());

        // The negative button runs the cancel action once and dismisses the dialog.
        dialog.getButton(android.app.Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, cancels[0]);
        assertFalse(dialog.isShowing());
        data.put("progress", 80);
        BroadcastHelper.sendBroadcastWithData(activity, "NotificationProgress", data);
        // After cancel the dialog no longer takes the broadcast, so its bar stays at 40.
        assertEquals("no longer listening", 40, dialog.getProgress());
    }

    @Test
    public void helpTipsShowBesideTheirAnchorsAndATapDismissesThem() {
        ToolTipLayout layout = new ToolTipLayout(activity);
        Button anchor = new Button(activity);
        // The anchor is 100 wide at the left edge, so a tip placed to its right starts at x 100 or
        // more.
        root.addView(anchor, new FrameLayout.LayoutParams(100, 50));
        root.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs layout so the anchor has its position before a tip is placed beside it.
        shadowOf(Looper.getMainLooper()).idle();
        ToolTipHelper helper = new ToolTipHelper(activity, layout);
        int[] dismissed = {0};
        helper.setOnDismissListener(() -> dismissed[0]++);
        // With no tip showing, a tap is not consumed.
        assertFalse(layout.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0)));

        helper.show(anchor, "Play", Gravity.END);
        helper.show(null, "no anchor", Gravity.TOP);
        assertTrue(helper.isShowing());
        // The layout still holds a single tip after the second call, which had no anchor.
        assertEquals(1, layout.getChildCount());
        assertTrue("END puts the tip right of the anchor", layout.getChildAt(0).getX() >= 100);

        // A tap anywhere on the layout dismisses the tip, empties the layout and calls the
        // listener once.
        layout.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertFalse(helper.isShowing());
        assertEquals(0, layout.getChildCount());
        assertEquals(1, dismissed[0]);
    }
}
