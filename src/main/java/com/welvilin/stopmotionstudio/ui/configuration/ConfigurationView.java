/*
 * A bottom sheet that adds itself to a given container, shows a ConfigurationContent's tabs and
 * tab views, and slides out and removes itself on done, cancel or back. Content must be set with
 * setConfigurationContentView before the buttons or back key are used, since their handlers call
 * it. That setter builds the tabs, restores the last tab from PreferenceStore and wires the
 * content's listener back to this view. Closing runs in one order: the content's done or cancel
 * hook, animateOut setting closing, then the end action clearing the container, calling the
 * content's onDetach and notifying the ConfigurationViewListener.
 */
package com.welvilin.stopmotionstudio.ui.configuration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;

import com.welvilin.remotecamera.R;
import com.google.android.material.tabs.TabLayout;

import app.media.Localizer;
import app.media.PreferenceStore;

@SuppressLint("ViewConstructor")
public class ConfigurationView extends LinearLayout {

    /**
     * dismissed becomes true on cancel or back but not on done, so callers can tell the two apart
     * after closing. closing blocks any second close once the slide-out starts.
     */
    public boolean dismissed = false;
    private boolean closing = false;
    private final ViewGroup container;

    /**
     * Attaches itself to container and shows it before inflating the layout. removeFromContainer
     * later empties and hides the same container.
     */
    public ConfigurationView(Context context, AttributeSet attrs, ViewGroup container) {
        super(context, attrs);
        container.addView(this);
        container.setVisibility(View.VISIBLE);
        this.container = container;

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.caconfigurationview, this);
        // Internationalize
        ViewGroup relativeLayout = findViewById(R.id.configurationview_root);
        Localizer.localizeViews(relativeLayout);
        // Focus lets this view receive the back key through the key listener below.
        setFocusableInTouchMode(true);
        requestFocus();
        // Install key listener
        this.setOnKeyListener((v, keyCode, event) -> onKey(v, keyCode, event));
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tags are the Integer indexes set in populateTabs, and a tab without one shows
                // nothing.
                Integer index = (Integer)tab.getTag();
                if (index == null) {
                    return;
                }
                showTabContent(index);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // showTabContent only adds views, so clearing here leaves just the newly selected
                // tab's view in the content area.
                LinearLayout contentView = findViewById(R.id.configurationview_contentview);
                contentView.removeAllViews();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        Button button =  findViewById(R.id.configurationview_donebtn);
        button.setOnClickListener(v -> onDoneClicked(v));
        button = findViewById(R.id.configurationview_cancelbtn);
        button.setOnClickListener(v -> onCancelClicked(v));
    }

    private boolean onKey(View v, int keyCode, KeyEvent event) {
        // The back key's ACTION_DOWN is consumed and the close happens on ACTION_UP, so one press
        // closes once. Further presses during the slide-out are swallowed by closing.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (closing) {
                return true;
            }
            contentView.onCancel();
            dismissed = true;
            animateOut();
            return true;
        }
        return false;
    }

    /**
     * Unlike cancel, done leaves dismissed false.
     */
    private void onDoneClicked(View view) {
        if (closing) {
            return;
        }

        //Fire on done
        contentView.onDone();
        animateOut();
    }

    private void onCancelClicked(View view) {
        if (closing) {
            return;
        }
        //Fire on cancel
        contentView.onCancel();
        dismissed = true;
        animateOut();
    }

    /**
     * The child slides down by its own height over 150 ms while accelerating. Removal runs only at
     * the animation's end. closing is never reset, so this instance cannot start a second close.
     */
    private void animateOut() {
        closing = true;
        View childView = findViewById(R.id.configurationview_viewconfiguration);
        childView.animate()
                .setInterpolator(new AccelerateInterpolator())
                .translationY(childView.getHeight())
                .setDuration(150).withEndAction(
                        () -> removeFromContainer()
                ).start();
    }

    /**
     * The container is emptied and hidden first, so the content's onDetach and then
     * listener.onClosed run with the sheet already gone.
     */
    private void removeFromContainer() {
        container.removeAllViews();
        container.setVisibility(GONE);
        if (contentView != null) {
            contentView.onDetach();
        }
        if (listener != null) {
            listener.onClosed();
        }
    }




    /**
     * Adds the content's view for index at full size and records index under
     * "<configurationID>-last_tab_index" so that populateTabs reopens this tab next time.
     * getTabContent must return a non-null view with no parent, or addView fails.
     */
    private void showTabContent(int index) {
        ViewGroup contentview = findViewById(R.id.configurationview_contentview);
        ViewGroup tabContent = contentView.getTabContent(index);
        contentview.addView(tabContent);
        tabContent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Store last index for this configuration type
        String key = String.format("%s-last_tab_index",contentView.getConfigurationID());
        PreferenceStore.getInstance().writeInt(key, index);
    }

    boolean initializing = false;

    // Nothing to do once the view has slid in
    private static void onEnterAnimationEnd() {
    }

    /**
     * Hides the modal view element of the layout, and nothing in this class shows it again.
     */
    public void hideModalView() {
        View view = findViewById(R.id.configurationview_modalview);
        view.setVisibility(GONE);
    }

    /**
     * Hands the sheet's buttons to the content, appends one tab per content index tagged with that
     * index, then selects the stored tab. Tabs are added unselected, so the single explicit select
     * below fires onTabSelected and shows that tab's view.
     */
    void populateTabs(boolean animate) {
        Button cancelButton = findViewById(R.id.configurationview_cancelbtn);
        // INVISIBLE keeps the cancel button's space, so the other controls do not shift.
        cancelButton.setVisibility(contentView.hasCancelButton() ? VISIBLE : INVISIBLE);
        contentView.rightButton = findViewById(R.id.configurationview_btnRight);
        contentView.leftButton = findViewById(R.id.configurationview_btnLeft);
        contentView.leftMiddleButton = findViewById(R.id.configurationview_btnleftmiddle);
        contentView.rightMiddleButton = findViewById(R.id.configurationview_btnRightmiddle);
        contentView.middleTabLayout = findViewById(R.id.configurationview_tab_layout_middle);
        contentView.doneButton = findViewById(R.id.configurationview_donebtn);

        int tabCount = contentView.getTabCount();
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        for (int index=0;index<tabCount;index++) {
            TabLayout.Tab tab = tabLayout.newTab();
            int iconRes = contentView.getTabIconRes(index);
            if (iconRes != 0) {
                tab.setIcon(iconRes);
            } else {
                tab.setIcon(contentView.getTabIcon(index));
            }
             tab.setTag(index);
            tabLayout.addTab(tab, false);
        }
        // Restore the tab index
        int index = 0;
        String key = String.format("%s-last_tab_index",contentView.getConfigurationID());
        int previousTabIndex = PreferenceStore.getInstance().readInt(key, 0);
        // A stored index that no longer fits falls back to 0: a stored 3 with only 2 tabs opens
        // tab 0.
        if (previousTabIndex < tabLayout.getTabCount()) {
            index = previousTabIndex;
        }
        TabLayout.Tab tab = tabLayout.getTabAt(index);
        if (tab != null) {
            tab.select();
        }

        // The sheet starts 500 px low and decelerates into place over 250 ms. reloadTabs passes
        // false, so a reload does not replay the entry.
        if (animate) {
            View childView = findViewById(R.id.configurationview_viewconfiguration);
            childView.setTranslationY(500);
            childView.animate()
                    .setInterpolator(new DecelerateInterpolator())
                    .translationY(0)
                    .setDuration(250).withEndAction(
                            () -> onEnterAnimationEnd()
                    ).start();
        }
    }

    // Content view
    private ConfigurationContent contentView = null;
    /**
     * Replaces any previous content. It clears tabs and tab views first so nothing of the old
     * content remains, installs a listener bound to this view, then populates with the entry
     * animation.
     */
    public void setConfigurationContentView(ConfigurationContent v) {
        TabLayout tabLayout = this.findViewById(R.id.tab_layout);
        tabLayout.removeAllTabs();
        LinearLayout contentLayout = this.findViewById(R.id.configurationview_contentview);
        contentLayout.removeAllViews();
        contentView = v;
        v.setConfigurationContentViewListener(new ConfigurationContent.ConfigurationContentListener() {
            @Override
            public void onClose() {
                // A close requested by the content counts as done: onDone runs and dismissed stays
                // false.
                if (closing) {
                    return;
                }
                contentView.onDone();
                animateOut();
            }

            @Override
            public void selectTab(int index) {
                // Indexes past the last tab are ignored.
                if (tabLayout.getTabCount() <= index) {
                    return;
                }
                TabLayout.Tab tab = tabLayout.getTabAt(index);
                if (tab == null) {
                    return;
                }
                tab.select();
            }

            @Override
            public void reloadTabs() {
                // The content area is emptied by hand before the tabs are rebuilt from the
                // content's current count. populateTabs then selects the stored tab, and the old
                // selected position is reselected if it still exists.
                LinearLayout contentView = findViewById(R.id.configurationview_contentview);
                contentView.removeAllViews();
                TabLayout tabLayout = findViewById(R.id.tab_layout);

                int tabIndex = tabLayout.getSelectedTabPosition();

                tabLayout.removeAllTabs();
                populateTabs(false);

                TabLayout.Tab tab = tabLayout.getTabAt(tabIndex);
                if (tab != null) {
                    tab.select();
                }
            }

            @Override
            public void onAlphaChanged(float alpha) {
                // The alpha applies to the whole sheet, buttons and tabs included.
                ConfigurationView.this.setAlpha(alpha);
            }
        });

        initializing = true;
        populateTabs(true);
        initializing = false;
    }

    // Listener
    protected ConfigurationViewListener listener = null;
    /**
     * This listener is notified last in removeFromContainer, after the content's onDetach.
     */
    public void setConfigurationViewListener(ConfigurationViewListener listener) {
        this.listener = listener;
    }

    public interface ConfigurationViewListener {
        void onClosed();
    }

    /** Other name of ConfigurationViewListener. */
    public interface Listener extends ConfigurationViewListener {
    }

}
